package com.E.L.I.lab.dev3939.andapps073;

/**
 * The download cache as its users see it: one item per URI, with the path, state, progress and
 * completeness of its cache file. Setting anything on a URI the cache does not hold adds it.
 */
public interface CacheServiceLoader {

    /** The item of the URI, or an empty item when the cache does not hold it. */
    CacheItem getItem(String from);

    /** The folder the cache files are stored in. */
    String getDirectory();

    /** The listener told of each change of an item's state (null for none). */
    void setListener(CacheListener listener);

    void setProgress(String from, int progress);

    void setProgress(String from, int progress, CacheItem.CacheState state);

    void setState(String from, CacheItem.CacheState state);

    /**
     * to becomes the path of the URI's cache file.
     */
    void setPath(String from, String to);

    /**
     * complete is what isCached returns for the URI afterwards.
     */
    void setComplete(String from, boolean complete);

    /**
     * True when the cache holds an item for the URI, whatever its state.
     */
    boolean contains(String from);

    /** True when the URI's cache file is complete. */
    boolean isCached(String from);

    /** The state of the URI, NONE when the cache does not hold it. */
    CacheItem.CacheState getState(String from);

    /** The path of the URI's cache file, "" when none is set. */
    String getPath(String from);

    /** The name the URI's file gets in the cache folder. */
    String getName(String from);

    /** The path a new cache file for the URI gets in the cache folder. */
    String createPath(String from);
}
