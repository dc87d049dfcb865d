/*
 * Shows a list of audio tracks and drives playback through a bound player service, keeping the
 * list, seek bar, title and shuffle and repeat icons in step with it. onCreate builds the playlist
 * from resource arrays or asks a playlist manager service to load or expand it; onStart binds the
 * player and registers broadcast receivers; onStop saves, unbinds and unregisters. The activity's
 * playlist is compared with the service's through isSameAs, and player broadcasts are acted on
 * only when the two match. Context menu entries start info lookups, cache downloads, or a
 * permission flow that sets a track as a system sound.
 */
package com.E.L.I.lab.dev3939.andapps073;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and also receives row clicks and
 * context menu requests from AudioListAdapter, which setupPlaylistAdapter creates by passing this
 * activity three times.
 */
public class Audio317393 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {

    private static boolean sFirstRun = true;
    /**
     * Stays -1 until onCreate asks AppInfo for the app name resource; both share actions use it
     * for their fallback text when no track text can be built.
     */
    int appNameRes = -1;
    /**
     * Static, so every instance of this activity shares one helper; isParentReachable asks it
     * whether a theme named "material" is in use.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * True while the track info dialog (id 2) should be showing. showTrackInfo sets it, the
     * dialog's OK button and cancel clear it, and it is saved in the bundle so a recreated
     * activity can refill the dialog in onPrepareDialog.
     */
    boolean showingTrackInfo;
    /**
     * Content view of dialog 2, inflated in onCreateDialog; onPrepareDialog fills its text views
     * and onSaveInstanceState reads the scroll position from it. Null until that dialog has been
     * created once.
     */
    private View trackInfoView;
    /**
     * Set from onToolbarSwatchReady and used there as the control bar background.
     */
    private int toolbarColor;
    /**
     * Request code of a ringtone, notification or alarm request that waits on an explanation
     * dialog, the system write settings screen or the storage permission prompt; -1 means none.
     * Codes 1, 2 and 3 map to sound types 1, 2 and 4.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist index of the track waiting for that request, or -1. onActivityResult resumes the
     * request only when both fields are not -1, and every dialog exit that gives up resets both.
     */
    private int pendingTrackIndex = -1;
    /**
     * The lookup started by onPrepareDialog(3). Cancelling progress dialog 3 or destroying the
     * activity cancels it; showTrackInfo and the interrupted callbacks clear it.
     */
    InfoLoadTask trackInfoTask;

    /**
     * Tint for controls in their active state. The constructor value stands until applyThemeColors
     * replaces it from the toolbar theme or the toolbar swatch.
     */
    private int activeTint;
    /**
     * Cancelled and dropped in onStop so no background check runs on past the visible activity.
     */
    private CacheCheckTask cacheCheckTask;
    private boolean cacheBound;
    /**
     * Bound cache service, reached through cacheConnection. Context menu cache actions fall back
     * to sending intents to AudioCacheService when this is null.
     */
    private AudioCacheService cacheService;
    private ServiceConnection cacheConnection;
    private BlinkController blinkController;
    private ServiceConnection playerConnection;
    /**
     * URI of the last live stream whose metadata lookup failed. hasNewHtml compares a stream URI
     * against it so that asking for the same stream's info again skips a new remote lookup.
     * Declared volatile and saved across recreation under its bundle key.
     */
    volatile String lastBadHtml;
    /**
     * Looked up lazily by setCurrentTimeText; the blink runnable and the player state broadcasts
     * show or hide it directly.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Null means the title should be re-read: updateSeekBar sets the title from the service only
     * while this field is null, which is why playTrackAt and onStop clear it.
     */
    private TextView trackTitleView;
    /**
     * Looked up afresh on each updateSeekBar call and dropped in onStop.
     */
    private SeekBar seekBar;
    /**
     * Read from the podcast preferences on each onStart.
     */
    private PlayerType playerType;
    /**
     * One toast is reused by showToast, so quick successive mode changes update the text of a
     * single toast.
     */
    private Toast toast;
    private boolean retainingInstance;
    /**
     * True only for a create without saved state. The first bind or the first adapter setup that
     * has both a playlist and the service makes the autoplay decision and clears it, so restores
     * and later reloads do not restart playback.
     */
    private boolean initialLoad;
    /**
     * Whether the track arrays hold entries that the playlist manager has to expand; decides
     * between loading through the manager and building the list directly, and whether onStop and
     * onRestart touch the saved playlist.
     */
    private boolean playlistExpandable;
    /**
     * Remembers that refresh progress should show once the options menu supplies refreshMenuItem;
     * onCreateOptionsMenu carries it out.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; set for expandable playlists and restored from
     * the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Texts for the track info dialog. showTrackInfo fills them, onPrepareDialog(2) shows each
     * non-empty one, and all are saved in the bundle so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset of the dialog's text, captured in onSaveInstanceState and reapplied after the
     * dialog has been laid out.
     */
    int trackInfoScrollY;
    /**
     * Last text passed to setTrackTitle, saved and restored so the title survives recreation; the
     * Stopped handling compares it against the no_track string.
     */
    private String statusText;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. onPrepareDialog(3) reads
     * it, and it is saved as a parcelable so a recreated activity starts the lookup again.
     */
    AudioItem pendingTrack;

    private int inactiveTint;
    /**
     * Refresh item from the options menu whose action view is expanded to show progress; null when
     * the menu has not been built or the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * The activity's playlist. After onServiceConnected adopts the service's instance the two are
     * the same object, so changes to its index, order or modes are then seen by the service too.
     */
    private Playlist playlist;
    /**
     * Null while unregistered, which is how onStart knows to register it again.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set when playerConnection connects and cleared in onDestroy; the control paths check it for
     * null and skip their service calls without it.
     */
    private AudioService audioService;
    /**
     * True from a connection until a disconnect or onStop.
     */
    private boolean serviceBound;
    /**
     * Set when a bind has been asked for and not yet released, so onStart does not bind a second
     * time; onStop clears it together with the unbind.
     */
    private boolean serviceStartRequested;
    /**
     * Feature switches for the context menu sound and share entries and the share menu item; the
     * constructor turns them all off.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;

    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Visibility the next blink tick applies to the current time; flipped on every tick.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor with no Looper argument, so it posts to the thread that builds
     * the activity; track info results are moved onto it before any dialog work.
     */
    private final Handler handler;
    /**
     * Reposts itself through seekBar.postDelayed once a second while the service reports playing.
     */
    private Runnable progressUpdater;
    /**
     * Null while unregistered, like audioServiceReceiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheServiceLoader metadataTask;
    /**
     * Set in onCreate from the layout; its adapter is the one whose rows playTrackAt reads and
     * that state changes redraw.
     */
    protected RecyclerView recyclerView;

    /**
     * Used to scroll back to a saved row and to record the first fully visible one.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Sets defaults and builds the two service connections and the two runnables before any view
     * exists; the runnables therefore check views for null or look them up when they run.
     */
    public Audio317393() {

        super();

        this.playerType = PlayerType.STREAM;

        this.toast = null;

        this.activeTint = 0xdfffffff;
        this.inactiveTint = 0xdfffffff;

        this.serviceBound = false;
        this.serviceStartRequested = false;

        this.ringtoneEnabled = false;
        this.notificationEnabled = false;
        this.alarmEnabled = false;

        this.shareEnabled = false;
        this.shareMenuEnabled = false;

        this.blinkVisible = false;

        this.handler = new Handler();
        this.displayRotation = -1;

        this.cacheBound = false;

        this.cacheConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {

                // The service hands back a binder carrying a reference to itself; the cast assumes
                // the cache service returns that binder type.
                Audio317393.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Audio317393.this.cacheBound = true;

                // Asks the cache service to load this activity's cache data file as soon as the
                // connection is up.
                Audio317393.this.cacheService.queueLoad("Audio317393_cache.dat");

                return;

            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {

                // Marks the cache service as gone and drops metadataTask.
                Audio317393.this.cacheBound = false;
                Audio317393.this.metadataTask = null;

                return;

            }

        };

        this.playerConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {

                // The player service exposes itself through the same binder class used by the
                // cache connection.
                ServiceBinder serviceBinder = (ServiceBinder) binder;
                Audio317393.this.audioService = (AudioService) serviceBinder.serviceRef.get();
                Audio317393.this.serviceBound = true;

                // The seek bar, times and play and pause buttons can only be set up once the
                // service is known.
                Audio317393.this.updateSeekBar();

                // A service already paused when the activity binds makes the current time blink
                // straight away, as a Paused broadcast would.
                if (Audio317393.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                    if (Audio317393.this.blinkController != null) {

                        Audio317393.this.blinkController.start();

                    }

                }

                // While the playlist is still loading through the manager this block is skipped
                // and initialLoad stays true, so setupPlaylistAdapter makes the autoplay decision
                // once the playlist arrives.
                if (Audio317393.this.playlist != null && Audio317393.this.audioService != null) {

                    Playlist servicePlaylist = Audio317393.this.audioService.getPlaylist();

                    // An empty or missing service playlist is replaced by the activity's;
                    // retryCount is reset and auto resume switched off so the service starts from
                    // a clean state.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {

                        Audio317393.this.audioService.setPlaylist(Audio317393.this.playlist);
                        Audio317393.this.audioService.retryCount = 0;
                        Audio317393.this.audioService.setAutoResume(false);

                    }
                    else if (Audio317393.this.playlist.isSameAs(servicePlaylist) == true) {

                        // Equal playlists: the activity switches to the service's instance, which
                        // carries the service's current index, order and state, and the adapter is
                        // pointed at it so the highlighted row matches what plays.
                        Audio317393.this.playlist = servicePlaylist;
                        Audio317393.this.audioService.retryCount = 0;
                        Audio317393.this.audioService.setAutoResume(false);

                        AudioListAdapter adapter = (AudioListAdapter) Audio317393.this.recyclerView.getAdapter();

                        if (adapter != null) {

                            adapter.setPlaylist(servicePlaylist);

                        }

                    }

                    // The first track starts automatically only on the first bind after a fresh
                    // launch, never after a restore from saved state, and, as in
                    // setupPlaylistAdapter, only if the service is stopped or paused on another list.
                    if (Audio317393.this.initialLoad == true) {

                        // && binds tighter than ||, so this reads stopped OR (paused AND not this
                        // playlist). Example: paused on this same list gives false OR (true AND
                        // false), so nothing restarts; paused on another list gives true and track
                        // 0 starts.
                        if (Audio317393.this.audioService.isStopped() || Audio317393.this.audioService.isPaused() && !Audio317393.this.isPlaylistPlaying()) {

                            Audio317393.this.playTrackAt(0);

                        }

                        // Cleared even when nothing started, so the decision is taken once per
                        // launch.
                        Audio317393.this.initialLoad = false;

                    }

                }

                // Icons come from the stored modes, which may have been chosen before the service
                // existed.
                Audio317393.this.updateShuffleIcon(Audio317393.this.getShuffleMode());
                Audio317393.this.updateRepeatIcon(Audio317393.this.getRepeatMode());

                return;

            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {

                // Only the flag changes; audioService keeps its last reference.
                Audio317393.this.serviceBound = false;

                return;

            }

        };

