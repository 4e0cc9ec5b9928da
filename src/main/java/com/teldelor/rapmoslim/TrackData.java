/*
 * Mutable holder of a track's title, artist, album, genre and entry list, all starting empty,
 * bound to an owner and built only through the byte constructor.
 */
package com.teldelor.rapmoslim;

import java.util.ArrayList;
import java.util.List;

final class TrackData {
    final TrackDataOwner owner;
	String title;
    String artist;
    String album;
	String genre;
	List entries;

	private TrackData(TrackDataOwner owner) {
        this.owner = owner;
        title = "";
		artist = "";
		album = "";
		genre = "";
		entries = new ArrayList();
    }

	TrackData(TrackDataOwner owner, byte unused) {
		this(owner);
	}
}
