/*
 * Loads, expands and saves a playlist on the IntentService worker thread, keeping the result in a
 * process-wide static field and reporting each outcome by broadcast. onHandleIntent dispatches on
 * the intent action: LOAD reads a file through a PlaylistLoader and checks its age, EXPAND builds
 * a new playlist from the current one plus four string-array resources and can save it afterwards,
 * and SAVE writes the current playlist. Each step records a PlaylistStatus both in a field and in
 * shared preferences, so static helpers such as readStatus can answer other components without the
 * service instance. CANCEL is acted on in onStartCommand on the main thread, which sets flags and
 * cancels the live loader or builder for the worker to see.
 */
package com.E.L.I.lab.dev3939.andapps073;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio317393_PlaylistManager extends IntentService {

    /**
     * Shared by all instances: replaced by a successful load or expansion, read by EXPAND and SAVE
     * as their source, and settable from outside through setCurrentPlaylist; volatile because the
     * worker thread writes it while other threads read it.
     */
    private static volatile Playlist currentPlaylist = null;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread; it is never reset,
     * so once set, every later LOAD or EXPAND handled by this instance reports cancellation.
     */
    private volatile boolean cancelled = false;
    /**
     * Last value passed to setStatus; error broadcasts copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so onStartCommand and onDestroy can cancel whatever is in progress; each load
     * or save replaces the loader, and each expansion replaces the builder.
     */
    private volatile Playlist.PlaylistBuilder expander = null;
    private volatile Playlist.PlaylistLoader loader = null;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns the parsed playlist only when the file opens, the loader neither failed nor was
     * cancelled, and the timestamp passes the age check; otherwise it returns null. A cancel
     * without failure sets no status here, so the caller's LOADING stays in place.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before open so the time spent opening the file does not count toward the
                // playlist's age.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Loading was cancelled or interrupted
                    if (loader.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                } else {
                    long age = now - loader.timestamp;
                    // A maxAgeMillis of 0 or less disables the check. With the default of
                    // 86400000, a timestamp 90000000 ms old gives age 90000000 > 86400000, so the
                    // result is STALE and null; a timestamp in the future gives a negative age,
                    // which is also treated as stale.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        // The loaded playlist is too old
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        result = loader.readPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must come before its superclass IOException; every other read error
                // ends in ERROR_LOADING below.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the value last committed by setStatus from the same preferences file and returns
     * UNKNOWN when none is stored; a stored string that is not a constant name makes valueOf
     * throw.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.E.L.I.lab.dev3939.andapps073.Audio317393.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains("STATUS")) {
                result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }

    /**
     * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
     * broadcast that has no filename; otherwise the outcome is SAVED with a PLAYLIST_SAVED
     * broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // Write the playlist to a file
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent
                            .setAction("com.E.L.I.lab.dev3939.andapps073.Audio317393.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    broadcastIntent
                            .addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent
                            .putExtra(
                                    "com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.FILENAME",
                                    filename);
                    // Sent only after SAVED has been committed, so a receiver that calls
                    // readStatus sees SAVED.
                    sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Keeps the field and the preferences in step so the instance and the static query helpers
     * agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
                "com.E.L.I.lab.dev3939.andapps073.Audio317393.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit() writes synchronously, so the new status is stored before any broadcast
                // that follows this call.
                editor.commit();
            }
        }
    }

    /**
     * Always carries the current status name; filename and playlist id are added only when
     * non-null, so receivers must accept either extra being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent
                .setAction("com.E.L.I.lab.dev3939.andapps073.Audio317393.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent
                .putExtra(
                        "com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.STATUS",
                        status.name());
        if (filename != null) {
            broadcastIntent
                    .putExtra(
                            "com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.FILENAME",
                            filename);
        }
        if (playlistId != null) {
            broadcastIntent
                    .putExtra(
                            "com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.PLAYLIST_ID",
                            playlistId);
        }
        sendBroadcast(broadcastIntent);
    }

    /**
     * The static checks read the persisted value, so they work from any component with a context,
     * but they show the last status written, not whether work is actually running.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || 
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || 
                status == PlaylistStatus.EXPANDING;
    }

    /**
     * The name given to super is used for the worker thread, and the system needs this no-argument
     * constructor to create the service.
     */
    public Audio317393_PlaylistManager() {
        super("Audio317393_PlaylistManager");
    }

    /**
     * The IntentService calls this method from the default worker thread with
     * the intent that started the service. When this method returns, 
     * IntentService stops the service, as appropriate.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps073.Audio317393.PlaylistManager.action.LOAD".equals(action)) {
                // Persisted before any validation, so isLoadingOrExpanding is true for the whole
                // request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.FILENAME");
                // When the extra is absent, the maximum age is 86400000 ms, which is 24 hours.
                final long maxAgeMillis = intent.getLongExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    // Load playlist
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked before the result, so a playlist read just before a
                    // cancel arrived is discarded and not announced; CANCELLED_LOADING overwrites
                    // any status that loadPlaylist set.
                    if (cancelled || 
                            (loader !=null && loader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            // Announce the newly loaded playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction("com.E.L.I.lab.dev3939.andapps073.Audio317393.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // The current playlist is replaced only on success; FRESH was already
                            // set inside loadPlaylist.
                            currentPlaylist = playlist;
                            broadcastIntent
                                    .putExtra(
                                            "com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.FILENAME",
                                            filename);
                            sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Broadcast the error
                        Intent broadcastIntent = new Intent();
                        // The STATUS extra carries whatever loadPlaylist left, such as STALE,
                        // NOT_FOUND or ERROR_LOADING.
                        broadcastIntent
                                .setAction("com.E.L.I.lab.dev3939.andapps073.Audio317393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent
                                .addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent
                                .putExtra(
                                        "com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.STATUS",
                                        status.name());
                        broadcastIntent
                                .putExtra(
                                        "com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.FILENAME",
                                        filename);
                        sendBroadcast(broadcastIntent);
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps073.Audio317393.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local snapshot, so a concurrent setCurrentPlaylist cannot change the source
                // partway through the expansion.
                Playlist source = currentPlaylist;
                Playlist playlist = null;
                if (source != null) {
                    Resources resources = null;
                    String sourcePlaylistId = source.id;
                    final int filesId = intent
                            .getIntExtra(
                                    "com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.FILES_RES_ID",
                                    0);
                    final int titlesId = intent
                            .getIntExtra(
                                    "com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.TITLES_RES_ID",
                                    0);
                    final int descriptionsId = intent
                            .getIntExtra(
                                    "com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                    0);
                    final int typesId = intent
                            .getIntExtra(
                                    "com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                    0);
                    final String filename = intent
                            .getStringExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.FILENAME");
                    // A null filename passes the empty-string test; with the flag true,
                    // savePlaylist then rejects it with ERROR_SAVING after the expansion has been
                    // announced.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent
                            .getBooleanExtra(
                                    "com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                                    false);
                    // Set by an earlier CANCEL, in which case no builder is created for this
                    // request.
                    if (cancelled) {
                        // Don't expand if we're already cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        // A builder left from an earlier request must not report this one again.
                        expander = null;
                    } else {
                        if (source != null) {
                            // Expand resource IDs
                            resources = getResources();
                            if (resources != null) {
                                // Build the expanded playlist
                                expander = new Playlist.PlaylistBuilder(
                                        source.id, source.title);
                                if (expander != null) {
                                    try {
                                        String[] files = resources
                                                .getStringArray(filesId);
                                        String[] titles = resources
                                                .getStringArray(titlesId);
                                        String[] descriptions = resources
                                                .getStringArray(descriptionsId);
                                        String[] types = resources
                                                .getStringArray(typesId);
                                        expander.description = source.description;
                                        expander.location = source.location;
                                        expander.creator = source.creator;
                                        expander.annotation = source.annotation;
                                        // The four arrays are handed over in the same order as
                                        // their resource-id extras, and the chained build produces
                                        // the new playlist.
                                        playlist = expander
                                                .addTracks(files, titles, descriptions, types)
                                                .build();
                                    } catch (Resources.NotFoundException e) {
                                        // A missing or unknown resource id (a missing extra gives 0) leaves
                                        // no playlist, so the expansion ends in ERROR_EXPANDING below.
                                    }
                                }
                            }
                        }
                    }
                    // A cancel that reaches the builder while it works wins over a built playlist;
                    // the cancelled-before-building path cleared the builder, so it is not
                    // reported twice.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    } else if (playlist != null) {
                        // A new playlist has been created.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            // Announce the expanded playlist
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction("com.E.L.I.lab.dev3939.andapps073.Audio317393.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigned before the broadcast goes out, so a receiver calling
                            // getCurrentPlaylist gets the expanded playlist.
                            currentPlaylist = playlist;
                            broadcastIntent
                                    .putExtra(
                                            "com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.PLAYLIST_ID",
                                            playlist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        // The status then moves from EXPANDED through SAVING to SAVED or
                        // ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else if (!cancelled) {
                        // Broadcast the error; a cancel that came before building was reported
                        // above.
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
                } else {
                    // With no current playlist there is nothing to expand, so neither filename nor
                    // id is known for the error broadcast.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.E.L.I.lab.dev3939.andapps073.Audio317393.PlaylistManager.action.SAVE".equals(action)) {
                // savePlaylist sets SAVING again. SAVE uses the current playlist, so it fails with
                // ERROR_SAVING unless a LOAD, EXPAND or setCurrentPlaylist has set one first.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                final String filename = intent
                        .getStringExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, filename);
            } else if ("com.E.L.I.lab.dev3939.andapps073.Audio317393.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish; only a pending or running load is marked
        // cancelled.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps073.Audio317393.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Called without a start id, so the service is asked to stop regardless of other
                // queued requests, and onDestroy follows.
                stopSelf();
            }
        }
        // The CANCEL intent is still queued by super and later reaches onHandleIntent, which does
        // nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }

}
