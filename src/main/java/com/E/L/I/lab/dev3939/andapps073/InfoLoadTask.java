package com.E.L.I.lab.dev3939.andapps073;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;
import java.util.HashMap;

/**
 * A track-info lookup that runs in the background and reports on the main thread; the screens keep
 * the running one so that they can cancel it. RemoteMetadataTask asks a live stream's station,
 * AssetInfoTask and RemoteInfoTask read a file's tags. A cancelled lookup reports onInterrupted()
 * and nothing else.
 */
public abstract class InfoLoadTask<Params> extends AsyncTask<Params, Void, Object> {

    /**
     * Null for tag lookups, which report to metadataCallback instead; onCancelled checks it.
     */
    private final RemoteInfoCallback callback;
    private final MetadataCallback metadataCallback;
    // Set in the background when the lookup fails (the codes of RemoteInfoCallback.onFailed).
    int errorCode;

    InfoLoadTask(RemoteInfoCallback callback, MetadataCallback metadataCallback) {
        this.callback = callback;
        this.metadataCallback = metadataCallback;
    }

    // Reads the tags of a remote file (uri) or of a bundled one (file, closed afterwards). The
    // result is TrackMetadata for a MetadataCallback, else ShoutcastInfo: the tags joined as its
    // song title, and the bitrate; null when the file cannot be read.
    final Object readTags(String uri, AssetFileDescriptor file) {
        // Released in the finally block on every path.
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (file != null) {
                retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            } else {
                // No request headers are sent with a remote uri.
                retriever.setDataSource(uri, new HashMap<String, String>());
            }
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
            // Tag lookups return artist, album and year only; title and bitrate are not passed on.
            if (metadataCallback != null) {
                return new TrackMetadata(artist, album, year);
            }
            StringBuilder songTitle = new StringBuilder();
            // Example: artist "A", no title and album "B" give "A - B"; missing or empty tags add
            // no separator.
            for (String tag : new String[]{artist, title, album, year}) {
                if (tag != null && tag.length() > 0) {
                    songTitle.append(songTitle.length() > 0 ? " - " : "").append(tag);
                }
            }
            // An untagged file still counts as read, not failed. A bitrate tag of "128000" is
            // reported as 128; one that is not a number throws NumberFormatException and ends as a
            // failure below.
            if (songTitle.length() == 0 && bitrate == null) {
                return ShoutcastInfo.empty();
            }
            // A file that could be read counts as on the air; it has no listeners. Its bitrate
            // tag is in bit/s.
            return new ShoutcastInfo(0, 1, 0, 0, 0, bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0, songTitle.toString());
        } catch (RuntimeException e) {
            // No such file, or not a media file.
            errorCode = -2;
            return null;
        } finally {
            try {
                // The asset descriptor is closed here, so the caller must not close it again.
                retriever.release();
                if (file != null) {
                    file.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        // A tag lookup passes even a null result to metadataCallback; for it onFailed is never
        // called.
        if (metadataCallback != null) {
            metadataCallback.onMetadataLoaded((TrackMetadata) result);
        } else if (result != null) {
            callback.onInfoLoaded((ShoutcastInfo) result);
        } else {
            callback.onFailed(errorCode);
        }
    }

    @Override
    protected void onCancelled() {
        // Tag lookups have no callback, so a cancelled one reports nothing.
        if (callback != null) {
            callback.onInterrupted();
        }
    }
}
