/*
 * Gathers up to six tag strings through chained setters and turns them into a TrackInfo. Tags
 * never set stay null, and a tag set twice keeps the last value.
 */
package com.teldelor.rapmoslim;

/**
 * Collects the tags one by one as the retriever yields them.
 */
final class MetadataBuilder {
    private String title;
    private String artist;
    private String album;
    private String year;
    private String duration;
    private String genre;

    MetadataBuilder title(String title) {
        this.title = title;
        return this;
    }

    MetadataBuilder artist(String artist) {
        this.artist = artist;
        return this;
    }

    MetadataBuilder album(String album) {
        this.album = album;
        return this;
    }

    MetadataBuilder year(String year) {
        this.year = year;
        return this;
    }

    MetadataBuilder duration(String duration) {
        this.duration = duration;
        return this;
    }

    MetadataBuilder genre(String genre) {
        this.genre = genre;
        return this;
    }

    TrackInfo build() {
        // Each call makes a new TrackInfo from the values held now, so the builder can go on after
        // more setter calls.
        return new TrackInfo(title, artist, album, year, duration, genre);
    }
}
