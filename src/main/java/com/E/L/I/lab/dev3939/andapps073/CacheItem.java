package com.E.L.I.lab.dev3939.andapps073;

/**
 * What the download cache knows of one URI: the file it is stored in, whether that file is
 * complete, its state and its progress.
 */
public class CacheItem {

    /**
     * Where a track stands in the cache (download) and in the player (play).
     */
    public enum CacheState {
        /**
         * One enum holds both the download and the player states, so an item is in only one of
         * them at a time.
         */
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    /** Path of the cache file, "" while none is chosen. */
    public String path = "";
    /** True once the cache file holds the whole download. */
    public boolean cached;
    public CacheState state = CacheState.NONE;
    public int progress;

    /**
     * An item that is in no cache: no file, not cached, state NONE.
     */
    public static CacheItem empty() {
        // A new object on each call, so callers may change it freely.
        return new CacheItem();
    }
}
