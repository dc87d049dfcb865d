package com.E.L.I.lab.dev3939.andapps073;

/**
 * Told when a URI in the download cache changes state.
 */
public interface CacheListener {
    /**
     * from is the URI whose item changed; state is its new state.
     */
    void onStateChanged(String from, CacheItem.CacheState state);
}
