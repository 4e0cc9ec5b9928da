[playlist]
File1=/audio/remote2.ogg
Title1=Playlist tone one
Length1=2
File2=/audio/remote3.ogg
Title2=Playlist tone two
Length2=2
NumberOfEntries=2
Version=2
