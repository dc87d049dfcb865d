package com.E.L.I.lab.dev3939.andapps073;

/**
 * A file's artist, album and year tags; a tag the file lacks is null.
 */
public final class TrackMetadata {

    public final String artist;
    public final String album;
    public final String year;

    /**
     * Each tag is stored as passed, null included; nothing here fills in a missing one.
     */
    TrackMetadata(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }
}