        // Makes the current time blink while playback is paused.
        this.blinkController = new BlinkController(new Runnable() {

            // Each tick flips the current time view between visible and invisible; BlinkController
            // decides when ticks happen.
            @Override
            public final void run() {

                if (Audio317393.this.currentTimeView != null) {

                    if (Audio317393.this.blinkVisible == true) {

                        Audio317393.this.currentTimeView.setVisibility(View.VISIBLE);

                    }
                    else {

                        Audio317393.this.currentTimeView.setVisibility(View.INVISIBLE);

                    }

                    Audio317393.this.blinkVisible = !Audio317393.this.blinkVisible;

                }

            }

        });

        // Polls the service for the playback position while it plays. It stops rescheduling itself
        // once isPlaying returns false, and does nothing while audioService or seekBar is null,
        // for example after onStop has dropped the seek bar.
        this.progressUpdater = new Runnable() {

            @Override
            public final void run() {

                if (Audio317393.this.audioService != null) {

                    if (Audio317393.this.seekBar != null) {

                        // The service reports -1 when it has no position, which is shown as 0:00.
                        int position = Audio317393.this.audioService.getCurrentPosition();

                        if (position == -1) {

                            Audio317393.this.seekBar.setProgress(position);
                            Audio317393.this.setCurrentTimeText("0:00");

                        }
                        else {

                            Audio317393.this.seekBar.setProgress(position);
                            Audio317393.this.setCurrentTimeText(TimeFormatter.format(position));

                        }

                        // Rescheduling through the seek bar ties the next run to that view's
                        // message queue.
                        if (Audio317393.this.audioService.isPlaying() == true) {

                            Audio317393.this.seekBar.postDelayed(Audio317393.this.progressUpdater, 1000);

                        }

                    }

                }

            }

        };

