/*
 * Runs playlist load, expand and save requests in the background and reports each outcome as a
 * broadcast in CATEGORY_DEFAULT. Requests reach onHandleIntent one at a time on the worker thread.
 * A cancel intent is acted on earlier, in onStartCommand on the main thread, where it sets the
 * volatile cancelled flag and marks the active loader or builder cancelled. The result lives in
 * the static currentPlaylist shared by all instances: load and expand store it there, and save
 * reads it, so a save has something to write only after one of them succeeds or after
 * setCurrentPlaylist. Every status change is also committed to private SharedPreferences, so
 * getStatus and the is… helpers work without an instance.
 */
package com.E.L.I.lab.dev3939.andapps073;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio317392_PlaylistManager extends IntentService
{
    /**
     * Private preferences file that holds only the last status, stored under
     * PLAYLIST_MANAGER_STATUS_KEY by enum name.
     */
    private static final String PREFERENCES_FILE = "com.E.L.I.lab.dev3939.andapps073.Audio317392.PlaylistManager";
    private static final String PLAYLIST_MANAGER_STATUS_KEY = "STATUS";

    /**
     * Request actions; ACTION_CANCEL does its work in onStartCommand, and onHandleIntent does
     * nothing for it.
     */
    static final String ACTION_LOAD = "com.E.L.I.lab.dev3939.andapps073.Audio317392.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.E.L.I.lab.dev3939.andapps073.Audio317392.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.E.L.I.lab.dev3939.andapps073.Audio317392.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.E.L.I.lab.dev3939.andapps073.Audio317392.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts; ACTION_ERROR carries the status name plus whichever of filename and
     * playlist id is known.
     */
    static final String ACTION_PLAYLIST_LOADED = "com.E.L.I.lab.dev3939.andapps073.Audio317392.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_PLAYLIST_NOT_LOADED = "com.E.L.I.lab.dev3939.andapps073.Audio317392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_PLAYLIST_EXPANDED = "com.E.L.I.lab.dev3939.andapps073.Audio317392.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_PLAYLIST_SAVED = "com.E.L.I.lab.dev3939.andapps073.Audio317392.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_ERROR = "com.E.L.I.lab.dev3939.andapps073.Audio317392.PlaylistManager.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.STATUS";
    static final String EXTRA_PLAYLIST_ID = "com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * When absent, the age limit defaults to one day; zero or a negative value turns the age check
     * off.
     */
    static final String EXTRA_MAX_AGE_MILLISECS = "com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_FILES_RES_ID = "com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * 24 × 60 × 60 × 1000 milliseconds.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * Static so that the UI can read and replace it without an instance; volatile because it is
     * written on the worker thread.
     */
    private static volatile Playlist currentPlaylist = null;
    /**
     * Mirrors the last setStatus value and is what the broadcasts report as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the latest loader, which is created for loads and for saves alike, so that a cancel
     * can mark whichever one is running.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel request and cleared nowhere in this class, so after a cancel every
     * later request in this instance reports as cancelled.
     */
    private volatile boolean cancelled;
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // Loads a stored playlist by its filename; returns null if it is missing,
    // older than maxAgeInMillisecs or could not be read
    private Playlist loadPlaylist( String filename, long maxAgeInMillisecs ) {
        Playlist playlist = null;
        // The loader is stored in the field before open so that a cancel arriving during the read
        // can mark it.
        loader = new Playlist.PlaylistLoader();
        if ( loader != null ) {
            try {
                // The time is taken before opening, so the read time does not count toward the
                // age.
                final long now = System.currentTimeMillis();
                loader.open( this, filename );
                // If the loader is cancelled without failing, no status is set and null is
                // returned; onHandleIntent then sees the cancel and records CANCELLED_LOADING.
                if ( !loader.isCancelled() && !loader.hasFailed() ) {
                    // Check if playlist is fresh enough
                    final long difference = now - loader.timestamp;
                    // Example with the one-day default: a file written 25 hours ago gives
                    // 90,000,000 > 86,400,000, so it is STALE and null is returned. A timestamp in
                    // the future gives a negative difference and also counts as stale.
                    if ( maxAgeInMillisecs <= 0 || ( difference >= 0 && difference <= maxAgeInMillisecs )) {
                        playlist = loader.readPlaylist( this );
                        setStatus( PlaylistStatus.FRESH );
                    } else {
                        setStatus( PlaylistStatus.STALE );
                    }
                } else if ( loader.hasFailed() ) {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                }
            } catch ( FileNotFoundException e ) {
                setStatus( PlaylistStatus.NOT_FOUND );
            } catch ( IOException e ) {
                e.printStackTrace();
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist through a fresh loader that replaces the loader field, then broadcasts
     * ACTION_PLAYLIST_SAVED with the filename. A null playlist or a null or empty filename ends in
     * ERROR_SAVING without writing anything.
     */
    private void savePlaylist( Playlist playlist, String filename ) {
        if ( playlist == null || filename == null || "".equals( filename )) {
            setStatus( PlaylistStatus.ERROR_SAVING );
            broadcastError( filename, null );
        } else {
            setStatus( PlaylistStatus.SAVING );
            loader = new Playlist.PlaylistLoader( playlist );
            if ( loader != null ) {
                try {
                    loader.save( this, filename );
                    setStatus( PlaylistStatus.SAVED );
                    Intent broadcast = new Intent();
                    broadcast.setAction( ACTION_PLAYLIST_SAVED );
                    broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                    broadcast.putExtra( EXTRA_FILENAME, filename );
                    sendBroadcast( broadcast );
                }
                catch ( IOException e ) {
                    e.printStackTrace();
                    setStatus( PlaylistStatus.ERROR_SAVING );
                    broadcastError( filename, null );
                }
            }
        }
    }
    
    /**
     * commit writes synchronously, so a getStatus call made after this returns sees the new value.
     */
    private void setStatus( PlaylistStatus newStatus ) {
        status = newStatus;
        // Store the status in preferences for checking outside an instance
        // of this IntentService
        SharedPreferences prefs = getSharedPreferences(
                PREFERENCES_FILE,
                MODE_PRIVATE
        );
        if ( prefs != null ) {
            SharedPreferences.Editor editor = prefs.edit();
            if ( editor != null ) {
                editor.putString( PLAYLIST_MANAGER_STATUS_KEY, newStatus.name() );
                editor.commit();
            }
        }
    }
    
    /**
     * Returns UNKNOWN when no status has been stored yet.
     */
    static PlaylistStatus getStatus( ContextWrapper context ) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                PREFERENCES_FILE,
                MODE_PRIVATE
        );
        if ( prefs != null ) {
            if ( prefs.contains( PLAYLIST_MANAGER_STATUS_KEY )) {
                // valueOf throws if the stored name is not a PlaylistStatus constant.
                status = PlaylistStatus.valueOf(
                        prefs.getString(
                                PLAYLIST_MANAGER_STATUS_KEY,
                                PlaylistStatus.UNKNOWN.name()
                        )
                );
            }
        }
        return status;
    }

    static void setCurrentPlaylist( Playlist playlist ) {
        currentPlaylist = playlist;
    }
    
    static boolean isLoadingOrExpanding( ContextWrapper context ) {
        PlaylistStatus status = getStatus( context );
        return ( status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING );
    }
    
    static boolean isSavingOrExpanding( ContextWrapper context ) {
        PlaylistStatus status = getStatus( context );
        return ( status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING );
    }
    
    static boolean isExpanding( ContextWrapper context ) {
        PlaylistStatus status = getStatus( context );
        return ( status == PlaylistStatus.EXPANDING );
    }
    
    /**
     * IntentService needs a no-argument constructor; the name is given to its worker thread.
     */
    public Audio317392_PlaylistManager() {
        super( "Audio317392_PlaylistManager" );
    }

    @Override
    protected void onHandleIntent( Intent intent ) {
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( ACTION_LOAD.equals( action )) {
                // LOADING is committed before any work, so isLoadingOrExpanding is true while the
                // file is read.
                setStatus( PlaylistStatus.LOADING );
                Playlist playlist = null;
                String filename = intent.getStringExtra( EXTRA_FILENAME );
                long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS );
                if ( filename != null && ! "".equals( filename ) ) {
                    playlist = loadPlaylist( filename, maxAge );
                    // A cancel mark on the flag, on the loader, or on a builder left from an
                    // earlier expansion turns the outcome into CANCELLED_LOADING even if a
                    // playlist was read.
                    if ( ! cancelled && ( loader == null || ! loader.isCancelled() ) && ( expander == null || ! expander.isCancelled() ) ) {
                        if ( playlist == null ) {
                            Intent broadcast = new Intent();
                            broadcast.setAction( ACTION_PLAYLIST_NOT_LOADED );
                            broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                            // The status tells receivers why nothing loaded, for example STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra( EXTRA_STATUS, status.name() );
                            broadcast.putExtra( EXTRA_FILENAME, filename );
                            sendBroadcast( broadcast );
                        } else if ( playlist != null ) {
                            Intent broadcast = new Intent();
                            broadcast.setAction( ACTION_PLAYLIST_LOADED );
                            broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                            // The playlist is stored before the broadcast, so a receiver calling
                            // getCurrentPlaylist sees the new one.
                            setCurrentPlaylist( playlist );
                            broadcast.putExtra( EXTRA_FILENAME, filename );
                            sendBroadcast( broadcast );
                        }
                    } else {
                        setStatus( PlaylistStatus.CANCELLED_LOADING );
                        broadcastError( filename, null );
                    }
                } else {
                    setStatus( PlaylistStatus.ERROR_LOADING );
                    broadcastError( filename, null );                    
                }
            } else if ( ACTION_EXPAND.equals( action )) {
                setStatus( PlaylistStatus.EXPANDING );
                // Expansion builds a new playlist with the current one's id, title, sourceId,
                // description, sources and timestamp, plus the tracks from four string-array
                // resources.
                Playlist target = getCurrentPlaylist();
                if ( target != null ) {
                    Playlist playlist = null;
                    int filesResId = intent.getIntExtra( EXTRA_FILES_RES_ID, 0 );
                    int titlesResId = intent.getIntExtra( EXTRA_TITLES_RES_ID, 0 );
                    int descriptionsResId = intent.getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );
                    int trackTypesResId = intent.getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );
                    String filename = intent.getStringExtra( EXTRA_FILENAME );
                    // A missing filename extra is null, which passes this test, so a save is tried
                    // and then ends in ERROR_SAVING inside savePlaylist.
                    boolean saveAfterExpanding = ( ! "".equals( filename )) &&
                            intent.getBooleanExtra( EXTRA_SAVE_AFTER_EXPANDING, false );
                    if ( cancelled ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, target.id );                    
                        // A builder left from an earlier request must not report this one again.
                        expander = null;
                    } else if ( target != null ) {
                        Resources resources = getResources();
                        if ( resources != null ) {
                            // The builder is stored in the field before building so that a cancel
                            // can reach it while tracks are added.
                            expander = new Playlist.PlaylistBuilder( target.id, target.title );
                            if ( expander != null ) {
                                try {
                                    String[] files = resources.getStringArray( filesResId );
                                    String[] titles = resources.getStringArray( titlesResId );
                                    String[] descriptions = resources.getStringArray( descriptionsResId );
                                    String[] trackTypes = resources.getStringArray( trackTypesResId );
                                    expander.sourceId = target.sourceId;
                                    expander.description = target.description;
                                    expander.sources = target.sources;
                                    expander.timestamp = target.timestamp;
                                    playlist = expander.addTracks( files, titles, descriptions, trackTypes ).build();
                                } catch ( Resources.NotFoundException e ) {
                                    // A missing or unknown resource id (a missing extra gives 0) leaves
                                    // no playlist, so the expansion ends in ERROR_EXPANDING below.
                                }
                            }
                        }
                    }
                    // The branches are checked in order, so each request sends exactly one error
                    // or one success broadcast: a cancelled builder, then an empty result, then
                    // success.
                    if ( expander != null && expander.isCancelled() ) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING );
                        broadcastError( null, target.id );
                    } else if ( playlist == null && ! cancelled ) {
                        // A cancel that came before building was reported above.
                        setStatus( PlaylistStatus.ERROR_EXPANDING );
                        broadcastError( null, target.id );
                    } else if ( playlist != null ) {
                        setStatus( PlaylistStatus.EXPANDED );
                        Intent broadcast = new Intent();
                        broadcast.setAction( ACTION_PLAYLIST_EXPANDED );
                        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
                        // Replaced before broadcasting, as in the load path, so receivers read the
                        // expanded playlist.
                        setCurrentPlaylist( playlist );
                        broadcast.putExtra( EXTRA_PLAYLIST_ID, playlist.id );
                        sendBroadcast( broadcast );
                        // The save follows the EXPANDED broadcast, so receivers get
                        // ACTION_PLAYLIST_EXPANDED and then either ACTION_PLAYLIST_SAVED or
                        // ACTION_ERROR.
                        if ( saveAfterExpanding ) {
                            savePlaylist( playlist, filename );
                        }
                    }
                } else {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );
                    broadcastError( null, null );
                }
            } else if ( ACTION_SAVE.equals( action )) {
                // savePlaylist sets SAVING again or replaces it with ERROR_SAVING when its input
                // is missing.
                setStatus( PlaylistStatus.SAVING );
                final Playlist playlist = getCurrentPlaylist();
                final String filename = intent.getStringExtra( EXTRA_FILENAME );
                savePlaylist( playlist, filename );
            } else if ( ACTION_CANCEL.equals( action )) {
                // Cancellation is handled in onStartCommand
            }
        }
    }
    
    /**
     * Reports the current status field, so each caller sets the status first.
     */
    private void broadcastError( String filename, String playlistId ) {
        Intent broadcast = new Intent();
        broadcast.setAction( ACTION_ERROR );
        broadcast.addCategory( Intent.CATEGORY_DEFAULT );
        broadcast.putExtra( EXTRA_STATUS, status.name() );
        if ( filename != null ) {
            broadcast.putExtra( EXTRA_FILENAME, filename );
        }
        if ( playlistId != null ) {
            broadcast.putExtra( EXTRA_PLAYLIST_ID, playlistId );
        }
        sendBroadcast( broadcast );
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while
     * onHandleIntent is still busy with an earlier request; the cancel intent is still passed on
     * and queued.
     */
    @Override
    public int onStartCommand( Intent intent, int flags, int startId ) {
        if ( intent != null ) {
            final String action = intent.getAction();
            if ( ACTION_CANCEL.equals( action )) {
                cancelled = true;
                if ( loader != null ) {
                    // The loader is cancelled by setting its state directly, which loadPlaylist
                    // and onHandleIntent then read through isCancelled.
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if ( expander != null ) {
                    expander.cancel();
                }
                // Asks the service to stop; onDestroy then marks any pending or running work
                // cancelled.
                stopSelf();
            }
        }
        return super.onStartCommand( intent, flags, startId );
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * The loader also performs saves, so it is left alone while the status is SAVING; the builder
     * is cancelled whenever it is pending or running.
     */
    @Override
    public void onDestroy() {
        // Cancel load or expansion
        if ( status != PlaylistStatus.SAVING ) {
            // Never cancel a save operation
            if ( loader != null && ( loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if ( expander != null && ( expander.isPending() || expander.isRunning() )) {
            expander.cancel();
        }
        super.onDestroy();
    }
    
}
