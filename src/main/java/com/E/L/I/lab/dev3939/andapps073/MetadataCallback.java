package com.E.L.I.lab.dev3939.andapps073;

/**
 * Where a file's info lookup (AssetInfoTask, RemoteInfoTask) reports its tags on the main thread;
 * null when the file could not be read. Nothing is reported for a cancelled lookup.
 */
public interface MetadataCallback {

    /**
     * metadata carries artist, album and year; it has no title.
     */
    void onMetadataLoaded(TrackMetadata metadata);
}