        return;

    }

    /**
     * Builds the "listening to" text for a track. Example: title "Intro", artist "Band", album
     * "Live", no year gives "Intro (Band, Live)"; a shareable URI then follows after a space. A
     * track with no title falls back to its URI alone, and a null item or one with neither gives
     * an empty string; the result is passed into the listening_to format string.
     */
    private String getActionBarText(AudioItem item) {

        String text;

        if (item != null) {

            text = item.title;

            if (text != null && text.length() > 0) {

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean artistAvailable;

                // Each detail counts only when non-null and non-empty.
                if (artist != null && artist.length() > 0) {

                    artistAvailable = true;

                }
                else {

                    artistAvailable = false;

                }

                boolean albumAvailable;

                if (album != null && album.length() > 0) {

                    albumAvailable = true;

                }
                else {

                    albumAvailable = false;

                }

                boolean yearAvailable;

                if (year != null && year.length() > 0) {

                    yearAvailable = true;

                }
                else {

                    yearAvailable = false;

                }

                // The bracket is added only when at least one detail exists; the first present
                // detail opens it and later ones follow after ", ".
                if (artistAvailable || albumAvailable || yearAvailable) {

                    String details = text + " (";

                    if (artistAvailable == true) {

                        details += artist;

                        if (albumAvailable == true) {

                            details += ", " + album;

                        }

                        if (yearAvailable == true) {

                            details += ", " + year;

                        }

                    }
                    else if (albumAvailable == true) {

                        details += album;

                        if (yearAvailable == true) {

                            details += ", " + year;

                        }

                    }
                    else if (yearAvailable == true) {

                        details += year;

                    }

                    text = details + ")";

                }

                // The URI is appended only for titled tracks here, since untitled ones already use
                // the URI as their whole text.
                if (item.hasShareableUri() == true) {

                    if (text.length() > 0) {

                        text += " ";

                    }

                    text += item.uri;

                }

            }
            else {

                String uri = item.uri;

                if (uri != null && uri.length() > 0) {

                    text = item.uri;

                }
                else {

                    text = "";

                }

            }

        }
        else {

            text = "";

        }

        return this.getString(R.string.listening_to, text);

    }

    /**
     * Below API 23 there is no separate grant for writing system settings, so the check passes;
     * from 23 on Settings.System.canWrite answers.
     */
    private boolean canWriteSettings() {

        boolean canWrite;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {

            canWrite = true;

        }
        else {

            canWrite = Settings.System.canWrite(this);

        }

        return canWrite;

    }

    /**
     * A cached file counts only with a bound cache service and a non-empty URI; the service maps
     * the URI to the path whose file is tested.
     */
    private boolean cacheFileExists(String uri) {

        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();

    }

    /**
     * Asks the playlist manager service to expand the playlist from the track resource arrays and
     * save it to the JSON file afterwards. The answer comes back as a PLAYLIST_EXPANDED or ERROR
     * broadcast to PlaylistManagerReceiver, which installs the new playlist or hides the refresh
     * progress started here.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps073.Audio317393.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio317393_PlaylistManager.class);
        // The builder carries only the id, source, modes and activity class; the tracks are named
        // by the resource array ids put in the intent.
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.id = "Audio317393/playlist_793331_57219_317393";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getShuffleMode();
        playlistBuilder.repeatMode = this.getRepeatMode();
        playlistBuilder.activityClassName = this.getClass().getName();
        // The playlist description is handed over through a static setter on the manager class,
        // not through the intent, and is set before the service is started.
        Audio317393_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.FILES_RES_ID", R.array.Audio317393_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio317393_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio317393_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio317393_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.FILENAME", "Audio317393_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // Shows progress in the refresh item now, or remembers to once the menu exists.
        this.showRefreshAction();

        return;

    }

    /**
     * Builds the event name "audio_event" from the activity type.
     */
    private static String getEventName() {

        return "Audio".toLowerCase() + "_event";

    }

    /**
     * Reads the repeat mode stored under REPEAT_MODE, defaulting to OFF. Enum.valueOf throws
     * IllegalArgumentException for a stored name that is no RepeatMode constant. The fallbacks to
     * the playlist, then the service, then OFF are reached only when no preferences object comes
     * back.
     */
    private Playlist.RepeatMode getRepeatMode() {

        Playlist.RepeatMode mode = null;
        // The same preferences file holds both modes; setRepeatMode and setShuffleMode write it
        // and the getters read it, so the choice outlives the activity.
        SharedPreferences preferences = this.getSharedPreferences("com.E.L.I.lab.dev3939.andapps073.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {

            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));

        }

        if (mode == null) {

            if (this.playlist != null) {

                mode = this.playlist.repeatMode;

            }
            else if (this.audioService != null) {

                mode = this.audioService.getRepeatMode();

            }
            else {

                mode = Playlist.RepeatMode.OFF;

            }

        }

        return mode;

    }

    /**
     * Maps a sound type to the label used in error toasts: 1 ringtone, 2 notification sound, 4
     * alarm sound. Any other value throws, so callers translate request code 3 to type 4 before
     * calling.
     */
    private String getSoundTypeName(int type) {

        String name;

        switch (type) {

            case 1: {

                name = this.getString(R.string.ringtone);

                break;

            }

            case 2: {

                name = this.getString(R.string.notification_sound);

                break;

            }

            case 4: {

                name = this.getString(R.string.alarm_sound);

                break;

            }

            default: {

                throw new IllegalArgumentException("Invalid type: " + type);

            }

        }

        return name;

    }

    /**
     * Same lookup as getRepeatMode for the shuffle mode, stored under PLAYLIST_MODE and defaulting
     * to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {

        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = this.getSharedPreferences("com.E.L.I.lab.dev3939.andapps073.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {

            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));

        }

        if (mode == null) {

            if (this.playlist != null) {

                mode = this.playlist.shuffleMode;

            }
            else if (this.audioService != null) {

                mode = this.audioService.getShuffleMode();

            }
            else {

                mode = Playlist.ShuffleMode.SEQUENTIAL;

            }

        }

        return mode;

    }

    /**
     * True for a non-null URI that differs from lastBadHtml. Example: after a failed lookup for
     * stream S, hasNewHtml(S) is false and dialog 3 shows empty info at once, while any other
     * stream gives true.
     */
    private boolean hasNewHtml(String newValue) {

        return newValue != null && !newValue.equals(this.lastBadHtml);

    }

    /**
     * Phone capability is assumed when no TelephonyManager is available; only a device reporting
     * PHONE_TYPE_NONE counts as having no phone service, which hides the ringtone entry and blocks
     * setting a ringtone.
     */
    private boolean hasPhoneService() {

        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);

        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

    }

    /**
     * Collapses the refresh action view and cancels any pending request to expand it once the menu
     * is built.
     */
    void hideRefreshAction() {

        if (this.refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);

        }

        this.startProgressWhenReady = false;

        return;

    }

    /**
     * True when the service is bound and holds a playlist that isSameAs the activity's, whatever
     * its playback state; a service paused on this list still counts.
     */
    private boolean isPlaylistPlaying() {

        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());

    }

    /**
     * Passes maxAge in milliseconds to the manager as the age limit for reusing the saved file.
     * Replies arrive as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, the latter falling back to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {

        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps073.Audio317393.PlaylistManager.action.LOAD", null, this, Audio317393_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.FILENAME", "Audio317393_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);

        return;

    }

    /**
     * Selects a row and starts it playing. The track is read through the adapter, so a null item
     * or a missing service leaves only the selection changed. Otherwise the service gets the
     * playlist and a play intent with the index, and without a binding the same intent is used to
     * bind.
     */
    private void playTrackAt(int position) {

        if (this.playlist != null) {

            this.playlist.setCurrentIndex(position);

        }

        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();

        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (track != null && this.audioService != null) {

            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);

            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.TRACK_INDEX", position);
            this.startService(intent);
            // Clearing the title view makes the next updateSeekBar fetch the now playing text from
            // the service for the new track.
            this.trackTitleView = null;

            // Bound: refresh the controls now. Unbound: bind with the play intent, and
            // onServiceConnected refreshes them when the connection arrives.
            if (this.serviceBound == true) {

                this.updateSeekBar();

            }
            else {

                this.serviceStartRequested = true;
                this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);

            }

        }

        return;

    }

    /**
     * Makes sure the app may write external storage before setting a track as a system sound.
     * Already granted: the sound is set at once and the pending fields cleared. Otherwise the
     * request is stored and either an explanation dialog or the system prompt follows, and
     * onRequestPermissionsResult finishes the job with the stored index.
     */
    private void requestSoundPermission(int requestCode, int trackIndex) {

        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // The platform asks for an explanation after an earlier refusal; the dialog's OK
            // button then raises the system prompt with the stored request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == true) {

                String message = this.getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(final DialogInterface dialog, final int which) {

                        switch (which) {

                            // Cancel, OK and anything else are told apart by which; only OK keeps
                            // the pending request alive.
                            case DialogInterface.BUTTON_NEGATIVE: {

                                Audio317393.this.pendingRequestCode = -1;
                                Audio317393.this.pendingTrackIndex = -1;

                                break;

                            }

                            case DialogInterface.BUTTON_POSITIVE: {

                                ActivityCompat.requestPermissions(Audio317393.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio317393.this.pendingRequestCode);

                                break;

                            }

                            default: {

                                Audio317393.this.pendingRequestCode = -1;
                                Audio317393.this.pendingTrackIndex = -1;

                                break;

                            }

                        }

                        return;

                    }

                };
                // Backing out of the dialog counts as a refusal.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialog) {

                        Audio317393.this.pendingRequestCode = -1;
                        Audio317393.this.pendingTrackIndex = -1;

                        return;

                    }

                };

                this.showPermissionDialog(message, clickListener, cancelListener);

            }
            else {

                // No explanation needed: the system prompt is shown directly with the given code.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);

            }

        }
        else {

            // Request codes become sound types here: 1 and 2 stay, 3 becomes 4, so an alarm
            // request for track 5 calls setSoundFromTrack(5, 4). Unknown codes do nothing.
            switch (requestCode) {

                case 1: {

                    this.setSoundFromTrack(trackIndex, 1);

                    break;

                }

                case 2: {

                    this.setSoundFromTrack(trackIndex, 2);

                    break;

                }

                case 3: {

                    this.setSoundFromTrack(trackIndex, 4);

                    break;

                }

                default: {

                    break;

                }

            }

            // The request is finished, so nothing is left for onActivityResult or the permission
            // callback to resume.
            this.pendingRequestCode = -1;
            this.pendingTrackIndex = -1;

        }

        return;

    }

    /**
     * Asks the user to allow writing system settings before a sound can be set. OK opens the
     * system screen for this app with request code 50; onActivityResult then checks the grant and
     * continues with requestSoundPermission using the stored code and index.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {

        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;

        String message = this.getString(R.string.write_settings_permission_request);

        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {

            @Override
            public final void onClick(final DialogInterface dialog, final int which) {

                switch (which) {

                    case DialogInterface.BUTTON_NEGATIVE: {

                        Audio317393.this.pendingRequestCode = -1;
                        Audio317393.this.pendingTrackIndex = -1;

                        break;

                    }

                    case DialogInterface.BUTTON_POSITIVE: {

                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // Points the settings screen at this app's own package, as named in the
                        // package declaration.
                        intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps073"));
                        Audio317393.this.startActivityForResult(intent, 50);

                        break;

                    }

                    default: {

                        Audio317393.this.pendingRequestCode = -1;
                        Audio317393.this.pendingTrackIndex = -1;

                        break;

                    }

                }

                return;

            }

        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public final void onCancel(final DialogInterface dialog) {

                Audio317393.this.pendingRequestCode = -1;
                Audio317393.this.pendingTrackIndex = -1;

                return;

            }

        };

        this.showPermissionDialog(message, clickListener, cancelListener);

        return;

    }

    // Hands the freshly loaded playlist to the service, keeping the service's current track selected.
    private void attachPlaylistToService(Playlist newPlaylist) {

        // Nothing happens without a service or a new playlist; with no service playlist the new
        // one is simply installed.
        if (this.audioService != null && newPlaylist != null) {

            Playlist servicePlaylist = this.audioService.getPlaylist();

            if (servicePlaylist != null) {

                Playlist.logState();

                // When the service's list differs from the activity's old one, the new list is
                // installed only if it is the same playlist as the service's; otherwise the
                // service keeps its own list and the method returns.
                if (!servicePlaylist.matches(this.playlist)) {

                    if (!servicePlaylist.isSameAs(newPlaylist)) {

                        return;

                    }

                    // Keeps the service's current index when it still points at the item the
                    // service is playing; otherwise looks that item up in the new list by
                    // identity, then by URI. Example: the service plays item X, and the new list
                    // holds X at index 5 matched only by URI, so index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {

                        AudioItem currentItem = this.audioService.getCurrentItem();

                        if (currentItem != null) {

                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1) {

                                index = newPlaylist.indexOfUri(currentItem.uri);

                            }

                        }
                        else {

                            index = -1;

                        }

                    }

                    // An index of -1 or one outside the new list leaves the new list's selection
                    // as it was.
                    if (newPlaylist.isValidIndex(index)) {

                        newPlaylist.setCurrentIndex(index);

                    }

                }

                // Carries the service's playback state over so the new list reports the same
                // state.
                newPlaylist.playerState = this.audioService.getPlaybackState();

            }

            // retryCount is reset as at the other hand-overs; auto resume is left as it is here.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.retryCount = 0;

        }

        return;

    }

    /**
     * Saves the current playlist to the JSON file through the manager, handing it over by the same
     * static setter as expandPlaylist; a PLAYLIST_SAVED broadcast follows.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps073.Audio317393.PlaylistManager.action.SAVE", null, this, Audio317393_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.FILENAME", "Audio317393_playlist.json");
        Audio317393_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);

        return;

    }

    /**
     * Records the first fully visible row, the player state and the current track index in the
     * activity's private preferences, so setupPlaylistAdapter can scroll back. No fully visible
     * row gives -1, stored as 0. commit writes before returning, so the values are on disk when
     * onPause or a refresh continues.
     */
    private void savePlaylistPosition() {

        if (this.layoutManager != null) {

            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1) {

                firstVisible = 0;

            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {

                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {

                    editor.putInt("listIndex", firstVisible);

                    if (this.playlist != null) {

                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());

                    }

                    editor.commit();

                }

            }

        }

        return;

    }

    /**
     * Finds the current time view on first use and writes the text only if the layout has one.
     */
    private void setCurrentTimeText(String text) {

        if (this.currentTimeView == null) {

            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);

        }

        if (this.currentTimeView != null) {

            this.currentTimeView.setText(text);

        }

        return;

    }

    /**
     * Applies a repeat mode everywhere it is kept: the service, the activity's playlist, the icon
     * and the preferences, then shows the toast text if any. The options menu passes null text, so
     * its changes show no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {

        if (this.audioService != null) {

            this.audioService.setRepeatMode(mode);

        }

        if (this.playlist != null) {

            this.playlist.repeatMode = mode;

        }

        this.updateRepeatIcon(mode);

        SharedPreferences preferences = this.getSharedPreferences("com.E.L.I.lab.dev3939.andapps073.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {

                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();

            }

        }

        if (toastText != null && toastText.length() > 0) {

            this.showToast(toastText);

        }

        return;

    }

    /**
     * Sets the shuffle mode on the activity's playlist and on the service's, shuffling each when
     * turned on. The service list is reshuffled only when its order differs from the activity
     * list's, so a list already in that order is left as is. Icon, preference and toast follow as
     * in setRepeatMode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {

        if (this.playlist != null) {

            this.playlist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {

                this.playlist.shuffle();

            }

        }

        Playlist servicePlaylist;

        if (this.audioService != null) {

            servicePlaylist = this.audioService.getPlaylist();

        }
        else {

            servicePlaylist = null;

        }

        if (servicePlaylist != null) {

            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE) {

                if (this.playlist == null || servicePlaylist.hasSameOrder(this.playlist) == false) {

                    servicePlaylist.shuffle();

                }

            }

        }

        this.updateShuffleIcon(mode);

        SharedPreferences preferences = this.getSharedPreferences("com.E.L.I.lab.dev3939.andapps073.AudioActivity", Context.MODE_PRIVATE);

        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {

                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();

            }

        }

        if (toastText != null && toastText.length() > 0) {

            this.showToast(toastText);

        }

        return;

    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index names a
     * track, the track is not a live stream and, for ringtones, that the device has phone service;
     * the first failed check shows a toast. Only when all pass is SetRingtoneService started with
     * the track, the playlist folder and the type.
     */
    private void setSoundFromTrack(int trackIndex, int type) {

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) == true) {

            if (this.playlist != null) {

                AudioItem track = this.playlist.isValidIndex(trackIndex) ? this.playlist.getItem(trackIndex) : null;

                if (track == null) {

                    // isValidIndex guards the lookup, so an out of range index ends here with a
                    // toast.
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                }
                else if (track.type.isLiveStream() == true) {

                    Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();

                }
                else if (this.hasPhoneService() != true && type == 1) {

                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();

                }
                else {

                    // The outcome comes back as a RINGTONE_SET or ERROR broadcast, registered for
                    // in onStart.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps073.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps073.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps073.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);

                }

            }
            else {

                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

            }

        }
        else {

            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(type)), Toast.LENGTH_LONG).show();

        }

        return;

    }

    /**
     * Same lazy lookup as setCurrentTimeText, for the total time view.
     */
    private void setTotalTimeText(String text) {

        if (this.totalTimeView == null) {

            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);

        }

        if (this.totalTimeView != null) {

            this.totalTimeView.setText(text);

        }

        return;

    }

    /**
     * statusText is updated even when no title view exists, so the text still reaches the bundle
     * and can be shown after recreation.
     */
    private void setTrackTitle(String title) {

        this.statusText = title;

        if (this.trackTitleView == null) {

            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);

        }

        if (this.trackTitleView != null) {

            this.trackTitleView.setText(title);

        }

        return;

    }

    /**
     * Attaches the playlist to the list: the first call creates the adapter, later calls swap the
     * playlist into it. The list then scrolls back to the row saved by savePlaylistPosition. On a
     * fresh launch with both playlist and service present, track 0 starts under the same rule as
     * in onServiceConnected.
     */
    private void setupPlaylistAdapter() {

        if (this.recyclerView != null) {

            if (this.recyclerView.getAdapter() == null) {

                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio317393));

            }
            else {

                AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();

                if (adapter != null) {

                    adapter.setPlaylist(this.playlist);

                }

            }

            SharedPreferences preferences = this.getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {

                // Row 0 when nothing was saved.
                int listIndex = preferences.getInt("listIndex", 0);

                if (this.layoutManager != null) {

                    this.layoutManager.scrollToPosition(listIndex);

                }

            }

            if (this.initialLoad == true && this.playlist != null && this.audioService != null) {

                // Same test as isPlaylistPlaying, written out because the service is known to be
                // non-null here.
                boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());

                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {

                    this.playTrackAt(0);

                }

                // Cleared so a later reload or expansion does not start playback again.
                this.initialLoad = false;

            }

        }

        return;

    }

    /**
     * Both buttons share one listener, which tells them apart by the button constant; leaving the
     * dialog by back goes to cancelListener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {

        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();

        return;

    }

    /**
     * The action view can only be expanded once onCreateOptionsMenu has supplied the item; until
     * then the request waits in startProgressWhenReady.
     */
    private void showRefreshAction() {

        if (this.refreshMenuItem != null) {

            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;

        }
        else {

            this.startProgressWhenReady = true;

        }

        return;

    }

    /**
     * Finishes a track info lookup and may be called from a task callback. The dialog work is
     * posted to the handler: progress dialog 3 is removed, the info fields are filled and dialog 2
     * is shown, whose onPrepareDialog pass puts the fields on screen. Artist, album and year are
     * emptied here, so those rows stay hidden.
     */
    void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {

        // The lookup and its track are dropped at once, so a save before the posted work runs does
        // not store the track for another lookup.
        this.trackInfoTask = null;
        this.pendingTrack = null;

        if (this.handler != null) {

            this.handler.post(new Runnable() {

                @Override
                public final void run() {

                    Audio317393.this.removeDialog(3);

                    // The empty info object is compared by reference; failed lookups pass exactly
                    // that object.
                    if (info != null && info != ShoutcastInfo.empty()) {

                        String lineSeparator = System.getProperty("line.separator");

                        // Example: track "Radio" with current song "Tune" gives "Radio", a blank
                        // line, then "Tune".
                        if (info.getSongTitle().length() > 0) {

                            Audio317393.this.trackInfoTitle = track.title + lineSeparator + lineSeparator + info.getSongTitle();

                        }
                        else {

                            Audio317393.this.trackInfoTitle = track.title;

                        }

                        // One line each for online or offline (any non-zero status counts as
                        // online), current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        Audio317393.this.trackInfoShoutcast = new StringBuilder().append((info.status != 0 ? Audio317393.this.getString(R.string.metadata_status_online) : Audio317393.this.getString(R.string.metadata_status_offline))).append(lineSeparator).append(Audio317393.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator).append(Audio317393.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator).append(Audio317393.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator).append(Audio317393.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();

                    }
                    else {

                        Audio317393.this.trackInfoTitle = track.title;
                        Audio317393.this.trackInfoShoutcast = "";

                    }

                    Audio317393.this.trackInfoArtist = "";
                    Audio317393.this.trackInfoAlbum = "";
                    Audio317393.this.trackInfoYear = "";
                    Audio317393.this.trackInfoDescription = track.description;
                    // New results start at the top of the text.
                    Audio317393.this.trackInfoScrollY = 0;
                    Audio317393.this.showingTrackInfo = true;
                    // showDialog(2) creates the dialog on first use and runs onPrepareDialog
                    // before each showing, which is where the fields reach the views.
                    Audio317393.this.showDialog(2);
                    Audio317393.this.hasNewHtml(track.uri);

                    return;

                }

            });

        }

        return;

    }

    /**
     * The lookup is over once its result is shown: the running task and the track it was for are
     * dropped, as showTrackInfo does.
     */
    void clearTrackInfoRequest() {

        this.trackInfoTask = null;
        this.pendingTrack = null;

        return;

    }

    /**
     * New track info fields start at the top of the dialog; onPrepareDialog(2) fills its views.
     */
    void refreshTrackInfoFields() {

        this.trackInfoScrollY = 0;

        return;

    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String text) {

        if (text != null && text.length() > 0) {

            if (this.toast == null) {

                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            }

            if (this.toast != null) {

                this.toast.setText(text);
                this.toast.show();

            }

        }

        return;

    }

    /**
     * The pause button replaces the play button only when the service is playing this activity's
     * playlist; while another list plays, this screen offers play.
     */
    private void updatePlayPauseButtons(boolean playing) {

        boolean showPause = playing && this.isPlaylistPlaying() == true;

        if (this.playButton == null) {

            this.playButton = (ImageButton) this.findViewById(R.id.play);

        }

        if (this.playButton != null) {

            if (showPause == true) {

                this.playButton.setVisibility(View.GONE);

            }
            else {

                this.playButton.setVisibility(View.VISIBLE);

            }

        }

        if (this.pauseButton == null) {

            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);

        }

        if (this.pauseButton != null) {

            if (showPause == true) {

                this.pauseButton.setVisibility(View.VISIBLE);

            }
            else {

                this.pauseButton.setVisibility(View.GONE);

            }

        }

        return;

    }

    /**
     * Shows the repeat mode: the repeat-one drawable for ONE_TRACK and the plain repeat drawable
     * otherwise, tinted active for ONE_TRACK and ALL_TRACKS and inactive for OFF and unknown
     * modes.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {

        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);

        if (repeatView != null) {

            switch (mode) {

                case OFF: {

                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);

                    break;

                }

                case ONE_TRACK: {

                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);

                    break;

                }

                case ALL_TRACKS: {

                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);

                    break;

                }

                default: {

                    repeatView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);

                    break;

                }

            }

        }

        return;

    }

    /**
     * Re-reads the seek bar from the layout and enables it only while the service holds this
     * activity's playlist. When the player is prepared, the range becomes the track duration,
     * progress and both times are set from the service and, while playing, progressUpdater is
     * scheduled a second later.
     */
    private void updateSeekBar() {

        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);

        if (this.seekBar != null) {

            if (this.audioService == null || this.isPlaylistPlaying() == false) {

                this.seekBar.setEnabled(false);

            }
            else {

                this.seekBar.setEnabled(true);

                if (this.audioService.isPrepared()) {

                    this.seekBar.setMax(this.audioService.getDuration());

                    // Only while no title view is cached, so a title set by a broadcast is not
                    // overwritten with the service's text on each refresh.
                    if (this.trackTitleView == null) {

                        this.setTrackTitle(this.audioService.getNowPlayingText());

                    }

                    // -1 means no position and shows as 0:00.
                    int position = this.audioService.getCurrentPosition();

                    if (position == -1) {

                        this.seekBar.setProgress(0);
                        this.setCurrentTimeText("0:00");

                    }
                    else {

                        this.seekBar.setProgress(position);
                        this.setCurrentTimeText(TimeFormatter.format(position));

                    }

                    // A duration of -1 shows 0:00 as the total.
                    int duration = this.audioService.getDuration();

                    if (duration != -1) {

                        this.setTotalTimeText(TimeFormatter.format(duration));

                    }
                    else {

                        this.setTotalTimeText("0:00");

                    }

                    if (this.audioService.isPlaying()) {

                        this.seekBar.postDelayed(this.progressUpdater, 1000);

                    }

                }
                else {

                    // Not prepared yet: the bar sits at the start until a Playing broadcast calls
                    // this method again.
                    this.seekBar.setProgress(0);

                }

                // Installing the listener replaces the one from the previous call.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {

                        // Only user drags seek; progress set by code arrives with fromUser false
                        // and is ignored. The time text follows a drag even while another list
                        // plays, but the seek is sent only for this list.
                        if (fromUser) {

                            if (Audio317393.this.audioService != null) {

                                if (Audio317393.this.isPlaylistPlaying() == true) {

                                    Audio317393.this.audioService.seekTo(progress);

                                }

                                Audio317393.this.setCurrentTimeText(TimeFormatter.format(progress));

                            }

                        }

                        return;

                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {

                        return;

                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {

                        return;

                    }

                });

                // Last step, so the buttons match the state read above.
                this.updatePlayPauseButtons(this.audioService.isPlaying());

            }

        }

        return;

    }

    /**
     * Shows the shuffle mode: SEQUENTIAL and unknown modes set the shuffle drawable with the
     * inactive tint, while SHUFFLE only switches the tint to active.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {

            switch (mode) {

                case SEQUENTIAL: {

                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);

                    break;

                }

                case SHUFFLE: {

                    shuffleButton.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);

                    break;

                }

                default: {

                    shuffleButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);

                    break;

                }

            }

        }

        return;

    }

    /**
     * Row clicks play the tapped track; negative indexes are ignored.
     */
    @Override
    public final void onTrackClick(int index) {

        if (index >= 0) {

            this.playTrackAt(index);
            Audio317393.getEventName();
            this.getActivityTitleForAnalytics();

        }

        return;

    }

    /**
     * Builds the long-press menu for one row. Each entry's group id names the action and its item
     * id carries the row index: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4
     * share. The ringtone entry also needs phone service, and a null track gets the generic title
     * and no info entry.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {

        if (this.playlist != null && this.playlist.isValidIndex(index)) {

            AudioItem track = this.playlist.getItem(index);

            if (track == null) {

                menu.setHeaderTitle(R.string.audio_context_menu_title);

            }
            else {

                menu.setHeaderTitle(track.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);

            }

            if (this.ringtoneEnabled == true && this.hasPhoneService() == true) {

                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);

            }

            if (this.notificationEnabled == true) {

                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);

            }

            if (this.alarmEnabled == true) {

                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);

            }

            if (this.shareEnabled == true) {

                menu.add(4, index, 0, R.string.audio_context_menu_share);

            }

        }

        return;

    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return this.getString(R.string.Audio317393_activity_title);

    }

    @Override
    protected String getActivityTypeForAnalytics() {

        return "Audio";

    }

    @Override
    protected boolean getHandleCustomWindowColor() {

        return false;

    }

    @Override
    public String[] getParentClassNamesArray() {

        return this.getResources().getStringArray(R.array.activity_000_classes);

    }

    @Override
    protected boolean isDetailActivity() {

        return false;

    }

    /**
     * Up navigation depends on whether the theme helper reports a theme named "material".
     */
    @Override
    protected boolean isParentReachable() {

        return Audio317393.themeHelper.usesTheme(this, "material");

    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;

    }

    /**
     * Request code 50 is the return from the write settings screen opened in requestWriteSettings.
     * If writing is now allowed and a request is stored, the storage step follows; otherwise the
     * stored request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 50) {

            if (this.canWriteSettings() == true) {

                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {

                    this.requestSoundPermission(this.pendingRequestCode, this.pendingTrackIndex);

                }

            }
            else {

                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;

            }

        }

        // Every result, including code 50, is also passed to the base activity.
        super.onActivityResult(requestCode, resultCode, data);

        return;

    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();

        return;

    }

    /**
     * Handles the control bar buttons by view id. Play, pause and stop go to the service as
     * intents; previous and next go to the service only when it holds this list and otherwise just
     * move the selection; shuffle and repeat cycle their modes with a toast.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {

            int id = v.getId();

            if (id == R.id.play) {

                if (this.audioService != null) {

                    // Play first makes this activity's playlist the service's, so pressing play
                    // here switches the service over from another list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;

                    Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    // The selected index, or 0 with no playlist.
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    Audio317393.getEventName();
                    this.getActivityTitleForAnalytics();

                }

            }
            else if (id == R.id.pause) {

                if (this.audioService != null) {

                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));

                }

            }
            else if (id == R.id.stop) {

                if (this.audioService != null) {

                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));

                }

            }
            else if (id == R.id.prev) {

                // With the service on this list the service changes track; otherwise only the
                // selection moves and the rows redraw, so the next play starts from there.
                if (this.isPlaylistPlaying()) {

                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));

                }
                else if (this.playlist != null) {

                    this.playlist.previous();

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null) {

                        adapter.notifyDataSetChanged();

                    }

                }
                else {

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                }

            }
            else if (id == R.id.next) {

                if (this.isPlaylistPlaying()) {

                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));

                }
                else if (this.playlist != null) {

                    this.playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                    if (adapter != null) {

                        adapter.notifyDataSetChanged();

                    }

                }
                else {

                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                }

            }
            else if (id == R.id.indicator_shuffle) {

                // Toggles between sequential and shuffle, starting from the stored mode.
                if (this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {

                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));

                }
                else {

                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));

                }

            }
            else if (id == R.id.indicator_repeat) {

                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, naming the new mode
                // in a toast.
                switch (this.getRepeatMode()) {

                    case OFF: {

                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));

                        break;

                    }

                    case ONE_TRACK: {

                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));

                        break;

                    }

                    case ALL_TRACKS: {

                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));

                        break;

                    }

                    default: {

                        break;

                    }

                }

            }

        }

        return;

    }

    /**
     * Group 1 to 3 set sounds, 4 shares, 6 shows info, 11 to 13 and 19 act on the cache, 14 and 15
     * play the row, and 16 to 18 pause, stop or restart it when it is the current track.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled;
        // The menu item id carries the track index (see onCreateTrackContextMenu). The group id carries
        // the action.
        int index = item.getItemId();

        // An item id of -1 is not treated as a row and goes to the base activity.
        if (index != -1) {

            switch (item.getGroupId()) {

                case 1: {

                    // Sound entries need the write settings grant first, then storage;
                    // requestWriteSettings returns through onActivityResult into
                    // requestSoundPermission with the same code and index.
                    if (this.ringtoneEnabled) {

                        if (this.canWriteSettings() == true) {

                            this.requestSoundPermission(1, index);

                        }
                        else {

                            this.requestWriteSettings(1, index);

                        }

                    }

                    break;

                }

                case 2: {

                    if (this.notificationEnabled) {

                        if (this.canWriteSettings() == true) {

                            this.requestSoundPermission(2, index);

                        }
                        else {

                            this.requestWriteSettings(2, index);

                        }

                    }

                    break;

                }

                case 3: {

                    if (this.alarmEnabled) {

                        if (this.canWriteSettings() == true) {

                            this.requestSoundPermission(3, index);

                        }
                        else {

                            this.requestWriteSettings(3, index);

                        }

                    }

                    break;

                }

                case 4: {

                    if (this.shareEnabled) {

                        Intent shareIntent;

                        if (this.playlist != null) {

                            AudioItem track = this.playlist.getItem(index);

                            if (track != null) {

                                // Share text comes from getActionBarText for the chosen row, with
                                // the app name in the listening_to string when that text is empty.
                                String shareText = this.getActionBarText(track);

                                if (shareText.length() == 0) {

                                    shareText = this.getString(R.string.listening_to, AppInfo.getName(this, this.appNameRes));

                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

                            }
                            else {

                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                shareIntent = null;

                            }

                        }
                        else {

                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            shareIntent = null;

                        }

                        if (shareIntent != null) {

                            this.startActivity(shareIntent);

                        }

                    }

                    break;

                }

                case 6: {

                    if (this.playlist != null) {

                        AudioItem track = this.playlist.getItem(index);

                        if (track != null) {

                            track.type.isLiveStream();
                            // Storing the track and showing progress dialog 3 is what starts the
                            // lookup: onPrepareDialog(3) reads pendingTrack and launches the task.
                            this.pendingTrack = track;
                            this.showDialog(3);

                        }

                    }

                    break;

                }

                case 11: {

                    if (this.playlist != null) {

                        AudioItem track = this.playlist.getItem(index);

                        // Groups 11 and 12 start a download of a downloadable, non-live track,
                        // through the bound cache service when there is one and through a DOWNLOAD
                        // intent otherwise; 11 asks for autoplay, 12 does not.
                        if (track != null && track.isDownloadable() == true && track.type.isLiveStream() == false) {

                            if (this.cacheService != null) {

                                this.cacheService.download(track.uri, false, true);

                            }
                            else {

                                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps073.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.FROM_URI", track.uri);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.AUTOPLAY", true);
                                this.startService(intent);

                            }

                            Audio317393.getEventName();
                            this.getActivityTitleForAnalytics();

                        }

                    }

                    break;

                }

                case 12: {

                    if (this.playlist != null) {

                        AudioItem track = this.playlist.getItem(index);

                        if (track != null && track.isDownloadable() == true && track.type.isLiveStream() == false) {

                            if (this.cacheService != null) {

                                this.cacheService.download(track.uri, false, false);

                            }
                            else {

                                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps073.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.FROM_URI", track.uri);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.AUTOPLAY", false);
                                this.startService(intent);

                            }

                        }

                    }

                    break;

                }

                case 13: {

                    if (this.playlist != null && this.cacheService != null) {

                        AudioItem track = this.playlist.getItem(index);

                        if (track != null) {

                            // Cancelling needs the bound cache service; without it the entry has
                            // no effect.
                            this.cacheService.cancelDownload(track.uri);

                        }

                    }

                    break;

                }

                case 14: {

                    // Groups 14 and 15 both play the chosen row.
                    this.playTrackAt(index);
                    Audio317393.getEventName();
                    this.getActivityTitleForAnalytics();

                    break;

                }

                case 15: {

                    this.playTrackAt(index);
                    Audio317393.getEventName();
                    this.getActivityTitleForAnalytics();

                    break;

                }

                case 16: {

                    if (this.audioService != null && this.playlist != null) {

                        // Pause acts only when the row is the current track of the list the
                        // service holds; retry count and auto resume are reset first, as in
                        // playTrackAt. Stop in group 17 follows the same rule.
                        boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);

                        if (isCurrent) {

                            this.audioService.retryCount = 0;
                            this.audioService.setAutoResume(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));

                        }

                    }

                    break;

                }

                case 17: {

                    if (this.audioService != null && this.playlist != null) {

                        boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);

                        if (isCurrent) {

                            this.audioService.retryCount = 0;
                            this.audioService.setAutoResume(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));

                        }

                    }

                    break;

                }

                case 18: {

                    if (this.audioService != null && this.playlist != null) {

                        boolean refresh;
                        // Restarts progress for a row: the current track seeks to 0, and with a
                        // cache service the row's stored progress is set to 0. The rows redraw
                        // when either happened.
                        boolean isCurrent = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(index);

                        if (isCurrent) {

                            this.audioService.retryCount = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);

                            if (this.cacheService != null) {

                                this.cacheService.setProgress(this.playlist.getUri(index), 0);

                            }

                            refresh = true;

                        }
                        else if (this.cacheService != null) {

                            this.cacheService.setProgress(this.playlist.getUri(index), 0);
                            refresh = true;

                        }
                        else {

                            refresh = false;

                        }

                        if (refresh) {

                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();

                            if (adapter != null) {

                                adapter.notifyDataSetChanged();

                            }

                        }

                    }

                    break;

                }

                case 19: {

                    if (this.playlist != null) {

                        AudioItem track = this.playlist.getItem(index);

                        if (track != null) {

                            if (this.cacheService != null) {

                                // Deletes the row's cached file, directly or through a DELETE
                                // intent to the cache service.
                                this.cacheService.deleteCachedFile(track.uri);

                            }
                            else {

                                Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps073.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.FROM_URI", track.uri);
                                this.startService(intent);

                            }

                        }

                    }

                    break;

                }

                default: {

                    // Unknown groups return the base activity's answer straight away instead of
                    // reporting the item as handled.
                    return super.onContextItemSelected(item);

                }

            }

            handled = true;

        }
        else {

            handled = super.onContextItemSelected(item);

        }

        return handled;

    }

    /**
     * Sets up the screen in a fixed order: toolbar title, control bar, button listeners, list,
     * saved state, then the playlist. If the manager is busy nothing new is started; an expandable
     * list is loaded through the manager; a plain list is built here from the resource arrays and
     * attached at once. Binding to the player waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio317393_activity_title);

        // The control bar comes from a stub; when inflation yields nothing the stub is hidden.
        ViewStub controlsStub = (ViewStub) this.findViewById(R.id.music_controls);

        if (controlsStub != null) {

            controlsStub.setLayoutResource(R.layout.music_controls);
            // NO_ID keeps the id given inside the inflated layout instead of replacing it with
            // another.
            controlsStub.setInflatedId(View.NO_ID);

            if (controlsStub.inflate() == null) {

                controlsStub.setVisibility(View.GONE);

            }

        }

        // The buttons are wired here; their tints come from applyThemeColors at the end of
        // onCreate.
        if (this.playButton == null) {

            this.playButton = (ImageButton) this.findViewById(R.id.play);

        }

        if (this.playButton != null) {

            this.playButton.setOnClickListener(this);

        }

        if (this.pauseButton == null) {

            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);

        }

        if (this.pauseButton != null) {

            this.pauseButton.setOnClickListener(this);

        }

        ImageButton prevButton = (ImageButton) this.findViewById(R.id.prev);

        if (prevButton != null) {

            prevButton.setOnClickListener(this);

        }

        ImageButton nextButton = (ImageButton) this.findViewById(R.id.next);

        if (nextButton != null) {

            nextButton.setOnClickListener(this);

        }

        ImageButton shuffleButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);

        if (shuffleButton != null) {

            shuffleButton.setOnClickListener(this);

        }

        ImageButton repeatButton = (ImageButton) this.findViewById(R.id.indicator_repeat);

        if (repeatButton != null) {

            repeatButton.setOnClickListener(this);

        }

        // setHasFixedSize tells the list that its own size does not depend on the adapter
        // contents.
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // Looked up once per instance.
        if (this.appNameRes == -1) {

            this.appNameRes = AppInfo.getNameRes(this);

        }

        boolean restoringTrackInfo;

        if (savedInstanceState != null) {

            // The chained assignment restores the flag into the field and a local at once.
            boolean wasShowing = this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // Track info is being restored when a lookup was in progress or its dialog was
            // showing; the playlist load below then passes 0 as its age limit.
            restoringTrackInfo = this.pendingTrack != null ? true : wasShowing;

            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");

            if (this.statusText != null) {

                // Puts the saved title back before any service broadcast arrives.
                this.setTrackTitle(this.statusText);

            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }
        else {

            restoringTrackInfo = false;

        }

        // Only a launch without saved state may autoplay.
        this.initialLoad = savedInstanceState == null;

        if (Audio317393_PlaylistManager.isLoadingOrExpanding(this) == true) {

            if (savedInstanceState == null) {

                // On a fresh create while the manager is busy, expandability is worked out here,
                // since no bundle carries it, and the refresh item is kept when the list is
                // expandable.
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio317393_track_types, R.array.Audio317393_track_files);

            }

            // Only an expansion shows progress; a load in progress does not.
            if (Audio317393_PlaylistManager.isExpanding(this) == true) {

                this.showRefreshAction();

            }

        }
        else {

            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio317393_track_types, R.array.Audio317393_track_files);

            if (this.playlistExpandable == true) {

                this.needRefreshAction = true;

                // A saved playlist younger than a day is reused unless track info is being restored.
                this.loadPlaylist(!this.showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);

            }
            else {

                // A list without expandable entries needs no manager: it is built from the four
                // resource arrays with the stored modes. setupPlaylistAdapter cannot autoplay yet
                // because the service is bound later in onStart, so onServiceConnected takes that
                // decision.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.id = "Audio317393/playlist_793331_57219_317393";
                Playlist.Builder tracksBuilder = playlistBuilder.addTracks(this, R.array.Audio317393_track_files, R.array.Audio317393_track_titles, R.array.Audio317393_track_descriptions, R.array.Audio317393_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getShuffleMode();
                tracksBuilder.repeatMode = this.getRepeatMode();
                tracksBuilder.activityClassName = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.setupPlaylistAdapter();

            }

        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.load(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {

            this.displayRotation = display.getRotation();

        }

        // Passes the value applyThemeColors treats as no swatch, so tints come from the toolbar
        // theme until onToolbarSwatchReady supplies colors.
        this.applyThemeColors(0xffffffff);

        return;

    }

    /**
     * Creates managed dialog 2 (track info) and 3 (progress while info loads); their contents are
     * filled in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {

            case 2: {

                // Inflated without a parent; the view is kept so each onPrepareDialog pass can
                // fill it.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {

                        // Closing the dialog either way clears the flag, so it is not reopened
                        // after recreation.
                        Audio317393.this.showingTrackInfo = false;

                        return;

                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {

                        Audio317393.this.showingTrackInfo = false;

                        return;

                    }

                }).create();

                break;

            }

            case 3: {

                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and forgets its track;
                // with no task running the cancel has no further effect.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {

                        if (Audio317393.this.trackInfoTask != null) {

                            Audio317393.this.trackInfoTask.cancel(true);
                            Audio317393.this.trackInfoTask = null;
                            Audio317393.this.pendingTrack = null;
                            Audio317393.this.removeDialog(3);

                        }

                        return;

                    }

                });

                break;

            }

            default: {

                dialog = super.onCreateDialog(id);

                break;

            }

        }

        return dialog;

    }

    /**
     * Inflates the options menu and removes entries that are switched off. The refresh item is
     * kept only when needRefreshAction is set, and a progress request that arrived before the menu
     * existed is carried out now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        if (this.shareMenuEnabled == true) {

            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {

                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);

                }

            }

        }
        else {

            menu.removeItem(R.id.share);

        }

        if (this.needRefreshAction == true) {

            // Captured so showRefreshAction and hideRefreshAction can reach the action view.
            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.startProgressWhenReady == true) {

                this.showRefreshAction();

            }

        }
        else {

            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);

        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);

    }

    /**
     * Stops a running info lookup and drops the pending track and the service reference; the
     * binding itself is released in onStop.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        if (this.trackInfoTask != null) {

            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;

        }

        this.pendingTrack = null;
        this.audioService = null;

        return;

    }

    /**
     * Handles the options menu. Refresh saves the list position and expands the playlist again;
     * repeat items apply the chosen mode when a playlist exists; share builds text from the
     * playing item; stop sends the stop intent. Items not marked handled go on to the base
     * activity.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        switch (item.getItemId()) {

            case R.id.goto_current_track: {

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;

                break;

            }

            case R.id.refresh: {

                // Position is saved first, so the list can scroll back after the expanded playlist
                // replaces the adapter's contents.
                this.savePlaylistPosition();
                this.expandPlaylist();
                Audio317393.getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;

                break;

            }

            case R.id.repeat_mode_all: {

                if (this.playlist != null) {

                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;

                    break;

                }

                handled = false;

                break;

            }

            case R.id.repeat_mode_off: {

                if (this.playlist != null) {

                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;

                    break;

                }

                handled = false;

                break;

            }

            case R.id.repeat_mode_single: {

                if (this.playlist != null) {

                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;

                    break;

                }

                handled = false;

                break;

            }

            // With a prepared player the text is the now playing text, unless it is the no_track
            // placeholder, plus a shareable URI; otherwise the selected playlist item goes through
            // getActionBarText. Example: now playing "Song" with URI u gives the listening_to text
            // for "Song" followed by " u". Empty text falls back to the app name.
            case R.id.share: {

                String shareText = "";

                if (this.audioService != null && this.audioService.isPrepared() == true) {

                    String nowPlaying = this.audioService.getNowPlayingText();

                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {

                        shareText = this.getString(R.string.listening_to, nowPlaying);

                    }

                    AudioItem currentItem = this.audioService.getCurrentItem();

                    if (currentItem != null && currentItem.hasShareableUri() == true) {

                        if (shareText.length() > 0) {

                            shareText += " ";

                        }

                        shareText += currentItem.uri;

                    }

                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {

                    shareText = this.getActionBarText(this.playlist.getCurrentItem());

                }

                String text = shareText.length() == 0 ? this.getString(R.string.listening_to, AppInfo.getName(this, this.appNameRes)) : shareText;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                this.startActivity(shareIntent);
                handled = true;

                break;

            }

            case R.id.shuffle_mode_off: {

                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;

                break;

            }

            case R.id.shuffle_mode_on: {

                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;

                break;

            }

            case R.id.stop: {

                if (this.audioService != null) {

                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));

                }

                handled = true;

                break;

            }

            default: {

                handled = false;

                break;

            }

        }

        return handled || super.onOptionsItemSelected(item);

    }

    /**
     * Saves the list position and player state whenever the screen leaves the foreground.
     */
    @Override
    protected void onPause() {

        super.onPause();
        this.savePlaylistPosition();
        this.retainingInstance = false;

        return;

    }

    /**
     * Runs before each showing of a managed dialog. For 2 it copies the info fields into the
     * views, hiding a section whose text is null or empty. For 3 it starts the lookup for
     * pendingTrack: a live stream asks for remote metadata unless it failed last time, an asset
     * track is read from the app's assets, and other tracks are looked up remotely.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            if (this.showingTrackInfo == true && this.trackInfoView != null) {

                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {

                    // An empty title shows the track_has_no_title text instead of a blank line.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {

                        titleView.setText(this.getString(R.string.track_has_no_title));

                    }
                    else {

                        titleView.setText(this.trackInfoTitle);

                    }

                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);

                // Heading, divider and text of a section are shown or hidden together; the same
                // pattern repeats for album, year, stream info and description.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {

                    if (artistHeading != null) {

                        artistHeading.setVisibility(View.GONE);

                    }

                    if (artistLine != null) {

                        artistLine.setVisibility(View.GONE);

                    }

                    if (artistText != null) {

                        artistText.setVisibility(View.GONE);

                    }

                }
                else {

                    if (artistHeading != null) {

                        artistHeading.setVisibility(View.VISIBLE);

                    }

                    if (artistLine != null) {

                        artistLine.setVisibility(View.VISIBLE);

                    }

                    if (artistText != null) {

                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);

                    }

                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);

                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {

                    if (albumHeading != null) {

                        albumHeading.setVisibility(View.GONE);

                    }

                    if (albumLine != null) {

                        albumLine.setVisibility(View.GONE);

                    }

                    if (albumText != null) {

                        albumText.setVisibility(View.GONE);

                    }

                }
                else {

                    if (albumHeading != null) {

                        albumHeading.setVisibility(View.VISIBLE);

                    }

                    if (albumLine != null) {

                        albumLine.setVisibility(View.VISIBLE);

                    }

                    if (albumText != null) {

                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);

                    }

                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);

                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {

                    if (yearHeading != null) {

                        yearHeading.setVisibility(View.GONE);

                    }

                    if (yearLine != null) {

                        yearLine.setVisibility(View.GONE);

                    }

                    if (yearText != null) {

                        yearText.setVisibility(View.GONE);

                    }

                }
                else {

                    if (yearHeading != null) {

                        yearHeading.setVisibility(View.VISIBLE);

                    }

                    if (yearLine != null) {

                        yearLine.setVisibility(View.VISIBLE);

                    }

                    if (yearText != null) {

                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);

                    }

                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);

                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {

                    if (shoutcastHeading != null) {

                        shoutcastHeading.setVisibility(View.GONE);

                    }

                    if (shoutcastLine != null) {

                        shoutcastLine.setVisibility(View.GONE);

                    }

                    if (shoutcastText != null) {

                        shoutcastText.setVisibility(View.GONE);

                    }

                }
                else {

                    if (shoutcastHeading != null) {

                        shoutcastHeading.setVisibility(View.VISIBLE);

                    }

                    if (shoutcastLine != null) {

                        shoutcastLine.setVisibility(View.VISIBLE);

                    }

                    if (shoutcastText != null) {

                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);

                    }

                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);

                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {

                    if (descriptionHeading != null) {

                        descriptionHeading.setVisibility(View.GONE);

                    }

                    if (descriptionLine != null) {

                        descriptionLine.setVisibility(View.GONE);

                    }

                    if (descriptionText != null) {

                        descriptionText.setVisibility(View.GONE);

                    }

                }
                else {

                    if (descriptionHeading != null) {

                        descriptionHeading.setVisibility(View.VISIBLE);

                    }

                    if (descriptionLine != null) {

                        descriptionLine.setVisibility(View.VISIBLE);

                    }

                    if (descriptionText != null) {

                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Scrolling is posted so it runs after the dialog's layout, when the
                        // scroll view has content height to scroll within.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null) {

                            scrollView.post(new Runnable() {

                                @Override
                                public final void run() {

                                    scrollView.scrollTo(0, Audio317393.this.trackInfoScrollY);

                                }

                            });

                        }

                    }

                }

            }

        }
        else if (id == 3) {

            // Captured as final so the callbacks below still see the track after pendingTrack is
            // cleared.
            final AudioItem track = this.pendingTrack;

            if (track != null) {

                if (track.type.isLiveStream() == true) {

                    // A stream that failed last time skips the remote request and shows empty info
                    // straight away.
                    if (this.hasNewHtml(track.uri) == true) {

                        this.pendingTrack = track;
                        RemoteInfoCallback metadataCallback = new RemoteInfoCallback() {

                            @Override
                            public final void onFailed(int errorCode) {

                                Audio317393.this.showTrackInfo(track, ShoutcastInfo.empty());
                                // Recording the failed URI makes the next info request for this
                                // stream skip the lookup.
                                Audio317393.this.lastBadHtml = track.uri;

                                return;

                            }

                            @Override
                            public final void onInfoLoaded(ShoutcastInfo info) {

                                Audio317393.this.showTrackInfo(track, info);

                                return;

                            }

                            // An interrupted lookup closes the progress dialog without showing
                            // info.
                            @Override
                            public final void onInterrupted() {

                                Audio317393.this.trackInfoTask = null;
                                Audio317393.this.pendingTrack = null;
                                Audio317393.this.removeDialog(3);

                                return;

                            }

                        };
                        // Kept in trackInfoTask so cancelling dialog 3 or onDestroy can stop it.
                        RemoteMetadataTask metadataLoader = new RemoteMetadataTask(metadataCallback);
                        this.trackInfoTask = metadataLoader;
                        metadataLoader.execute(new String[]{track.uri});

                    }
                    else {

                        this.showTrackInfo(track, ShoutcastInfo.empty());

                    }

                }
                else {

                    this.pendingTrack = track;
                    RemoteInfoCallback infoCallback = new RemoteInfoCallback() {

                        @Override
                        public final void onFailed(int errorCode) {

                            Audio317393.this.showTrackInfo(track, ShoutcastInfo.empty());

                            return;

                        }

                        @Override
                        public final void onInfoLoaded(ShoutcastInfo info) {

                            Audio317393.this.showTrackInfo(track, info);

                            return;

                        }

                        @Override
                        public final void onInterrupted() {

                            Audio317393.this.trackInfoTask = null;
                            Audio317393.this.pendingTrack = null;
                            Audio317393.this.removeDialog(3);

                            return;

                        }

                    };

                    // Asset tracks are read from the app's assets, inside the playlist folder when
                    // the playlist names one.
                    if (track.isAsset() == true) {

                        AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                        this.trackInfoTask = assetTask;

                        try {

                            String fileName = track.uri;
                            // The playlist is still loading when the dialog is restored after a
                            // recreate; the asset is then looked for without a folder.
                            String folder = this.playlist != null ? this.playlist.folder : null;
                            // Example: folder "music" and file "a.mp3" give "music/a.mp3"; an
                            // empty or null folder leaves "a.mp3".
                            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});

                        }
                        catch (IOException e) {

                            // openFd failed, so no task runs; the posted work closes the progress
                            // dialog and shows the info already known from the track.
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingTrack = null;

                            if (this.handler != null) {

                                this.handler.post(new Runnable() {

                                    @Override
                                    public final void run() {

                                        Audio317393.this.removeDialog(3);
                                        Audio317393.this.showTrackInfo(track, ShoutcastInfo.empty());

                                        return;

                                    }

                                });

                            }

                        }

                    }
                    else {

                        // Other tracks have their info fetched from the track URI.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(infoCallback);
                        this.trackInfoTask = remoteTask;
                        remoteTask.execute(new String[]{track.uri});

                    }

                }

            }
            else if (this.handler != null) {

                // With nothing pending, the progress dialog is removed on the handler's next pass.
                this.handler.post(new Runnable() {

                    @Override
                    public final void run() {

                        Audio317393.this.removeDialog(3);

                        return;

                    }

                });

            }

        }

        return;

    }

    /**
     * Each time the menu is shown, checks the submenu item matching the stored shuffle mode and
     * the one matching the stored repeat mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleItem != null) {

            SubMenu shuffleMenu = shuffleItem.getSubMenu();

            if (shuffleMenu != null) {

                MenuItem checkedItem = shuffleMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);

                if (checkedItem != null) {

                    checkedItem.setChecked(true);

                }

            }

        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);

        if (repeatItem != null) {

            SubMenu repeatMenu = repeatItem.getSubMenu();

            if (repeatMenu != null) {

                int checkedId;

                switch (this.getRepeatMode()) {

                    case OFF: {

                        checkedId = R.id.repeat_mode_off;

                        break;

                    }

                    case ONE_TRACK: {

                        checkedId = R.id.repeat_mode_single;

                        break;

                    }

                    case ALL_TRACKS: {

                        checkedId = R.id.repeat_mode_all;

                        break;

                    }

                    default: {

                        checkedId = R.id.repeat_mode_off;

                        break;

                    }

                }

                MenuItem checkedItem = repeatMenu.findItem(checkedId);

                if (checkedItem != null) {

                    checkedItem.setChecked(true);

                }

            }

        }

        return super.onPrepareOptionsMenu(menu);

    }

    /**
     * Finishes a storage permission request: a grant for code 1, 2 or 3 sets sound type 1, 2 or 4
     * for the stored track. Both pending fields are reset afterwards whether or not the grant
     * came.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {

            case 1: {

                // An empty result array counts as a refusal.
                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    this.setSoundFromTrack(this.pendingTrackIndex, 1);

                }

                break;

            }

            case 2: {

                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    this.setSoundFromTrack(this.pendingTrackIndex, 2);

                }

                break;

            }

            case 3: {

                if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

                    this.setSoundFromTrack(this.pendingTrackIndex, 4);

                }

                break;

            }

            default: {

                super.onRequestPermissionsResult(requestCode, permissions, grantResults);

                break;

            }

        }

        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;

        return;

    }

    /**
     * Coming back to the screen refreshes an expandable playlist by the stored manager status:
     * EXPANDED expands again, SAVED reloads the saved file with a one day limit.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (this.playlistExpandable == true) {

            AdHelper.resume();

            PlaylistStatus playlistStatus = Audio317393_PlaylistManager.readStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED) {

                this.expandPlaylist();

            }
            else if (playlistStatus == PlaylistStatus.SAVED) {

                this.loadPlaylist(86400000L);

            }

        }

        return;

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);

        return;

    }

    @Override
    protected void onResume() {

        super.onResume();

        return;

    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();

    }

    /**
     * Saves the track info state and menu flags under the keys onCreate reads back. The dialog's
     * scroll offset is taken from the live view and written only while the dialog is showing.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Only a lookup in progress is saved; its presence makes onCreate treat the info as being
        // restored.
        if (this.pendingTrack != null) {

            outState.putParcelable("GettingTrackInfo", this.pendingTrack);

        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        if (this.showingTrackInfo == true && this.trackInfoView != null) {

            View scrollView = this.trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {

                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);

            }

        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);

        return;

    }

    /**
     * Binds to the player when no bind is pending, using serviceStartRequested to avoid a second
     * bind. Receivers for player, ringtone and playlist broadcasts are registered when not
     * already, and the seek bar is refreshed, which leaves it disabled until the connection
     * arrives.
     */
    @Override
    protected void onStart() {

        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!this.serviceBound && !this.serviceStartRequested) {

            this.serviceStartRequested = true;
            // The START action and PLAYER_TYPE extra travel with the bind intent; playerConnection
            // does the rest once connected.
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps073.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);

        }

        IntentFilter filter;

        if (this.audioServiceReceiver == null) {

            filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps073.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps073.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps073.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps073.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps073.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();

            if (this.audioServiceReceiver != null) {

                this.registerReceiver(this.audioServiceReceiver, filter);

            }

        }

        if (this.ringtoneReceiver == null) {

            filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps073.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps073.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();

            if (this.ringtoneReceiver != null) {

                this.registerReceiver(this.ringtoneReceiver, filter);

            }

        }

        if (this.playlistReceiver == null) {

            filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps073.Audio317393.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps073.Audio317393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps073.Audio317393.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps073.Audio317393.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps073.Audio317393.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();

            if (this.playlistReceiver != null) {

                this.registerReceiver(this.playlistReceiver, filter);

            }

        }

        this.updateSeekBar();

        return;

    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache check, unbinds from the player, unregisters the three receivers
     * and drops the cached title view and seek bar. Refresh progress is collapsed and rebuilt from
     * state on return.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (this.playlistExpandable && Audio317393_PlaylistManager.isSavingOrExpanding(this) != true) {

            this.savePlaylist();

        }

        if (this.cacheCheckTask != null) {

            this.cacheCheckTask.cancel(true);
            this.cacheCheckTask = null;

        }

        // Unbinding resets serviceStartRequested so the next onStart binds again. A bind still
        // waiting for its connection, or one that lost it, is unbound too.
        if (this.serviceBound == true || this.serviceStartRequested == true) {

            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStartRequested = false;

        }

        if (this.audioServiceReceiver != null) {

            this.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;

        }

        if (this.ringtoneReceiver != null) {

            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;

        }

        if (this.playlistReceiver != null) {

            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;

        }

        // Cleared views are looked up again on their next use.
        this.trackTitleView = null;
        this.seekBar = null;

        this.hideRefreshAction();

        return;

    }

    /**
     * A swatch other than the no-swatch value colors the control bar. The text color then becomes
     * the active tint, unless it equals that value, in which case the toolbar theme is asked.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {

        if (backgroundColor != 0xffffffff) {

            this.toolbarColor = backgroundColor;
            LinearLayout controls = (LinearLayout) this.findViewById(R.id.music_controls);

            if (controls != null) {

                controls.setBackgroundColor(this.toolbarColor);

            }

        }

        this.applyThemeColors(textColor);

        return;

    }

    @Override
    protected void onUserLeaveHint() {

        return;

    }

    @Override
    protected void setContentView() {

        this.setContentView(R.layout.audio_main);

        return;

    }

    /**
     * Sets the active tint from the given color, or from the toolbar theme's text color when given
     * the no-swatch value, then derives the inactive tint from it through the theme. Play, pause,
     * previous, next and the time and title texts get the active tint; shuffle and repeat get the
     * inactive one until updateShuffleIcon and updateRepeatIcon recolor them.
     */
    private void applyThemeColors(int toolbarSwatchRgb) {

        if (toolbarSwatchRgb == 0xffffffff) {

            int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

            if (toolbarTheme != 0) {

                this.activeTint = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));

            }

        }
        else {

            this.activeTint = toolbarSwatchRgb;

        }

        // Without a toolbar theme the inactive tint stays equal to the active one.
        this.inactiveTint = this.activeTint;
        int toolbarTheme = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0) {

            this.inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.activeTint);

        }

        ImageView playView = (ImageView) this.findViewById(R.id.play);

        if (playView != null) {

            playView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);

        }

        ImageView pauseView = (ImageView) this.findViewById(R.id.pause);

        if (pauseView != null) {

            pauseView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);

        }

        TextView titleView = (TextView) this.findViewById(R.id.track_title);

        if (titleView != null) {

            titleView.setTextColor(this.activeTint);

        }

        TextView currentTime = (TextView) this.findViewById(R.id.time_current);

        if (currentTime != null) {

            currentTime.setTextColor(this.activeTint);

        }

        ImageView prevView = (ImageView) this.findViewById(R.id.prev);

        if (prevView != null) {

            prevView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);

        }

        ImageView nextView = (ImageView) this.findViewById(R.id.next);

        if (nextView != null) {

            nextView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);

        }

        ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {

            shuffleView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);

        }

        ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);

        if (repeatView != null) {

            repeatView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);

        }

        TextView totalTime = (TextView) this.findViewById(R.id.time_total);

        if (totalTime != null) {

            totalTime.setTextColor(this.activeTint);

        }

        return;

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String name = intent.getAction();

            if (!"com.E.L.I.lab.dev3939.andapps073.SetRingtoneService.RINGTONE_SET".equals(name)) {

                "com.E.L.I.lab.dev3939.andapps073.SetRingtoneService.ERROR".equals(name);

            }

            return;

        }

    }

    /**
     * Takes the playlist manager's replies. A loaded or expanded playlist replaces the activity's,
     * keeps the stored modes, goes to the service when the service had no list or held the old
     * one, and is attached to the list view. Not loaded falls back to expansion, and an expansion
     * error hides the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            boolean attachToService = true;
            String name = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps073.Audio317393.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(name) == true) {

                // Decided before the swap by comparing the service's list with the old one: no
                // service, or a service on another list, means the new list is not pushed onto it.
                // && binds tighter than ||.
                if (Audio317393.this.audioService == null || Audio317393.this.audioService.getPlaylist() != null && !Audio317393.this.audioService.getPlaylist().isSameAs(Audio317393.this.playlist)) {

                    attachToService = false;

                }

                // Modes are read before the swap, so the getters' fallback still sees the old
                // playlist; otherwise the stored preferences win over the modes in the loaded
                // file.
                Playlist.RepeatMode repeatMode = Audio317393.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio317393.this.getShuffleMode();
                Playlist loaded = Audio317393_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {

                    Audio317393.this.playlist = loaded;
                    Audio317393.this.playlist.repeatMode = repeatMode;
                    Audio317393.this.playlist.shuffleMode = shuffleMode;
                    Audio317393.this.attachPlaylistToService(Audio317393.this.playlist);
                    Audio317393.this.setupPlaylistAdapter();
                    Audio317393.this.updateShuffleIcon(Audio317393.this.getShuffleMode());
                    Audio317393.this.updateRepeatIcon(Audio317393.this.getRepeatMode());
                    // The loaded list is saved again at once through the manager.
                    Audio317393.this.savePlaylist();

                    if (attachToService) {

                        Audio317393.this.audioService.setPlaylist(Audio317393.this.playlist);
                        Audio317393.this.audioService.retryCount = 0;

                    }

                    Audio317393.this.updateSeekBar();

                    // A service paused on this list makes the time blink, as in
                    // onServiceConnected.
                    if (Audio317393.this.audioService != null && Audio317393.this.isPlaylistPlaying() == true && Audio317393.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                        if (Audio317393.this.blinkController != null) {

                            Audio317393.this.blinkController.start();

                        }

                    }

                }

            }
            else if ("com.E.L.I.lab.dev3939.andapps073.Audio317393.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(name) == true) {

                // No usable saved playlist: build it again from the resource arrays.
                Audio317393.this.expandPlaylist();

            }
            else if ("com.E.L.I.lab.dev3939.andapps073.Audio317393.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(name) == true) {

                if (Audio317393.this.audioService == null || Audio317393.this.audioService.getPlaylist() != null && !Audio317393.this.audioService.getPlaylist().isSameAs(Audio317393.this.playlist)) {

                    attachToService = false;

                }

                Playlist.RepeatMode repeatMode = Audio317393.this.getRepeatMode();
                Playlist.ShuffleMode shuffleMode = Audio317393.this.getShuffleMode();
                Playlist expanded = Audio317393_PlaylistManager.getCurrentPlaylist();

                if (expanded != null) {

                    Audio317393.this.playlist = expanded;
                    Audio317393.this.playlist.repeatMode = repeatMode;
                    Audio317393.this.playlist.shuffleMode = shuffleMode;
                    Audio317393.this.attachPlaylistToService(Audio317393.this.playlist);
                    Audio317393.this.setupPlaylistAdapter();
                    Audio317393.this.updateShuffleIcon(Audio317393.this.getShuffleMode());
                    Audio317393.this.updateRepeatIcon(Audio317393.this.getRepeatMode());

                    if (attachToService) {

                        Audio317393.this.audioService.setPlaylist(Audio317393.this.playlist);
                        Audio317393.this.audioService.retryCount = 0;

                    }

                }

                // Expansion is over whether or not a playlist came back.
                Audio317393.this.hideRefreshAction();

            }
            else if (!"com.E.L.I.lab.dev3939.andapps073.Audio317393.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(name) && "com.E.L.I.lab.dev3939.andapps073.Audio317393.PlaylistManager.broadcast.ERROR".equals(name)) {

                // The STATUS extra names a PlaylistStatus constant; valueOf throws for any other
                // name. Only ERROR_EXPANDING has a visible effect.
                String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.STATUS");

                if (status != null) {

                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {

                        case ERROR_EXPANDING: {

                            Audio317393.this.hideRefreshAction();

                            break;

                        }

                        default: {

                            break;

                        }

                    }

                }

            }

            return;

        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            return;

        }

    }

    /**
     * Follows the player's broadcasts, but only while the service holds this activity's playlist;
     * broadcasts about another list leave this screen unchanged.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String name = intent.getAction();

            if (Audio317393.this.isPlaylistPlaying() == true) {

                if ("com.E.L.I.lab.dev3939.andapps073.broadcast.STATE_CHANGED".equals(name) == true) {

                    String stateName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.extra.STATE");
                    intent.getIntExtra("com.E.L.I.lab.dev3939.andapps073.extra.PLAYER_TYPE", 0);

                    // The STATE extra has to name a PlaybackState constant; valueOf throws for
                    // null or any other name.
                    switch (AudioService.PlaybackState.valueOf(stateName)) {

                        // Preparing: the title shows what the service is loading, pause is
                        // offered, blinking stops with the time left visible, and the bar and time
                        // return to the start.
                        case Preparing: {

                            if (Audio317393.this.audioService != null) {

                                Audio317393.this.setTrackTitle(Audio317393.this.audioService.getNowPlayingText());

                            }

                            Audio317393.this.updatePlayPauseButtons(true);

                            if (Audio317393.this.blinkController != null && Audio317393.this.currentTimeView != null) {

                                Audio317393.this.blinkController.stop();
                                Audio317393.this.currentTimeView.setVisibility(View.VISIBLE);

                            }

                            if (Audio317393.this.seekBar != null) {

                                Audio317393.this.seekBar.setProgress(0);

                            }

                            Audio317393.this.setCurrentTimeText("0:00");

                            break;

                        }

                        // Stopped: bar and time reset, play is offered, blinking stops, and the
                        // title is blanked unless it already shows the no_track text.
                        case Stopped: {

                            if (Audio317393.this.seekBar == null) {

                                Audio317393.this.seekBar = (SeekBar) Audio317393.this.findViewById(R.id.seekbar);

                            }

                            if (Audio317393.this.seekBar != null) {

                                Audio317393.this.seekBar.setProgress(0);

                            }

                            Audio317393.this.setCurrentTimeText("0:00");
                            Audio317393.this.updatePlayPauseButtons(false);

                            if (Audio317393.this.blinkController != null && Audio317393.this.currentTimeView != null) {

                                Audio317393.this.blinkController.stop();
                                Audio317393.this.currentTimeView.setVisibility(View.VISIBLE);

                            }

                            if (Audio317393.this.statusText != null && !Audio317393.this.statusText.equals(Audio317393.this.getString(R.string.no_track))) {

                                Audio317393.this.setTrackTitle("");

                            }

                            break;

                        }

                        // Playing: a full seek bar refresh sets range, times and the once-a-second
                        // updater.
                        case Playing: {

                            Audio317393.this.updateSeekBar();
                            Audio317393.this.updatePlayPauseButtons(true);

                            if (Audio317393.this.blinkController != null && Audio317393.this.currentTimeView != null) {

                                Audio317393.this.blinkController.stop();
                                Audio317393.this.currentTimeView.setVisibility(View.VISIBLE);

                            }

                            break;

                        }

                        // Paused: play is offered and the current time blinks.
                        case Paused: {

                            Audio317393.this.updatePlayPauseButtons(false);

                            if (Audio317393.this.blinkController != null) {

                                Audio317393.this.blinkController.start();

                            }

                            break;

                        }

                        default: {

                            break;

                        }

                    }

                    // Rows redraw after each state change so the list reflects the new state.
                    RecyclerView.Adapter adapter = Audio317393.this.recyclerView.getAdapter();

                    if (adapter != null) {

                        adapter.notifyDataSetChanged();

                    }

                }
                else if ("com.E.L.I.lab.dev3939.andapps073.broadcast.POSITION_CHANGED".equals(name) == true) {

                    // Position updates move the bar and the time only while a seek bar is cached.
                    if (Audio317393.this.seekBar != null) {

                        int position = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps073.extra.SEEK_POSITION", 0);
                        Audio317393.this.seekBar.setProgress(position);
                        Audio317393.this.setCurrentTimeText(TimeFormatter.format(position));

                    }

                }
                else if ("com.E.L.I.lab.dev3939.andapps073.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(name) == true) {

                    // Empty now playing text shows no_track. Non-empty text is blanked while the
                    // service is stopped and the title is not already no_track, matching the
                    // Stopped case.
                    String nowPlaying = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.extra.NOW_PLAYING_TEXT");

                    if (nowPlaying != null && nowPlaying.length() != 0) {

                        if (Audio317393.this.audioService != null && Audio317393.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && Audio317393.this.statusText != null && !Audio317393.this.statusText.equals(Audio317393.this.getString(R.string.no_track))) {

                            nowPlaying = "";

                        }

                    }
                    else {

                        nowPlaying = Audio317393.this.getString(R.string.no_track);

                    }

                    Audio317393.this.setTrackTitle(nowPlaying);

                }
                else if (!"com.E.L.I.lab.dev3939.andapps073.broadcast.TRACK_CHANGED".equals(name) && "com.E.L.I.lab.dev3939.andapps073.broadcast.ERROR".equals(name)) {

                    // Errors replace the title with the service's message.
                    String errorMessage = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.extra.ERROR_MESSAGE");

                    if (errorMessage != null) {

                        Audio317393.this.setTrackTitle(errorMessage);

                    }

                }

            }

            return;

        }

    }

    // Brings the cache states of the playlist's tracks in line with the files on disk and the player.
    final class CacheCheckTask extends AsyncTask {

        /**
         * Has to be set before the task runs; the background thread reads the activity's playlist
         * and services through it.
         */
        Audio317393 activity;

        @Override
        protected final Object doInBackground(Object[] params) {

            boolean changed;

            // Without a playlist or cache service there is nothing to check and false is returned.
            if (this.activity.playlist != null && this.activity.cacheService != null) {

                boolean keepCached = CachePolicy.isCacheEnabled();
                boolean autoDownload = CachePolicy.isAutoDownloadEnabled();

                if (this.activity.audioService != null) {

                    // When the service holds another list the empty item is used, so no row counts
                    // as current.
                    boolean playlistActive = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = playlistActive ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    changed = false;

                    // Cancellation is checked before each track, so onStop's cancel ends the loop
                    // early.
                    for (int index = 0; index < count && !this.isCancelled(); index++) {

                        AudioItem track = this.activity.playlist.getItem(index);

                        if (track != null) {

                            String uri = track.uri;
                            boolean isCurrentTrack = track.matches(currentItem);

                            if (this.activity.cacheService.contains(uri)) {

                                CacheItem cacheItem = this.activity.cacheService.getItem(uri);

                                // A cached flag is cleared when caching is off or the file has
                                // gone. Example: keepCached true with the file present keeps it;
                                // keepCached false clears it even with the file present.
                                if (cacheItem.cached && !(keepCached && this.activity.cacheFileExists(uri))) {

                                    this.activity.cacheService.setComplete(uri, false);
                                    changed = true;

                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // With auto download on, queued downloadable non-live tracks are
                                // started; otherwise a row left in PLAYING or STREAMING that is no
                                // longer the current track is set to STOPPED.
                                if (autoDownload && state == CacheItem.CacheState.QUEUED) {

                                    if (track.isDownloadable() && !track.type.isLiveStream()) {

                                        this.activity.cacheService.download(track.uri, false, false);

                                    }

                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistActive || !isCurrentTrack)) {

                                    this.activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;

                                }

                            }

                            // The current track's state mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it
                            // unchanged here.
                            if (playlistActive && isCurrentTrack) {

                                if (this.activity.audioService.isPlaying()) {

                                    if (this.activity.audioService.isStreaming()) {

                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        changed = true;

                                    }
                                    else {

                                        this.activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        changed = true;

                                    }

                                }
                                else if (this.activity.audioService.isPaused()) {

                                    this.activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;

                                }

                            }

                        }

                    }

                }
                else {

                    // Without a player only the cached flags are checked.
                    int count = this.activity.playlist.size();
                    changed = false;

                    for (int index = 0; index < count && !this.isCancelled(); index++) {

                        AudioItem track = this.activity.playlist.getItem(index);

                        if (track != null) {

                            String uri = track.uri;

                            if (this.activity.cacheService.contains(uri) && this.activity.cacheService.getItem(uri).cached && !(keepCached && this.activity.cacheFileExists(uri))) {

                                this.activity.cacheService.setComplete(uri, false);
                                changed = true;

                            }

                        }

                    }

                }

            }
            else {

                if (this.activity.playlist != null) {

                    AudioCacheService service = this.activity.cacheService;

                }

                changed = false;

            }

            // The result tells onPostExecute whether any entry changed.
            return new Boolean(changed);

        }

        @Override
        protected final void onCancelled() {

            return;

        }

        /**
         * Runs on the main thread; the list redraws only when something changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {

            Boolean changed = (Boolean) result;

            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {

                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();

                if (adapter != null) {

                    adapter.notifyDataSetChanged();

                }

            }

            return;

        }

    }

}
