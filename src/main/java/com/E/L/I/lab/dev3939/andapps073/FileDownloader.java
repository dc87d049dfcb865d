/*
 * Runs each queued download request on the IntentService worker thread and reports the outcome
 * through broadcasts. onHandleIntent reads the extras and calls download, which resolves the
 * target file, holds a Wi-Fi lock, announces the start, and streams the connection to disk through
 * HttpUtils with a ProgressTracker that broadcasts progress. onHandleIntent then broadcasts
 * cancelled, the downloaded path, or nothing if download already sent an error. Cancellation
 * arrives on the main thread through onStartCommand or onDestroy, which set volatile flags that
 * the worker thread and the tracker read.
 */
package com.E.L.I.lab.dev3939.andapps073;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

/**
 * An {@link android.app.IntentService} subclass that downloads a file and reports its
 * state (downloading, progress, downloaded, error, cancelled) through broadcasts.
 */
public class FileDownloader extends IntentService
{
    private static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps073.FileDownloader.action.CANCEL";

    public static final String EXTRA_ACCEPT_HEADER = "com.E.L.I.lab.dev3939.andapps073.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.E.L.I.lab.dev3939.andapps073.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_FROM_URI = "com.E.L.I.lab.dev3939.andapps073.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.E.L.I.lab.dev3939.andapps073.extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY = "com.E.L.I.lab.dev3939.andapps073.extra.AUTOPLAY";
    public static final String EXTRA_OVERWRITE = "com.E.L.I.lab.dev3939.andapps073.extra.OVERWRITE";

    public static final String BROADCAST_DOWNLOADING = "com.E.L.I.lab.dev3939.andapps073.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.E.L.I.lab.dev3939.andapps073.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_PROGRESS = "com.E.L.I.lab.dev3939.andapps073.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_ERROR = "com.E.L.I.lab.dev3939.andapps073.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_CANCELLED = "com.E.L.I.lab.dev3939.andapps073.FileDownloader.broadcast.CANCELLED";

    public static final String EXTRA_ERROR_MESSAGE = "com.E.L.I.lab.dev3939.andapps073.extra.ERROR_MESSAGE";
    public static final String EXTRA_PROGRESS_BYTES = "com.E.L.I.lab.dev3939.andapps073.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.E.L.I.lab.dev3939.andapps073.extra.TOTAL_BYTES";

    /**
     * Replaced by each download call and read from the main thread by onDestroy and
     * onStartCommand, so a cancel reaches whichever tracker is current.
     */
    ProgressTracker tracker;
    /**
     * Volatile because the main thread writes it and the worker thread reads it after download
     * returns.
     */
    private volatile boolean cancelled;
    /**
     * URI of the request now being handled; a cancel request is matched against it.
     */
    private volatile String sourceUri;

    public FileDownloader()
    {
        super("FileDownloader");
    }

