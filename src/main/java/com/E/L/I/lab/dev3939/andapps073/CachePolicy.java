package com.E.L.I.lab.dev3939.andapps073;

import android.os.Environment;

/**
 * When the download cache, which lives on external storage, may be used.
 */
public final class CachePolicy {

    /**
     * Static methods only; never instantiated.
     */
    private CachePolicy() {
    }

    /**
     * Files may be downloaded to or deleted from the cache: external storage is mounted and
     * writable.
     */
    public static boolean isAllowed() {
        // Only MEDIA_MOUNTED counts here, since downloading and deleting have to write.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Cached files can be played: external storage is mounted, writable or read-only. When it is
     * not, the screens mark their cached tracks as no longer cached.
     */
    public static boolean isCacheEnabled() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Tracks left QUEUED may be downloaded again: only while the cache can be written.
     */
    public static boolean isAutoDownloadEnabled() {
        // Same rule as isAllowed, since a queued download has to write its file.
        return isAllowed();
    }
}
