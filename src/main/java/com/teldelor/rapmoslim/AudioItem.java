/*
 * A track record with an immutable URI, title, description and TrackType, plus artist, album and
 * year that are set after construction. Identity between tracks rests on the URI alone, through
 * isSame, and a shared EMPTY instance stands in for no track. All seven fields cross a Parcel as
 * strings, the TrackType as its enum name.
 */
package com.teldelor.rapmoslim;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The URI is an asset file name relative to the playlist's folder, or
 * an http address; it is also the track's key in AudioCacheService. Parcelable because it travels
 * in intents (SetRingtoneService) and saved instance state.
 */
public class AudioItem implements Parcelable {

    /**
     * Its URI "" makes isSame true against any other item whose URI is also "".
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE_FILE);

    final String uri;
    final String title;
    final String description;
    final TrackType trackType;
    String artist;
    String album;
    String year;

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * The placeholder "current item" when the service plays another playlist: its empty URI is
     * the same as no real track.
     */
    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Same track, that is same URI; either argument may be null (a service with no current item).
     */
    static boolean isSame(AudioItem a, AudioItem b) {
        // Two nulls match through ==; an item with a null URI matches only itself, because the
        // equals call needs a.uri.
        return a == b || a != null && b != null && a.uri != null && a.uri.equals(b.uri);
    }

    String getUri() {
        return uri;
    }

    String getTitle() {
        return title;
    }

    String getDescription() {
        return description;
    }

    String getArtist() {
        return artist;
    }

    String getAlbum() {
        return album;
    }

    String getYear() {
        return year;
    }

    TrackType getTrackType() {
        return trackType;
    }

    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * Anything not bundled may be downloaded; the screens leave live streams out themselves.
     */
    boolean isCacheable() {
        // The plain negation of TrackType.isLocal, so which types count as local is decided there.
        return !trackType.isLocal();
    }

    /**
     * An http address means something to whoever the text is shared with; an asset name doesn't.
     */
    boolean shouldShareUri() {
        return !isAsset();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        // The field order here must match createFromParcel exactly: the three constructor strings,
        // the type name, then artist, album and year.
        out.writeString(trackType.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // valueOf throws IllegalArgumentException if the name is not a TrackType constant.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            // Artist, album and year can come back null, since a null written by writeString is
            // read back as null.
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
