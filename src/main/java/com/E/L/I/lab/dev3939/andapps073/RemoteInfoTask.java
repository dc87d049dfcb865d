package com.E.L.I.lab.dev3939.andapps073;

/**
 * Reads the tags of a remote file: execute(its uri).
 */
public class RemoteInfoTask extends InfoLoadTask<String> {

    public RemoteInfoTask(RemoteInfoCallback callback) {
        // Each task reports to one kind of callback; the other stays null.
        super(callback, null);
    }

    public RemoteInfoTask(MetadataCallback callback) {
        super(null, callback);
    }

    @Override
    protected Object doInBackground(String... uris) {
        // Only the first uri is read; further arguments are ignored.
        return readTags(uris[0], null);
    }
}
