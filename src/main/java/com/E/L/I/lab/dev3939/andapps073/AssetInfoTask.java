package com.E.L.I.lab.dev3939.andapps073;

import android.content.res.AssetFileDescriptor;

/**
 * Reads the tags of a file bundled with the app: execute(the asset's AssetFileDescriptor), which
 * the task closes when done.
 */
public class AssetInfoTask extends InfoLoadTask<AssetFileDescriptor> {

    public AssetInfoTask(RemoteInfoCallback callback) {
        // Exactly one of the two callbacks is set; the other stays null.
        super(callback, null);
    }

    public AssetInfoTask(MetadataCallback callback) {
        super(null, callback);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... files) {
        // Only the first descriptor is read. Calling execute() with none throws here.
        return readTags(null, files[0]);
    }
}