    private File download(String fromUri, String toPath, String acceptHeader,
                          Collection<String> unacceptableMimeTypes, boolean overwrite)
    {
        if (fromUri == null || toPath == null)
        {
            return null;
        }

        File toFile = new File(toPath);
        if (toFile.isDirectory())
        {
            // If the specified path is an existing directory, try to
            // derive a filename; if that fails, abort the operation.
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null)
            {
                // This exception is thrown outside the try block and is not an IOException, so it
                // leaves onHandleIntent without an error broadcast.
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            // Append the derived filename to existing directory.
            toFile = new File(toFile, filename);
        }

        // overwrite defaults to true in onHandleIntent, so an existing file is reused only when
        // the caller passes false; the file is then reported as downloaded without opening a
        // connection.
        if (!overwrite && toFile.exists())
        {
            // No need to redownload the same file again
            return toFile;
        }

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        WifiManager.WifiLock wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        try
        {
            if (wifiLock != null)
            {
                // With reference counting off, the single release in the finally block frees the
                // lock no matter how many times it was acquired.
                wifiLock.setReferenceCounted(false);
                try
                {
                    wifiLock.acquire();
                }
                catch (UnsupportedOperationException e)
                {
                    // A failed acquire is only logged, and the download continues without the
                    // lock.
                    e.printStackTrace();
                }
            }

            String toFilePath = toFile.getAbsolutePath();
            Intent starting = new Intent();
            starting.setAction(BROADCAST_DOWNLOADING);
            starting.addCategory(Intent.CATEGORY_DEFAULT);
            starting.putExtra(EXTRA_FROM_URI, fromUri);
            starting.putExtra(EXTRA_TO_PATH, toFilePath);
            sendBroadcast(starting);

            tracker = new ProgressTracker(fromUri);
            ProgressTracker listener = tracker;
            if (fromUri == null)
            {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpUtils.openConnection(fromUri, acceptHeader, null, 30000, 60000);
            if (connection != null)
            {
                // Check content - type
                if (unacceptableMimeTypes != null && HttpUtils.hasUnacceptableContentType(connection, unacceptableMimeTypes))
                {
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpUtils.downloadToFile(connection, toFile, listener);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            // Returning null tells onHandleIntent that the error is already reported. If cancelled
            // is also set, onHandleIntent sends a cancelled broadcast as well.
            sendError(fromUri, e.getMessage());
            return null;
        }
        finally
        {
            // isHeld is checked because acquire may have thrown, leaving the lock unheld.
            if (wifiLock != null && wifiLock.isHeld())
            {
                wifiLock.release();
            }
        }

        return toFile;
    }

    private void sendCancelled(String fromUri)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_CANCELLED);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }

    private void sendError(String fromUri, String message)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_ERROR_MESSAGE, message);
        sendBroadcast(broadcast);
    }

    @Override
    public void onDestroy()
    {
        // Setting both flags makes the tracker's next onProgress return true and makes
        // onHandleIntent report the download as cancelled.
        cancelled = true;
        if (tracker != null)
        {
            tracker.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        sourceUri = intent.getStringExtra(EXTRA_FROM_URI);
        String destFilePath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Missing overwrite means true, so existing files are replaced by default.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (sourceUri == null || destFilePath == null)
        {
            sendError(sourceUri, getString(R.string.error_invalid_parameters));
            return;
        }

        File result = download(sourceUri, destFilePath, acceptHeader, unacceptableMimeTypes, overwrite);
        // Cancellation is checked before the result, so a cancelled request is reported as
        // cancelled even when a file came back.
        if (cancelled)
        {
            sendCancelled(sourceUri);
            return;
        }
        if (result == null)
        {
            // Error already sent
            return;
        }

        // autoplay defaults to false and is passed through unchanged in the downloaded broadcast.
        boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);

        String fromUri = sourceUri;
        String toPath = result.getAbsolutePath();
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_DOWNLOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FROM_URI, fromUri);
        broadcast.putExtra(EXTRA_TO_PATH, toPath);
        broadcast.putExtra(EXTRA_AUTOPLAY, autoplay);
        sendBroadcast(broadcast);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (intent != null)
        {
            String action = intent.getAction();
            if (action != null)
            {
                // This runs on the main thread before the intent is queued, so it can cancel the
                // download in progress.
                if (action.equals(ACTION_CANCEL))
                {
                    String url = intent.getStringExtra(EXTRA_FROM_URI);
                    if (url != null && (url.length() == 0 || !url.equals(sourceUri)))
                    {
                        // Not ours
                        return super.onStartCommand(intent, flags, startId);
                    }
                    cancelled = true;
                    if (tracker != null)
                    {
                        tracker.cancelled = true;
                    }
                    sendCancelled(sourceUri);
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private final class ProgressTracker implements HttpUtils.ProgressListener
    {
        private String fromUri;
        private long downloadedBytes;
        volatile boolean cancelled;

        ProgressTracker(String fromUri)
        {
            this.fromUri = fromUri;
        }

        @Override
        public final boolean onProgress(long downloaded)
        {
            if (cancelled)
            {
                return true;
            }

            // This is the running sum of the values passed to addDownloadedBytes, separate from
            // the downloaded argument. Two calls of addDownloadedBytes(4096) give a total of 8192.
            long total = this.downloadedBytes;

            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PROGRESS);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FROM_URI, fromUri);
            broadcast.putExtra(EXTRA_PROGRESS_BYTES, downloaded);
            broadcast.putExtra(EXTRA_TOTAL_BYTES, total);
            sendBroadcast(broadcast);

            // The flag is read again after the broadcast, so a cancel that lands while the
            // broadcast is being sent is still reported to the caller.
            return cancelled;
        }

        @Override
        public final void addDownloadedBytes(long downloaded)
        {
            downloadedBytes += downloaded;
        }
    }
}
