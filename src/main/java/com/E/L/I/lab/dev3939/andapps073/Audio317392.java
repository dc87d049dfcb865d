/*
 * Shows one fixed playlist of audio tracks in a list with music controls, and plays them through a
 * bound AudioService that holds the play queue. onCreate either builds the playlist straight from
 * resource arrays or asks the playlist manager service to load or expand it.
 * PlaylistManagerReceiver then takes the manager's result into the playlist field and pushes it to
 * the service. onStart binds the service and registers three receivers, so service broadcasts
 * drive the title, seek bar, play and pause buttons and the blinking time, and onStop saves,
 * unbinds and unregisters in turn. Clicks and context-menu choices become intents or direct calls
 * on the audio and cache services, while the shuffle and repeat modes live in shared preferences
 * and are copied into both queues.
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
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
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
import android.support.v4.view.MenuItemCompat;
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
 * Implements the adapter's row-click and row-context-menu callbacks and the click listener for the
 * control buttons. The inner receivers, connections and task are non-static, so they read and
 * write this activity's fields, such as playlist, audioService and the control views, directly.
 */
public class Audio317392 extends AndromoActivity implements AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener, View.OnClickListener
{
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Turns the audio service's broadcasts into UI updates. It is registered in onStart and
     * unregistered in onStop, so it only runs while the activity is started, and each action below
     * is handled only when the service holds this activity's tracks.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // isPlayingPlaylistTrack is true only when the service queue has the same tracks as
            // this playlist, so broadcasts about a queue started from elsewhere leave this screen
            // alone.
            if (isPlayingPlaylistTrack())
            {
                if ("com.E.L.I.lab.dev3939.andapps073.broadcast.STATE_CHANGED".equals(action))
                {
                    // PlaybackState.valueOf throws on a missing or unknown state name, so the
                    // sender must put a constant's exact name in this extra.
                    String stateName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.extra.STATE");
                    int playerType = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps073.extra.PLAYER_TYPE", 0);

                    switch (AudioService.PlaybackState.valueOf(stateName))
                    {
                        // Preparing means a new track is loading: the title is taken from the
                        // service, the pause button is shown, blinking stops with the time left
                        // visible, and the progress and time restart at zero.
                        case Preparing:
                            if (audioService != null)
                            {
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            updatePlayControls(true);

                            // Blinking toggles the time view between visible and invisible, so
                            // after stopping it the view is forced visible; without this it could
                            // stay hidden on the invisible half of a blink.
                            if ((currentTimeView != null) && (blinker != null))
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");

                            break;

                        // onStop sets seekBar to null, so on a stop the view is looked up again
                        // before its progress is reset.
                        case Stopped:
                            if (seekBar == null)
                            {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }

                            if (seekBar != null)
                            {
                                seekBar.setProgress(0);
                            }

                            setCurrentTime("0:00");
                            updatePlayControls(false);

                            if ((currentTimeView != null) && (blinker != null))
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            // A title other than the no-track text is cleared on stop, while the
                            // no-track text itself stays. Example: statusText "Song A" becomes "";
                            // a statusText equal to the no_track string is kept.
                            if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                            {
                                setTrackTitle("");
                            }

                            break;

                        // updateSeekBar sets the maximum and position from the service and starts
                        // the one-second progressUpdater; then the pause button replaces the play
                        // button.
                        case Playing:
                            updateSeekBar();
                            updatePlayControls(true);

                            if ((currentTimeView != null) && (blinker != null))
                            {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }

                            break;

                        // On pause the play button returns and the current time starts blinking
                        // until a later Preparing, Stopped or Playing broadcast stops it.
                        case Paused:
                            updatePlayControls(false);

                            if (blinker != null)
                            {
                                blinker.start();
                            }

                            break;

                        default:
                            break;
                    }

                    // After every handled state change all rows are rebound, so each row is drawn
                    // again against the new service state.
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else if ("com.E.L.I.lab.dev3939.andapps073.broadcast.POSITION_CHANGED".equals(action))
                {
                    // The seek position extra is used both as the seek bar progress and, through
                    // TimeFormatter, as the current-time label; a missing extra counts as 0.
                    if (seekBar != null)
                    {
                        int seekPosition = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps073.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    }
                }
                else if ("com.E.L.I.lab.dev3939.andapps073.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                {
                    // An absent or empty now-playing text shows the no-track string instead.
                    String nowPlayingText = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.extra.NOW_PLAYING_TEXT");
                    if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                    {
                        nowPlayingText = getString(R.string.no_track);
                    }
                    else
                    {
                        // If service status is stopped, we need to ignore the incoming text
                        boolean ignoreText = false;

                        if (audioService != null)
                        {
                            AudioService.PlaybackState state = audioService.getPlaybackState();

                            if (state == AudioService.PlaybackState.Stopped)
                            {
                                // The incoming text is dropped only when the service is stopped
                                // and the current title is something other than the no-track text.
                                // Example: stopped service, title "Song A", incoming "Song B"
                                // gives an empty title.
                                if ((statusText != null) && (!statusText.equals(getString(R.string.no_track))))
                                {
                                    ignoreText = true;
                                }
                            }
                        }

                        if (ignoreText)
                        {
                            nowPlayingText = "";
                        }
                    }

                    setTrackTitle(nowPlayingText);
                }
                else if ("com.E.L.I.lab.dev3939.andapps073.broadcast.TRACK_CHANGED".equals(action))
                {
                }
                else if ("com.E.L.I.lab.dev3939.andapps073.broadcast.ERROR".equals(action))
                {
                    // The service's error message replaces the track title; a broadcast without a
                    // message changes nothing.
                    String error = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.extra.ERROR_MESSAGE");
                    if (error != null)
                    {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.E.L.I.lab.dev3939.andapps073.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.E.L.I.lab.dev3939.andapps073.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED take over the manager's current
     * playlist, NOT_LOADED falls back to expanding from the resource arrays, and an expansion
     * ERROR hides the refresh spinner; registration follows the same onStart and onStop pairing as
     * the other receivers.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps073.Audio317392.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // retainCurrentTrack is decided against the old playlist field, before that field
                // is replaced below. It starts true, so a service whose queue is still null also
                // gets the new playlist pushed to it.
                boolean retainCurrentTrack = true;

                // If the set of tracks to play in the service queue is not
                // the exact set of tracks in the activity's play queue, then
                // the service queue will be reset after the activity
                // restores the list of tracks.

                if (audioService == null)
                {
                    // Without a bound service there is nothing to push the playlist to, and this
                    // keeps audioService.setPlaylist further down from running on null.
                    retainCurrentTrack = false;
                }
                else if ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))
                {
                    retainCurrentTrack = false;
                }

                // The modes saved in preferences win over whatever the loaded file carried, so a
                // mode change made while loading is kept.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                // The manager publishes its result through this static current playlist; when it
                // is null the activity keeps its old playlist and nothing below runs.
                Playlist requestedPlaylist = Audio317392_PlaylistManager.getCurrentPlaylist();
                if (requestedPlaylist != null)
                {
                    playlist = requestedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // restoreServiceQueue runs before the list is refreshed, so the current index
                    // copied from the service is already in place when the adapter draws the rows.
                    restoreServiceQueue(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    // Re-save the playlist - setting the current-track index may have changed it.
                    savePlaylist();

                    if (retainCurrentTrack)
                    {
                        // retryCount is reset each time a playlist is handed to the service, as in
                        // the other places that call setPlaylist.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // The seek bar is read again now that the playlist, and so the result of
                    // isPlayingPlaylistTrack, may have changed.
                    updateSeekBar();

                    if ((audioService != null) && (isPlayingPlaylistTrack()))
                    {
                        // A track that was already paused before this load sends no new Paused
                        // broadcast, so the blink is started here as the receiver would have done.
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinker != null)
                            {
                                blinker.start();
                            }
                        }
                    }
                }
            }
            else if ("com.E.L.I.lab.dev3939.andapps073.Audio317392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // With no usable saved file, the playlist is rebuilt from the resource arrays; the
                // manager later answers with PLAYLIST_EXPANDED or ERROR.
                expandPlaylist();
            }
            else if ("com.E.L.I.lab.dev3939.andapps073.Audio317392.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // The same takeover as for LOADED, but without the extra save here, since
                // expandPlaylist already asks the manager to save after expanding.
                boolean retainCurrentTrack = true;

                // If the set of tracks to play in the service queue is not
                // the exact set of tracks in the activity's play queue, then
                // the service queue will be reset after the activity
                // restores the list of tracks.

                if (audioService == null)
                {
                    retainCurrentTrack = false;
                }
                else if ((audioService.getPlaylist() != null) && (!audioService.getPlaylist().isSameAs(playlist)))
                {
                    retainCurrentTrack = false;
                }

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();

                Playlist requestedPlaylist = Audio317392_PlaylistManager.getCurrentPlaylist();
                if (requestedPlaylist != null)
                {
                    playlist = requestedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    restoreServiceQueue(playlist);

                    refreshTrackList();
                    updateShuffleIcon(getSavedShuffleMode());
                    updateRepeatIcon(getSavedRepeatMode());

                    if (retainCurrentTrack)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner started by expandPlaylist is hidden whether or not a playlist came
                // back.
                hideRefreshAction();
            }
            else if ("com.E.L.I.lab.dev3939.andapps073.Audio317392.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.E.L.I.lab.dev3939.andapps073.Audio317392.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // A missing status extra skips the handling; a present one must be an exact
                // PlaylistStatus name, since valueOf throws on any other.
                String statusName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.STATUS");

                if (statusName != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status)
                    {
                        // Only a failed expansion affects this screen, by hiding its refresh
                        // spinner; other error statuses are ignored.
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Reconciles the cache service's per-track entries with the playlist and the player in the
     * background, then rebinds the list if anything changed. It reads every activity field through
     * its activity reference, which must point at a live activity before execute; onStop cancels
     * the task, and the loops check isCancelled between tracks.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Dereferenced first thing in doInBackground, so it must be non-null before the task runs.
         */
        Audio317392 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean updatesNeeded = false;

            // With no playlist or no cache service nothing is checked and the result is false, so
            // onPostExecute does not rebind the list.
            if ((activity.playlist == null) || (activity.cacheService == null))
            {
                if (activity.playlist != null)
                {
                    AudioCacheService cacheService = activity.cacheService;
                }
            }
            else
            {
                // The result of isCacheEnabled is used as the condition for checking files. When
                // it is false, every cached entry fails the check below and is marked uncached.
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                // When auto-download is on, entries still in the QUEUED state are started below.
                boolean queueTracks = CachePolicy.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // The current track only counts when the service plays this same playlist;
                    // otherwise the empty item is compared, so the loop treats no row as the
                    // current track.
                    boolean playlistInService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentTrack = playlistInService ?
                                             activity.audioService.getCurrentItem() :
                                             AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    // Cancellation is checked before each track, so onStop's cancel ends the loop
                    // between tracks rather than after the whole list.
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if(item != null)
                        {
                            boolean exists = false;
                            String uri = item.uri;
                            boolean isCurrentTrack = item.matches(currentTrack);

                            // Tracks the cache service has no entry for skip the cache checks, but
                            // can still get a player state below if they are the service's current
                            // track.
                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.cached)
                                {
                                    // do/while(false) is a block that break can leave early:
                                    // exists becomes true only if caching is enabled, the service
                                    // is still there, the URI is non-empty and the cached file
                                    // exists on disk.
                                    exists = false;

                                    do
                                    {
                                        if (!cacheEnabled)
                                        {
                                            break;
                                        }

                                        if (activity.cacheService == null)
                                        {
                                            break;
                                        }

                                        if ((uri == null) || (uri.length() <= 0))
                                        {
                                            break;
                                        }

                                        File cacheFile = new File(activity.cacheService.getPath(uri));
                                        if (!cacheFile.exists())
                                        {
                                            break;
                                        }

                                        exists = true;
                                    } while(false);

                                    // An entry marked cached whose file fails any check is marked
                                    // incomplete, so the list stops showing it as downloaded.
                                    // Example: the file was deleted outside the app, exists stays
                                    // false and setComplete(uri, false) runs.
                                    if (!exists)
                                    {
                                        activity.cacheService.setComplete(uri, false);
                                        updatesNeeded = true;
                                    }
                                }

                                // The state comes from the entry fetched before setComplete, so
                                // the checks below see the state this track had at the start of
                                // its turn.
                                CacheItem.CacheState state = cacheItem.state;

                                if ((queueTracks) && (state == CacheItem.CacheState.QUEUED))
                                {
                                    // Only downloadable items that are not live streams are
                                    // fetched; download(uri, false, false) is the same call the
                                    // plain Download menu entry uses.
                                    if (item.isDownloadable() && (!item.type.isLiveStream()))
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING))
                                {
                                    if ((!playlistInService) ||
                                        (!isCurrentTrack))
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        updatesNeeded = true;
                                    }
                                }
                            }

                            // The current track's entry follows the service: playing a stream
                            // gives STREAMING, playing otherwise gives PLAYING, paused gives
                            // PAUSED, and a stopped service leaves the entry as it is.
                            if ((playlistInService) && (isCurrentTrack))
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                        updatesNeeded = true;
                                    }
                                    else
                                    {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                        updatesNeeded = true;
                                    }
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                    updatesNeeded = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound service no player state is known, so only the cached-file
                    // check runs and entry states are left unchanged.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && (!isCancelled()); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.cacheService.contains(uri))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);

                                if (cacheItem.cached)
                                {
                                    boolean exists = false;
                                    do
                                    {
                                        if (!cacheEnabled)
                                        {
                                            break;
                                        }

                                        if (activity.cacheService == null)
                                        {
                                            break;
                                        }

                                        if ((uri == null) || (uri.length() <= 0))
                                        {
                                            break;
                                        }

                                        File cacheFile = new File(activity.cacheService.getPath(uri));
                                        if (!cacheFile.exists())
                                        {
                                            break;
                                        }

                                        exists = true;
                                    } while(false);

                                    if (!exists)
                                    {
                                        activity.cacheService.setComplete(uri, false);
                                        updatesNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The result is boxed because the raw AsyncTask hands an Object to onPostExecute.
            return new Boolean(updatesNeeded);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean updatesNeeded = (Boolean) result;

            // The list is rebound only when the task was not cancelled, at least one entry
            // changed, and the list view exists.
            if ((!isCancelled()) && (updatesNeeded) && (activity.trackList != null))
            {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        CacheSyncTask()
        {}
    }

    private static boolean enabled = true;
    /**
     * One helper shared by all instances; isParentReachable asks it whether the material theme is
     * in use.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

    /**
     * A value of -1 means the app name resource has not been looked up yet. onCreate replaces it
     * with AppInfo's name resource.
     */
    int appNameRes = -1;
    /**
     * Last text given to setTrackTitle. It is saved and restored with the instance state, and the
     * service receiver compares it with the no-track string to decide whether to clear or ignore
     * titles.
     */
    private String statusText;

    /**
     * Sound type awaiting a permission (1 ringtone, 2 notification, 3 alarm, as mapped in
     * setSoundWithPermission) and the track it is for; -1 means nothing is pending. Both are set
     * before asking and reset to -1 once the request is answered or refused.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Replaced from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    // Audio service
    private AudioServiceReceiver serviceReceiver;
    /**
     * Set when playerConnection connects and set to null only in onDestroy, so it keeps its
     * reference after a disconnect or unbind.
     */
    private AudioService audioService;
    private boolean cacheBound;
    /**
     * Set by cacheConnection; while it is null, the download and delete menu actions send intents
     * to AudioCacheService instead of calling it.
     */
    private AudioCacheService cacheService;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Track info dialog
    private boolean needRefresh;
    /**
     * Content view of the track info dialog (id 2), inflated in onCreateDialog; onPrepareDialog
     * fills it and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's text, saved and restored so a recreated dialog reopens
     * at the same place; new info starts at 0.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) shows. It is saved as a
     * parcelable, so after a recreate onCreate sees it and onPrepareDialog starts the lookup
     * again.
     */
    AudioItem pendingInfoItem;
    /**
     * The running lookup task; cancelling the progress dialog and onDestroy both cancel it with
     * interruption.
     */
    InfoLoadTask infoTask;
    /**
     * URI of the last live stream whose lookup failed, compared by isHtmlChanged. volatile makes a
     * write from a task callback visible to the main thread.
     */
    volatile String lastHtml;
    /**
     * True when the track arrays need expanding by the playlist manager; it decides whether the
     * playlist is loaded, saved on stop and expanded again on restart.
     */
    private boolean playlistExpandable;

    // Playlist UI
    private boolean firstStart;
    /**
     * Set when the framework asks for a retained instance and cleared in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager layoutManager;

    // Refresh action item
    private MenuItem refreshItem;
    /**
     * Set when a spinner was requested before refreshItem existed; onCreateOptionsMenu shows it
     * once the item is there. It is also saved with the instance state.
     */
    private boolean refreshPending;

    /**
     * True while the info dialog is shown; its OK button and cancel reset it, and it is saved so
     * the dialog is filled again after a recreate.
     */
    boolean showingTrackInfo;

    // Playlist (play queue)
    private Playlist playlist;
    private CacheServiceLoader playlistLoader;

    // Music controls
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Tint for the active controls and the active mode icons; applyThemeColors replaces it from
     * the theme or from the toolbar swatch.
     */
    private int accentColor = -536870913;
    /**
     * Tint for inactive mode icons, derived from the toolbar colour and accentColor in
     * applyThemeColors.
     */
    private int inactiveColor = -536870913;
    private int toolbarColor;

    /**
     * serviceBound follows playerConnection; serviceBinding is set whenever bindService is called
     * and cleared only in onStop, which unbinds if either flag is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * These flags gate the sound and share entries of the track context menu and their handlers;
     * shareAsAction decides whether the options-menu share item is shown as an action.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean shareAsAction = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;

    /**
     * Which visibility the next blink applies; flipped after every run.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity, so posted runnables run on the main thread; showTrackInfo and the
     * info lookup use it to reach the UI.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Binding to the audio service. On connect it stores the service, refreshes the seek bar and
     * blink, and reconciles the two play queues: an empty service queue is given this playlist,
     * and a service queue with the same tracks replaces this playlist so both share one object.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service)
            {
                // The binder carries a reference to the service; get() returns the service object,
                // which is cast to AudioService.
                audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
                serviceBound = true;

                updateSeekBar();

                // A service already paused when the activity connects sends no fresh Paused
                // broadcast, so the blink starts here.
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinker != null)
                    {
                        blinker.start();
                    }
                }

                if ((playlist != null) && (audioService != null))
                {
                    Playlist serviceQueue = audioService.getPlaylist();

                    // A service queue that is null or has no tracks takes this playlist as its
                    // queue, with retries reset and auto-resume turned off.
                    if ((serviceQueue == null) || (serviceQueue.size() == 0))
                    {
                        // The service has no play queue, so give it the activity's one.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;

                        audioService.setAutoResume(false);
                    }
                    else if (playlist.isSameAs(serviceQueue))
                    {
                        // Replace the activity's play queue with the service's playlist.
                        playlist = serviceQueue;
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);

                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null)
                        {
                            ((AudioListAdapter)adapter).setPlaylist(serviceQueue);
                        }
                    }

                    // Auto-play on first start happens here only if the service connected after
                    // the playlist was already built. refreshTrackList covers the opposite order,
                    // and its rule holds here too: a stopped service, or one paused on other tracks.
                    if (firstStart)
                    {
                        if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())))
                        {
                            playTrack(0);
                        }
                        // Cleared even when no track starts, so the auto-play check runs once per
                        // fresh start.
                        firstStart = false;
                    }
                }

                updateShuffleIcon(getSavedShuffleMode());
                updateRepeatIcon(getSavedRepeatMode());
            }

            @Override
            public final void onServiceDisconnected(ComponentName className)
            {
                // Only the flag changes; audioService keeps its reference until onDestroy.
                serviceBound = false;
            }
        };

    /**
     * Binding to the cache service. On connect it stores the service and queues a load of this
     * screen's cache file; on disconnect the flag and playlistLoader are cleared.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(ComponentName className, IBinder service)
            {
                cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
                cacheBound = true;
                // queueLoad is given the name of the file that holds this screen's cache entries.
                cacheService.queueLoad("Audio317392_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(ComponentName className)
            {
                cacheBound = false;
                playlistLoader = null;
            }
        };

    /**
     * Each run flips currentTimeView between visible and invisible, while BlinkController decides
     * when runs happen and its start and stop turn blinking on and off. Example: with blinkVisible
     * false the first run hides the time and sets blinkVisible to true, so the next run shows it
     * again.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and current time from the service and reposts itself after 1000 ms
     * while the service is playing; it stops once playback stops or the service or seek bar is
     * gone.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getCurrentPosition();

                    // A position of -1 means the service has none, so the label shows 0:00 instead
                    // of a formatted time.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track: the title, then album, artist and year in parentheses
     * when present, then the URI when the item allows sharing it, all wrapped in the listening_to
     * string. Example: title "Song", artist "Ann", year "1999", no album and shareable URI u give
     * "Song (Ann, 1999) u" before wrapping. Without a title only the URI, or an empty string, is
     * wrapped.
     */
    private String describeTrack(AudioItem track)
    {
        String trackData = "";

        if (track != null)
        {
            trackData = track.title;

            if ((trackData != null) && (trackData.length() > 0))
            {
                String album = track.album;
                String artist = track.artist;
                String year = track.year;

                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));

                // The parenthesis is added only when at least one of album, artist or year is
                // present; inside it the present fields are joined by commas in album, artist,
                // year order.
                if ((hasAlbum) ||
                    (hasArtist) ||
                    (hasYear))
                {
                    trackData += " (";

                    if (hasAlbum)
                    {
                        trackData += album;

                        if (hasArtist)
                        {
                            trackData += ", " + artist;
                        }

                        if (hasYear)
                        {
                            trackData += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        trackData += artist;

                        if (hasYear)
                        {
                            trackData += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        trackData += year;
                    }

                    trackData += ")";
                }

                // The URI is appended after a space, and only in the titled branch; an untitled
                // track uses the URI on its own below.
                if (track.hasShareableUri())
                {
                    if (trackData.length() > 0)
                    {
                        trackData += " ";
                    }

                    trackData += track.uri;
                }
            }
            else
            {
                trackData = track.uri;

                if ((trackData != null) && (trackData.length() > 0))
                {
                    trackData = track.uri;
                }
                else
                {
                    trackData = "";
                }
            }
        }

        // A null track still reaches this step, so the result is listening_to formatted with an
        // empty string.
        trackData = getString(R.string.listening_to, trackData);

        return trackData;
    }

    /**
     * Runs a set-as-sound request once external storage can be written. The type doubles as the
     * permission request code, so onRequestPermissionsResult can map 1, 2 and 3 back to ringtone,
     * notification and alarm, while the track index waits in pendingTrackIndex.
     */
    private void setSoundWithPermission(int type, int trackIndex)
    {
        // Stored first, so the rationale dialog and onRequestPermissionsResult can read them after
        // this method has returned.
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        int permission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform says a rationale should be shown, the request waits for the user's
            // OK in showPermissionDialog; otherwise the system prompt appears at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                            {
                                @Override
                                public final void onClick(DialogInterface dialog, int which)
                                {
                                    switch (which)
                                    {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            // The stored type is the request code, matching the
                                            // direct request below.
                                            ActivityCompat.requestPermissions(
                                                    Audio317392.this,
                                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    pendingRequestType);
                                            break;

                                        // Cancel or any other button drops the pending request, so
                                        // a later permission result finds nothing to act on.
                                        case DialogInterface.BUTTON_NEGATIVE:
                                        default:
                                            pendingRequestType = -1;
                                            pendingTrackIndex = -1;
                                            break;
                                    }
                                }
                            },
                        new DialogInterface.OnCancelListener() {
                                @Override
                                public final void onCancel(DialogInterface dialog)
                                {
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                }
                            });
            }
            else
            {
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else
        {
            // Permission already granted: the sound is set at once and the pending values are
            // cleared, since no result callback will follow.
            switch (type)
            {
                case 1:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends the playlist manager a LOAD request for this screen's playlist file together with
     * maxAge in milliseconds; the answer reaches PlaylistManagerReceiver, which expands from the
     * resource arrays on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps073.Audio317392.PlaylistManager.action.LOAD", null, this, Audio317392_PlaylistManager.class);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.FILENAME", "Audio317392_playlist.json");
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(serviceIntent);
    }

    /**
     * Called when an info lookup finishes. The task references are cleared at once, and the dialog
     * work is posted to the main-thread handler, where the progress dialog (3) is removed, the
     * info fields are filled and the info dialog (2) is shown.
     */
    void showTrackInfo(final AudioItem track, final ShoutcastInfo info)
    {
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
                {
                    @Override
                    public final void run()
                    {
                        removeDialog(3);

                        String newLine = System.getProperty("line.separator");

                        // Without stream info only the track title is used and the stream section
                        // stays empty, so onPrepareDialog hides it.
                        if ((info == null) || (info == ShoutcastInfo.empty()))
                        {
                            trackInfoTitle = track.title;
                            trackInfoShoutcast = "";
                        }
                        else
                        {
                            // A song title from the stream is added after a blank line. Example:
                            // track "Radio One" and song "Tune" give "Radio One", an empty line,
                            // then "Tune".
                            if (info.getSongTitle().length() > 0)
                            {
                                trackInfoTitle = track.title + newLine + newLine + info.getSongTitle();
                            }
                            else
                            {
                                trackInfoTitle = track.title;
                            }

                            // The status line comes first, online for a non-zero status and
                            // offline for zero; the listener, peak, maximum and bitrate lines
                            // follow, each on its own line.
                            trackInfoShoutcast = info.status != 0 ?
                                                 getString(R.string.metadata_status_online) :
                                                 getString(R.string.metadata_status_offline);

                            trackInfoShoutcast += newLine +
                                                  getString(
                                                      R.string.metadata_current_listeners,
                                                      info.currentListeners,
                                                      info.uniqueListeners) +
                                                  newLine +
                                                  getString(
                                                      R.string.metadata_peak_listeners,
                                                      info.peakListeners) +
                                                  newLine +
                                                  getString(
                                                      R.string.metadata_max_listeners,
                                                      info.maxListeners) +
                                                  newLine +
                                                  getString(
                                                      R.string.metadata_bitrate,
                                                      info.bitrate);
                        }

                        // Artist, album and year are cleared so those sections are hidden; the
                        // description comes from the track and the scroll starts at the top.
                        trackInfoArtist = "";
                        trackInfoAlbum = "";
                        trackInfoYear = "";
                        trackInfoDescription = track.description;
                        trackInfoScrollY = 0;

                        // Set before showDialog, because onPrepareDialog only fills the view while
                        // showingTrackInfo is true.
                        showingTrackInfo = true;

                        showDialog(2);

                        isHtmlChanged(track.uri);
                    }
                });
        }
    }

    /**
     * Applies a shuffle mode to both queues, redraws the icon, saves the mode under PLAYLIST_MODE
     * and optionally shows a toast. Shuffling the service queue is skipped when it already has the
     * activity queue's order, which holds when both fields point at the object just shuffled, so
     * it is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = mode;

            // Switching to SEQUENTIAL leaves the current order in place; only SHUFFLE reorders.
            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            // Store new shuffle mode to service queue too, so the activity
            // doesn't have to be running when the track completes for
            // the setting to take effect.

            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = mode;

            if (mode == Playlist.ShuffleMode.SHUFFLE)
            {
                if ((playlist == null) || (!servicePlaylist.hasSameOrder(playlist)))
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Shuffle and repeat modes live in a named preferences file that every instance reads,
        // unlike the per-activity file used for the list position.
        SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps073.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so getSavedShuffleMode sees the new value right
                // away.
                editor.commit();
            }
        }

        // Menu-driven changes pass null here and show no toast; button-driven ones pass a message.
        if ((toastMessage != null) &&
            (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * Draws the shuffle indicator: SEQUENTIAL and unknown modes show the shuffle icon in the
     * inactive tint, while SHUFFLE only changes the tint to the accent colour and keeps the
     * current drawable.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode)
    {
        ImageButton modeIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (modeIcon != null)
        {
            switch (mode)
            {
                case SEQUENTIAL:
                    modeIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    modeIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case SHUFFLE:
                    modeIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    modeIcon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    modeIcon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Draws the repeat indicator: OFF shows the repeat icon in the inactive tint, ONE_TRACK the
     * repeat-one icon in the accent tint, ALL_TRACKS the repeat icon in the accent tint, and
     * unknown modes look like OFF.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode)
    {
        ImageView modeIndicator = (ImageView)findViewById(R.id.indicator_repeat);

        if (modeIndicator != null)
        {
            switch (mode)
            {
                case OFF:
                    modeIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    modeIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ONE_TRACK:
                    modeIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    modeIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                case ALL_TRACKS:
                    modeIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    // Two colour filters are set in turn; the accent filter, set last, is the one
                    // that stays.
                    modeIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    modeIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;

                default:
                    modeIndicator.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    modeIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The repeat mode goes to the service, to this playlist and to the REPEAT_MODE preference, so
     * it holds even when the service later gets a different Playlist object.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        // Store new repeat mode to the service and to the play queue.

        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps073.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((toastMessage != null) &&
            (toastMessage.length() > 0))
        {
            showToast(toastMessage);
        }
    }

    /**
     * Shows a rationale with OK and Cancel. Both buttons share one click listener, which tells
     * them apart by its which argument; dismissing without a button goes to cancelListener.
     */
    private void showPermissionDialog(
                    String rationale,
                    DialogInterface.OnClickListener clickListener,
                    DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause: pause while this playlist's track is playing, play
     * otherwise. A service playing another queue still shows play here, because the flag is
     * combined with isPlayingPlaylistTrack.
     */
    private void updatePlayControls(boolean playing)
    {
        playing = (playing) && isPlayingPlaylistTrack();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True when url is non-null and differs from lastHtml, the stream whose lookup last failed.
     * Example: lastHtml "a" and url "b" give true; url "a" or null gives false, and the caller
     * then skips the network lookup.
     */
    private boolean isHtmlChanged(String url)
    {
        boolean changed = false;

        if ((url != null) && (!url.equals(lastHtml)))
        {
            changed = true;
        }

        return changed;
    }

    /**
     * Needed on Android M and later before a sound can be set: OK opens the system screen that
     * lets this package write settings, and its result comes back in onActivityResult under
     * request code 50, where the pending type and index resume the request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            switch (which)
                            {
                                case DialogInterface.BUTTON_POSITIVE:
                                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                    // The data URI names this app's package, so the settings
                                    // screen opens on its entry.
                                    intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps073"));
                                    startActivityForResult(intent, 50);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
    }

    // Keeps the service's play queue in step with the given (activity) play queue.
    private void restoreServiceQueue(Playlist queue)
    {
        if ((audioService != null) && (queue != null))
        {
            Playlist serviceQueue = audioService.getPlaylist();
            if (serviceQueue != null)
            {
                Playlist.logState();

                // The index is carried over only when the service queue is not already matched to
                // the playlist field and holds the same tracks as queue; a service queue with
                // other tracks makes the method return without handing anything to the service.
                if (!serviceQueue.matches(playlist))
                {
                    if (!serviceQueue.isSameAs(queue))
                    {
                        return;
                    }

                    // The service queue's own index is trusted only when it points at the item the
                    // service is actually playing; otherwise that item is looked up in queue,
                    // first as an item and then by URI. Example: the service plays URI u and queue
                    // holds u at index 2, so index becomes 2.
                    int index = serviceQueue.getCurrentIndex();

                    if ((index == -1) || (!AudioItem.areSame(serviceQueue.getItem(index), audioService.getCurrentItem())))
                    {
                        // Try to retain track by looking in the play queue for the URI
                        AudioItem serviceItem = audioService.getCurrentItem();

                        if (serviceItem != null)
                        {
                            index = queue.indexOf(serviceItem);

                            if (index == -1)
                            {
                                index = queue.indexOfUri(serviceItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves queue's current index unchanged.
                    if (queue.isValidIndex(index))
                    {
                        queue.setCurrentIndex(index);
                    }
                }

                // The player state is copied so savePlaylistPosition stores what the service is
                // doing.
                queue.playerState = audioService.getPlaybackState();
            }

            // Reached whenever a service exists and queue is non-null, including when the service
            // had no queue at all; only the early return above skips it.
            audioService.setPlaylist(queue);
            audioService.retryCount = 0;
        }
    }

    private void showToast(String message)
    {
        // Null or empty messages are ignored; the Toast is created once with empty text and
        // reused.
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Works out the control colours and tints the controls. -1 means no colour was supplied, so
     * the accent is the contrast colour of the toolbar theme's primary colour; any other value is
     * used as the accent. The inactive tint is derived from that toolbar colour and the accent, or
     * equals the accent when the theme has no toolbar_theme attribute.
     */
    private void applyThemeColors(int newColor)
    {
        if (newColor == -1)
        {
            int toolbarTheme = ThemeUtils.getResourceId(
                    this,
                    R.attr.toolbar_theme);
            // With no toolbar theme attribute the accent keeps its previous value.
            if (toolbarTheme != 0)
            {
                int toolbarColor = ThemeUtils.getThemePrimaryColor(this, toolbarTheme);
                accentColor = ThemeUtils.getContrastColor(toolbarColor);
            }
        }
        else
        {
            accentColor = newColor;
        }

        inactiveColor = accentColor;
        int toolbarTheme = ThemeUtils.getResourceId(
                this,
                R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            int toolbarColor = ThemeUtils.getThemePrimaryColor(this, toolbarTheme);
            inactiveColor = ThemeUtils.getInactiveColor(toolbarColor, accentColor);
        }

        // Play, pause, previous, next and both time labels get the accent; the two mode indicators
        // get the inactive tint until updateShuffleIcon or updateRepeatIcon sets them from the
        // mode.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null)
        {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null)
        {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView)findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(accentColor);
        }

        text = (TextView)findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(accentColor);
        }

        button = (ImageView) findViewById(R.id.prev);
        if (button != null)
        {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.next);
        if (button != null)
        {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView)findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(accentColor);
        }
    }

    /**
     * Checks in turn for mounted external storage, a playlist, a valid index with an item, a
     * non-live track, and telephony when setting a ringtone, each failure showing its own long
     * toast. If all pass, SetRingtoneService gets the item, the playlist folder and the
     * RingtoneManager type.
     */
    private void setAsSound(int itemIndex, int ringtoneType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(itemIndex))
                {
                    item = playlist.getItem(itemIndex);
                }

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // getSoundTypeName throws for any type other than the three
                        // RingtoneManager constants, which are the only ones this class passes in.
                        String actionName = getSoundTypeName(ringtoneType);

                        Toast.makeText(
                                this,
                                getString(
                                        R.string.unable_to_set_live_stream,
                                        actionName),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps073.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps073.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.E.L.I.lab.dev3939.andapps073.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(
                        this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(
                    this,
                    getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks the total-time label up on first use and keeps it; does nothing while the view is
     * absent.
     */
    private void setTotalTime(String timeText)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Starts a track of this playlist: sets the playlist's current index, takes the row's item
     * from the adapter, hands the playlist to the service and sends the play action with
     * TRACK_INDEX. Without an adapter item or a service nothing is sent, though the playlist index
     * has already moved.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(trackIndex);
        }

        // trackList is set in onCreate, which runs before any click or service callback can reach
        // this.
        RecyclerView.Adapter adapter = trackList.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) ((AudioListAdapter) adapter).getItem(trackIndex): null;

        if ((track != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoResume(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);

            // Clearing the cached title view makes updateSeekBar fetch the now-playing text from
            // the service again.
            trackTitleView = null;

            // Without a binding the same play intent is used to bind, so the connection callback
            // finishes the setup; otherwise the seek bar is refreshed now.
            if (!serviceBound)
            {
                serviceBinding = true;

                bindService(
                        serviceIntent,
                        playerConnection,
                        Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateSeekBar();
            }
        }
    }

    /**
     * Looks the current-time label up on first use and keeps it; does nothing while the view is
     * absent.
     */
    private void setCurrentTime(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Gives "audio_event".
     */
    private static String analyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Display name for a RingtoneManager sound type, used in the error toasts; any other type
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        String actionName;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                actionName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                actionName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                actionName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return actionName;
    }

    private void setTrackTitle(String trackTitle)
    {
        // statusText is updated even when the title view cannot be found, so saved state and the
        // receiver's checks still see the latest title.
        statusText = trackTitle;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null)
        {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. A playlist built
     * from the id, the saved modes and the activity class name is published as the manager's
     * current playlist first; the EXPAND intent then names the four arrays and the file to save to
     * afterwards, and the spinner shows until PLAYLIST_EXPANDED or an ERROR arrives.
     */
    private void expandPlaylist()
    {
        Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps073.Audio317392.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio317392_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);

        // The same id as onCreate gives the playlist it builds directly.
        builder.id = "Audio317392/playlist_793331_57219_317392";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getSavedShuffleMode();
        builder.repeatMode = getSavedRepeatMode();
        builder.activityClassName = this.getClass().getName();

        Audio317392_PlaylistManager.setCurrentPlaylist(builder.build());

        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.FILES_RES_ID", R.array.Audio317392_track_files);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio317392_track_titles);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio317392_track_descriptions);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio317392_track_types);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.FILENAME", "Audio317392_playlist.json");
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);

        showRefreshAction();
    }

    /**
     * Binds the playlist to the list: the first call creates the adapter and later calls give it
     * the new playlist. It then scrolls to the saved list position and, on a fresh start with a
     * service, may start the first track.
     */
    private void refreshTrackList()
    {
        if (trackList != null)
        {
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter == null)
            {
                trackList.setAdapter(new AudioListAdapter(
                            this,
                            this,
                            Audio317392.this,
                            playlist,
                            R.layout.audio_list_row_audio317392
                        ));
            }
            else
            {
                adapter = trackList.getAdapter();

                if (adapter != null)
                {
                    ((AudioListAdapter)adapter).setPlaylist(playlist);
                }
            }

            // getPreferences is private to this activity class, unlike the named file used for the
            // modes; listIndex defaults to 0, the top of the list.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null)
                {
                    layoutManager.scrollToPosition(listIndex);
                }
            }

            if (firstStart)
            {
                if (playlist != null)
                {
                    if (audioService != null)
                    {
                        boolean playlistInService = playlist.isSameAs(audioService.getPlaylist());

                        // Auto-play starts track 0 when the service is stopped, or when it is
                        // paused on a different playlist; a playing service, or one paused on this
                        // playlist, is left alone.
                        if (audioService.isStopped())
                        {
                            playTrack(0);
                        }
                        else if ((audioService.isPaused()) && (!playlistInService))
                        {
                            playTrack(0);
                        }

                        // Cleared only when a service was there to check; otherwise
                        // onServiceConnected applies the same rule later.
                        firstStart = false;
                    }
                }
            }
        }
    }

    /**
     * Reads REPEAT_MODE with OFF as its default. valueOf returns a constant or throws on an
     * unknown name, so the fallbacks below apply only when no preferences object is returned.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode savedMode = null;

        SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps073.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
              savedMode = Playlist.RepeatMode.valueOf(
                            prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        if (savedMode == null)
        {
            if (playlist != null)
            {
                // Use the repeat mode saved in the play queue
                savedMode = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                // Use the repeat mode saved in the play queue in the service
                savedMode = audioService.getRepeatMode();
            }
            else
            {
                savedMode = Playlist.RepeatMode.OFF;
            }
        }

        return savedMode;
    }

    /**
     * Same as getSavedRepeatMode, for PLAYLIST_MODE with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode savedMode = null;

        SharedPreferences prefs = getSharedPreferences("com.E.L.I.lab.dev3939.andapps073.AudioActivity", Context.MODE_PRIVATE);
        if (prefs != null)
        {
            savedMode = Playlist.ShuffleMode.valueOf(
                            prefs.getString(
                                    "PLAYLIST_MODE",
                                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (savedMode == null)
        {
            if (playlist != null)
            {
                // Use the playlist mode saved in the play queue
                savedMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                // Use the playlist mode saved in the play queue in the service
                savedMode = audioService.getShuffleMode();
            }
            else
            {
                savedMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return savedMode;
    }

    /**
     * Stores the first fully visible row, or 0 when none is, for refreshTrackList to scroll back
     * to, together with the playlist's player state and current index.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if(listIndex == RecyclerView.NO_POSITION)
            {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    // Save the play queue's state and current track index.

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        // The player state and current index are saved together with the scroll
                        // position. playlist.playerState must be non-null, because name() is
                        // called on it.
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service's queue holds the same tracks as this playlist, whatever its playback
     * state; false without a service or a playlist.
     */
    private boolean isPlayingPlaylistTrack()
    {
        boolean isPlayingPlaylistTrack = false;

        if ((audioService != null) && (playlist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (playlist.isSameAs(servicePlaylist))
            {
                isPlayingPlaylistTrack = true;
            }
        }

        return isPlayingPlaylistTrack;
    }

    /**
     * Before Android M there is no such permission, so writing settings counts as allowed.
     */
    private boolean canWriteSettings()
    {
        boolean canWriteSettings = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a manager reporting
     * PHONE_TYPE_NONE blocks ringtones.
     */
    private boolean hasTelephony()
    {
        boolean hasTelephony = false;

        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm == null)
        {
            hasTelephony = true;
        }
        else
        {
            if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            {
                hasTelephony = true;
            }
        }

        return hasTelephony;
    }

    /**
     * Shows loading on the refresh item by expanding its action view; if the menu is not built
     * yet, the request is kept in refreshPending for onCreateOptionsMenu.
     */
    private void showRefreshAction()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.expandActionView(refreshItem);
            refreshPending = false;
        }
        else
        {
            refreshPending = true;
        }
    }

    /**
     * Collapses the refresh item when it exists, and always drops a deferred request.
     */
    void hideRefreshAction()
    {
        if (refreshItem != null)
        {
            MenuItemCompat.collapseActionView(refreshItem);
        }

        refreshPending = false;
    }

    /**
     * The lookup is over: its task and pending item are dropped, as showTrackInfo does.
     */
    void clearTrackInfoRequest()
    {
        infoTask = null;
        pendingInfoItem = null;
    }

    /**
     * New track info fields are shown from the top; onPrepareDialog fills the dialog from them.
     */
    void refreshTrackInfoFields()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Looks up the seek bar on each call. It is enabled only while the service holds this
     * playlist; then, once a track is prepared, the maximum, position and both time labels come
     * from the service, the progress updater starts when playing, and a user-seek listener is
     * installed. Otherwise the bar is disabled.
     */
    private void updateSeekBar()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if ((audioService != null) && (isPlayingPlaylistTrack()))
            {
                seekBar.setEnabled(true);

                if (audioService.isPrepared())
                {
                    // The maximum is the service's duration, so progress values are positions in
                    // the same units the service reports.
                    seekBar.setMax(audioService.getDuration());

                    // The title is only reloaded when its view was cleared, as playTrack and
                    // onStop do.
                    if (trackTitleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int position = audioService.getCurrentPosition();
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }

                    int duration = audioService.getDuration();
                    if (duration != -1)
                    {
                        setTotalTime(TimeFormatter.format(duration));
                    }
                    else
                    {
                        setTotalTime("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        // Starts the once-a-second progress loop; progressUpdater stops reposting
                        // when playback ends.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                    {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                        {
                            // Only user drags seek; setProgress calls from the code arrive with
                            // fromUser false, so updating the bar never feeds back into a seek.
                            if (fromUser)
                            {
                                if (audioService != null)
                                {
                                    // A seek is sent only while the service holds this playlist,
                                    // but the time label follows the drag in any case.
                                    if (isPlayingPlaylistTrack())
                                    {
                                        audioService.seekTo(progress);
                                    }

                                    setCurrentTime(TimeFormatter.format(progress));
                                }
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar)
                        {
                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar)
                        {
                        }
                    });

                // Also runs when the track is not prepared yet, so the buttons match the service
                // straight after binding.
                updatePlayControls(audioService.isPlaying());
            }
            else
            {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Publishes this playlist as the manager's current playlist and then sends a SAVE request for
     * this screen's playlist file.
     */
    private void savePlaylist()
    {
        Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps073.Audio317392.PlaylistManager.action.SAVE", null, this, Audio317392_PlaylistManager.class);
        serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.FILENAME", "Audio317392_playlist.json");

        Audio317392_PlaylistManager.setCurrentPlaylist(playlist);
        startService(serviceIntent);
    }

    @Override
    public final void onTrackClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0)
        {
            playTrack(position);

            String analyticsEventName = analyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id the track index, and
     * onContextItemSelected reads both back. Track info needs an item, the ringtone entry also
     * needs telephony, and the others depend on their allowed flags.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(index))
            {
                AudioItem item = playlist.getItem(index);

                if (item != null)
                {
                    menu.setHeaderTitle(item.title);

                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if ((ringtoneAllowed) &&
                    (hasTelephony()))
                {
                    menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }

                if (notificationAllowed)
                {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmAllowed)
                {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareAllowed)
                {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio317392_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * The parent is reachable only under the material theme, as reported by the shared helper.
     */
    @Override
    protected boolean isParentReachable()
    {
        return themeHelper.usesTheme(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission. If
     * the permission is now held and a request is pending, setSoundWithPermission continues with
     * the storage permission; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestType != -1)
                {
                    if (pendingTrackIndex != -1)
                    {
                        setSoundWithPermission(pendingRequestType, pendingTrackIndex);
                    }
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service as intents; previous and
     * next go through the service when it holds this playlist and otherwise only move this
     * playlist's index; the mode buttons cycle the saved modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int id = view.getId();

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    // The service is given this playlist before the play intent, so TRACK_INDEX
                    // refers to this playlist; with no playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;

                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
                    serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.PLAYER_TYPE", 0);

                    startService(serviceIntent);

                    String analyticsEventName = analyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
            }
            else if (id == R.id.prev)
            {
                // Without this playlist in the service, previous only moves the local current
                // index and rebinds the rows, and nothing starts playing; next below works the
                // same way.
                if (isPlayingPlaylistTrack())
                {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null)
                {
                    playlist.previous();

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylistTrack())
                {
                    Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                else if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(
                            this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            else if(id == R.id.indicator_shuffle)
            {
                // Shuffle toggles: SEQUENTIAL goes to SHUFFLE and anything else goes to
                // SEQUENTIAL, each with a toast.
                Playlist.ShuffleMode mode = getSavedShuffleMode();

                switch (mode)
                {
                    case SEQUENTIAL:
                        setShuffleMode(
                                Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                        break;

                    case SHUFFLE:
                        setShuffleMode(
                            Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                        break;

                    default:
                        setShuffleMode(
                                Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                        break;
                }
            }
            else if(id == R.id.indicator_repeat)
            {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
                // toast.
                Playlist.RepeatMode mode = getSavedRepeatMode();

                switch (mode)
                {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Dispatches the track context menu. The group id selects the action and the item id is the
     * track index given in onCreateTrackContextMenu; an item id of -1 and unknown groups go to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        boolean itemHandled;
        int menuIndex = item.getItemId();

        if (menuIndex == -1)
        {
            itemHandled = super.onContextItemSelected(item);
        }
        else
        {
            itemHandled = true;

            switch (item.getGroupId())
            {
                case 14: // Play
                case 15:
                    playTrack(menuIndex);

                    String analyticsEventName = analyticsEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause and stop act only when the service plays this playlist and the chosen row
                // is its current track.
                case 16: // Pause
                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }

                    break;

                case 17: // Stop
                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);

                            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }

                    break;

                case 18: // Skip to
                    if ((audioService != null) && (playlist != null))
                    {
                        // listChanged records whether any cache progress was reset, so the rows
                        // are rebound only then.
                        boolean listChanged = false;

                        // "Skip to" on the current track rewinds playback to 0. On any other track
                        // it only resets that track's download progress in the cache.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(menuIndex))
                        {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            audioService.seekTo(0);

                            if (cacheService != null)
                            {
                                cacheService.setProgress(playlist.getUri(menuIndex), 0);
                            }

                            listChanged = true;
                        }
                        else if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(menuIndex), 0);
                            listChanged = true;
                        }

                        if (listChanged)
                        {
                            RecyclerView.Adapter adapter = trackList.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }

                    break;

                case 6: // Track info
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(menuIndex);

                        if (trackItem != null)
                        {
                            trackItem.type.isLiveStream();

                            // Storing the item before showDialog lets onPrepareDialog for the
                            // progress dialog start the lookup for it.
                            pendingInfoItem = trackItem;
                            showDialog(3);
                        }
                    }

                    break;

                // Uses the bound cache service when there is one, and otherwise starts
                // AudioCacheService with a DOWNLOAD intent whose AUTOPLAY extra is true, matching
                // the true third argument of the bound call.
                case 11: // Download and play
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(menuIndex);

                        if ((track != null) &&
                            (track.isDownloadable()) &&
                            (!track.type.isLiveStream()))
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(track.uri, false, true);
                            }
                            else
                            {
                                Intent serviceIntent =
                                    new Intent(
                                        "com.E.L.I.lab.dev3939.andapps073.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);

                                serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.FROM_URI", track.uri);
                                serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.AUTOPLAY", true);

                                startService(serviceIntent);
                            }

                            String eventName = analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }

                    break;

                // Same path as Download and play, with autoplay false in both branches.
                case 12: // Download
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(menuIndex);

                        if ((track != null) &&
                            (track.isDownloadable()) &&
                            (!track.type.isLiveStream()))
                        {
                            if (cacheService != null)
                            {
                                cacheService.download(track.uri, false, false);
                            }
                            else
                            {
                                Intent serviceIntent =
                                        new Intent(
                                                "com.E.L.I.lab.dev3939.andapps073.AudioCache.action.DOWNLOAD",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.FROM_URI", track.uri);
                                serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.AUTOPLAY", false);

                                startService(serviceIntent);
                            }
                        }
                    }

                    break;

                case 13: // Cancel download
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if ((playlist != null) && (cacheService != null))
                    {
                        AudioItem track = playlist.getItem(menuIndex);

                        if (track != null)
                        {
                            cacheService.cancelDownload(track.uri);
                        }
                    }

                    break;

                // The bound service deletes directly; otherwise a DELETE intent carries the URI to
                // AudioCacheService.
                case 19: // Delete from cache
                    if (playlist != null)
                    {
                        AudioItem track = playlist.getItem(menuIndex);

                        if (track != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.deleteCachedFile(track.uri);
                            }
                            else
                            {
                                Intent serviceIntent =
                                        new Intent(
                                                "com.E.L.I.lab.dev3939.andapps073.AudioCache.action.DELETE",
                                                null,
                                                getApplicationContext(),
                                                AudioCacheService.class);

                                serviceIntent.putExtra(
                                        "com.E.L.I.lab.dev3939.andapps073.extra.FROM_URI",
                                        track.uri);

                                startService(serviceIntent);
                            }
                        }
                    }

                    break;

                // Each sound entry first needs the write-settings permission, then
                // setSoundWithPermission handles the storage permission.
                case 1: // Set ringtone
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(1, menuIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(1, menuIndex);
                        }
                    }

                    break;

                case 2: // Set notification sound
                    if (notificationAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(2, menuIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(2, menuIndex);
                        }
                    }

                    break;

                case 3: // Set alarm sound
                    if (alarmAllowed)
                    {
                        if (canWriteSettings())
                        {
                            setSoundWithPermission(3, menuIndex);
                        }
                        else
                        {
                            requestWriteSettingsPermission(3, menuIndex);
                        }
                    }

                    break;

                // Shares the row's description as plain text; an empty description falls back to
                // listening_to with the app name.
                case 4: // Share
                    if (shareAllowed)
                    {
                        Intent sendIntent = null;

                        if (playlist== null)
                        {
                            Toast.makeText(
                                    this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            AudioItem trackItem = playlist.getItem(menuIndex);

                            if (trackItem != null)
                            {
                                String trackData = describeTrack(trackItem);

                                if (trackData.length() == 0)
                                {
                                    String subjectText = AppInfo.getName(this, appNameRes);
                                    trackData = getString(R.string.listening_to, subjectText);
                                }

                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, trackData);
                            }
                            else
                            {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }

                        if (sendIntent != null)
                        {
                            startActivity(sendIntent);
                        }
                    }

                    break;

                default:
                    itemHandled = super.onContextItemSelected(item);
                    break;
            }
        }

        return (itemHandled);
    }

    /**
     * Builds the controls and the list, restores saved state, then gets a playlist: with the
     * manager idle, an expandable playlist is loaded from its saved file and any other is built
     * from the resource arrays right here; with the manager busy, only the flags are set and its
     * broadcast brings the playlist. It ends by setting the volume stream, loading ads, reading
     * the rotation and applying theme colours.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio317392_activity_title);

        // The music controls are inflated into the stub; NO_ID keeps the inflated layout's own id
        // instead of giving it the stub's.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are kept in their fields; the other buttons are only wired to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        // Inflate the recyclerView
        trackList = (RecyclerView) findViewById(R.id.recycler);

        // RecyclerView Properties
        trackList.setHasFixedSize(true);

        // Linear Layout Manager
        layoutManager = new LinearLayoutManager(this);

        trackList.setLayoutManager(layoutManager);

        // -1 means not looked up yet; the share fallback reads appNameRes.
        if (appNameRes == -1)
        {
            appNameRes = AppInfo.getNameRes(this);
        }

        boolean resumedTrackInfo = false;

        // Restores the info dialog fields and the flags saved by onSaveInstanceState under the
        // same keys; a saved pending item marks an info lookup to resume.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
            {
                resumedTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // firstStart follows whether state was saved, so auto-play happens only on a fresh start
        // and not after a recreate.
        firstStart = (savedInstanceState == null);

        if (!Audio317392_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(
                                        this,
                                        R.array.Audio317392_track_types,
                                        R.array.Audio317392_track_files);

            if (playlistExpandable)
            {
                needRefresh = true;
                // The load is passed 86400000 as its maximum age, or 0 when the info dialog is
                // showing or an info lookup is resuming.
                loadPlaylist((!showingTrackInfo) && (!resumedTrackInfo) ? 86400000L : 0L);
            }
            else
            {
                // Playlists that need no expansion are built synchronously from the four arrays
                // and shown at once.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio317392/playlist_793331_57219_317392";
                builder = builder.addTracks(
                                this,
                                R.array.Audio317392_track_files,
                                R.array.Audio317392_track_titles,
                                R.array.Audio317392_track_descriptions,
                                R.array.Audio317392_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getSavedShuffleMode();
                builder.repeatMode = getSavedRepeatMode();
                builder.activityClassName = this.getClass().getName();
                playlist = builder.build();
                refreshTrackList();
            }
        }
        else
        {
            // The manager is still loading or expanding: a fresh start works out the flags again,
            // a restored start keeps the saved ones, and the manager's broadcast delivers the
            // playlist later.
            if (savedInstanceState == null)
            {
                needRefresh = Playlist.isExpandable(
                        this,
                        R.array.Audio317392_track_types,
                        R.array.Audio317392_track_files);
                playlistExpandable = needRefresh;
            }

            if (Audio317392_PlaylistManager.isExpanding(this))
            {
                showRefreshAction();
            }
        }

        // The hardware volume keys control the music stream.

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.load(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the accent from the theme until onToolbarSwatchReady
        // supplies a colour.
        applyThemeColors(-1);
    }

    /**
     * Dialog 2 shows track info in an inflated view that onPrepareDialog fills; dialog 3 is an
     * indeterminate progress dialog shown while the info is fetched. Other ids go to the
     * superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch (id)
        {
            case 2: // Track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public final void onClick(DialogInterface dialog, int which)
                                {
                                    // OK and cancel both clear showingTrackInfo, so the dialog is
                                    // not filled again after a recreate.
                                    showingTrackInfo = false;
                                }
                            })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                            {
                                @Override
                                public final void onCancel(DialogInterface dialog)
                                {
                                    showingTrackInfo = false;
                                }
                            });

                dialog = builder.create();
                break;

            case 3: // Getting track info
                ProgressDialog cancelDialog = new ProgressDialog(this);

                dialog = cancelDialog;

                cancelDialog.setMessage(getString(R.string.getting_track_info));
                cancelDialog.setIndeterminate(true);
                cancelDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialogInterface)
                        {
                            // Cancelling the progress dialog interrupts the task and forgets the
                            // pending item, then removes the dialog so the next request creates it
                            // anew.
                            if (infoTask != null)
                            {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingInfoItem = null;

                                removeDialog(3);
                            }
                        }
                    });

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu: share becomes an action with an icon when shareAsAction is set
     * and is removed otherwise; refresh is kept only when the playlist needs refreshing, and a
     * deferred spinner is shown again.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareAsAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshPending)
            {
                // Re-show so it looks like we're loading
                showRefreshAction();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running info lookup and drops the service reference after the superclass teardown.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }

        pendingInfoItem = null;
        audioService = null;
    }

    /**
     * Handles options-menu items; items left unhandled here go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handledLocally = false;
        int itemID = item.getItemId();

        switch (itemID)
        {
            case R.id.refresh:
                // The list position is saved before expanding again, so refreshTrackList scrolls
                // back to it.
                savePlaylistPosition();
                expandPlaylist();

                String analyticsEventName = analyticsEventName();
                getActivityTitleForAnalytics();

                handledLocally = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(
                        this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();

                handledLocally = true;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        null);
                break;

            case R.id.repeat_mode_off:
                // The repeat items act only when a playlist exists; otherwise the item falls
                // through to the superclass.
                if (playlist != null)
                {
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            null);
                    handledLocally = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            null);
                    handledLocally = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            null);
                    handledLocally = true;
                }
                break;

            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }

                handledLocally = true;
                break;

            case R.id.share:
                // Share text comes from the service's now-playing text and shareable URI when a
                // track is prepared, otherwise from this playlist's current item through
                // describeTrack; an empty result falls back to the app name.
                String trackData = "";

                if ((audioService != null) && (audioService.isPrepared()))
                {
                    String trackTitle = audioService.getNowPlayingText();

                    // The no-track placeholder is not shared as a title.
                    if ((trackTitle != null) &&
                        (trackTitle.length() > 0) &&
                        (!trackTitle.equals(getString(R.string.no_track))))
                    {
                        trackData = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem serviceItem = audioService.getCurrentItem();
                    boolean shareURL = ((serviceItem != null) && (serviceItem.hasShareableUri()));

                    if (shareURL)
                    {
                        if (trackData.length() > 0)
                        {
                            trackData += " ";
                        }

                        trackData += serviceItem.uri;
                    }
                }
                else
                {
                    if (playlist != null)
                    {
                        int index = playlist.getCurrentIndex();

                        if (index != -1)
                        {
                            trackData = describeTrack(playlist.getCurrentItem());
                        }
                    }
                }

                // Empty share text falls back to "listening to" with the app title for appNameRes.
                if (trackData.length() == 0)
                {
                    String subjectText = AppInfo.getName(this, appNameRes);
                    trackData = getString(R.string.listening_to, subjectText);
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackData);
                startActivity(sendIntent);
                handledLocally = true;
                break;

            default:
                break;
        }

        if (!handledLocally)
        {
            handledLocally = super.onOptionsItemSelected(item);
        }

        return handledLocally;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The list position and player state are saved on every pause, so both are stored before
        // the activity can be killed.
        savePlaylistPosition();
        retainingInstance = false;
    }

    /**
     * For dialog 2 each section is hidden when its text is empty and filled otherwise. For dialog
     * 3 the info lookup for pendingInfoItem starts, with live streams, assets and other files
     * using different tasks; with no item the dialog is removed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            // Filled only while showingTrackInfo is set, which showTrackInfo and a restore do.
            if ((showingTrackInfo) && (trackInfoView != null))
            {
                TextView trackInfoTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoTitleView != null)
                {
                    // An empty title shows the no-title text rather than an empty field.
                    if ((trackInfoTitle == null) || (trackInfoTitle.length() <= 0))
                    {
                        trackInfoTitleView.setText(getString(R.string.track_has_no_title));
                    }
                    else
                    {
                        trackInfoTitleView.setText(trackInfoTitle);
                    }
                }

                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // The artist, album, year, stream and description sections follow one rule:
                // heading, line and text are gone when the value is null or empty, and shown with
                // the value otherwise.
                if ((trackInfoArtist == null) || (trackInfoArtist.length() <= 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                text = (TextView) trackInfoView.findViewById(R.id.album_text);

                if ((trackInfoAlbum == null) || (trackInfoAlbum.length() <= 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                text = (TextView) trackInfoView.findViewById(R.id.year_text);

                if ((trackInfoYear == null) || (trackInfoYear.length() <= 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() <= 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                text = (TextView) trackInfoView.findViewById(R.id.description_text);

                if ((trackInfoDescription == null) || (trackInfoDescription.length() <= 0))
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.GONE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.GONE);
                    }

                    if (text != null)
                    {
                        text.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (heading != null)
                    {
                        heading.setVisibility(View.VISIBLE);
                    }

                    if (line != null)
                    {
                        line.setVisibility(View.VISIBLE);
                    }

                    if (text != null)
                    {
                        text.setText(trackInfoDescription);
                        text.setVisibility(View.VISIBLE);

                        // The saved scroll is applied after layout through post, and only when a
                        // description is shown, since the scrolling happens in this branch.
                        final ScrollView scrollView =
                                (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        }
        else if (id == 3)
        {
            final AudioItem item = pendingInfoItem;

            if (item != null)
            {
                // For a live stream, one whose lookup already failed gets empty info at once; any
                // other starts a metadata task.
                if (item.type.isLiveStream())
                {
                    if (!isHtmlChanged(item.uri))
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                    else
                    {
                        pendingInfoItem = item;
                        RemoteInfoCallback listener = new RemoteInfoCallback()
                            {
                                @Override
                                public void onInfoLoaded(ShoutcastInfo info)
                                {
                                    showTrackInfo(item, info);
                                }

                                // A failed lookup still shows the dialog; the stream is
                                // remembered so that it is not asked again.
                                @Override
                                public void onFailed(int errorCode)
                                {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                    lastHtml = item.uri;
                                }

                                @Override
                                public void onInterrupted()
                                {
                                    // An interrupted lookup removes the progress dialog without
                                    // showing any info.
                                    infoTask = null;
                                    pendingInfoItem = null;
                                    removeDialog(3);
                                }
                            };
                        RemoteMetadataTask task = new RemoteMetadataTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                else
                {
                    // Other items get the same callbacks, except that a failure does not record
                    // lastHtml.
                    pendingInfoItem = item;
                    RemoteInfoCallback listener =
                            new RemoteInfoCallback()
                                {
                                    @Override
                                    public void onInfoLoaded(ShoutcastInfo info)
                                    {
                                        showTrackInfo(item, info);
                                    }

                                    @Override
                                    public void onFailed(int errorCode)
                                    {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }

                                    @Override
                                    public void onInterrupted()
                                    {
                                        infoTask = null;
                                        pendingInfoItem = null;
                                        removeDialog(3);
                                    }
                                };

                    // Asset tracks are read through an asset file descriptor, with the playlist
                    // folder prefixed when set. Example: folder "audio" and uri "a.mp3" open
                    // "audio/a.mp3".
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        infoTask = task;

                        try
                        {
                            String relativePath = item.uri;
                            // The playlist is still loading when the dialog is restored after a
                            // recreate; the asset is then looked for without a folder.
                            String audioFolder = (playlist != null) ? playlist.folder : null;

                            if ((audioFolder != null) &&
                                !"".equals(audioFolder))
                            {
                                relativePath = audioFolder + "/" + relativePath;
                            }

                            task.execute(getAssets().openFd(relativePath));
                        }
                        catch(IOException ex)
                        {
                            // If the asset cannot be opened, the lookup is dropped and the info
                            // dialog shows the track without extra info.
                            ex.printStackTrace();
                            infoTask = null;
                            pendingInfoItem = null;

                            if (handler != null)
                            {
                                // Posted, so the progress dialog is removed after this preparation
                                // call has returned.
                                handler.post(new Runnable()
                                    {
                                        @Override
                                        public final void run()
                                        {
                                            removeDialog(3);
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                        }
                                    });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
            else if (handler != null)
            {
                // With no item to look up, the progress dialog is removed once this call returns.
                handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(3);
                        }
                    });
            }
        }
    }

    /**
     * Checks the shuffle and repeat sub-menu entries that match the modes saved in preferences; an
     * unknown repeat mode checks OFF.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);

        if (shuffleMenuItem != null)
        {
            SubMenu shuffleSubMenu = shuffleMenuItem.getSubMenu();

            if (shuffleSubMenu != null)
            {
                Playlist.ShuffleMode mode = getSavedShuffleMode();
                int id = (mode == Playlist.ShuffleMode.SEQUENTIAL ?
                            R.id.shuffle_mode_off :
                            R.id.shuffle_mode_on);
                MenuItem menuItem = shuffleSubMenu.findItem(id);

                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);

        if (repeatMenuItem != null)
        {
            SubMenu repeatSubMenu = repeatMenuItem.getSubMenu();

            if (repeatSubMenu != null)
            {
                int id;
                Playlist.RepeatMode mode = getSavedRepeatMode();

                switch (mode)
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }

                MenuItem menuItem = repeatSubMenu.findItem(id);

                if (menuItem != null)
                {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 come from setSoundWithPermission, and a grant sets the pending
     * track as that sound. The pending values are cleared afterwards in every case, including
     * codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;

            case 2:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;

            case 3:
                if ((grantResults.length > 0) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists are refreshed: a manager status of EXPANDED expands the
        // playlist again, SAVED reloads it with the 86400000 maximum age, and other statuses do
        // nothing.
        if (playlistExpandable)
        {
            AdHelper.resume();

            PlaylistStatus status = Audio317392_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys onCreate reads back. The scroll position is taken from the live dialog view
     * and written only while the info dialog is shown.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);
        }

        outState.putString("LastBad7Html", lastHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if ((showingTrackInfo) && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio service unless it is bound or binding, registers each
     * receiver once, and refreshes the seek bar; onStop undoes these steps.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!serviceBinding))
        {
            serviceBinding = true;

            // Bound with the START action; queue reconciliation waits for onServiceConnected.
            Intent serviceIntent = new Intent("com.E.L.I.lab.dev3939.andapps073.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.PLAYER_TYPE", 0);

            bindService(
                    serviceIntent,
                    playerConnection,
                    Context.BIND_AUTO_CREATE);
        }

        if (serviceReceiver == null)
        {
            // The audio receiver listens to the five service actions it handles; CATEGORY_DEFAULT
            // is added to each filter.
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps073.broadcast.STATE_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps073.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps073.broadcast.POSITION_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps073.broadcast.TRACK_CHANGED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps073.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            serviceReceiver = new AudioServiceReceiver();

            if (serviceReceiver != null)
            {
                registerReceiver(serviceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(
                                        "com.E.L.I.lab.dev3939.andapps073.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps073.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter =
                new IntentFilter("com.E.L.I.lab.dev3939.andapps073.Audio317392.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps073.Audio317392.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps073.Audio317392.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps073.Audio317392.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps073.Audio317392.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                registerReceiver(playlistReceiver, filter);
            }
        }

        // audioService keeps its reference through onStop, so the seek bar can be refreshed before
        // the new binding connects.
        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds, unregisters the three receivers, clears the kept views and hides the
     * spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable)
        {
            if (!Audio317392_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A bind still waiting for its connection, or one that lost it, is unbound too.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (serviceReceiver != null)
        {
            unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Cleared so they are looked up again on next use; a null trackTitleView also makes
        // updateSeekBar reload the title from the service.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int actionColor)
    {
        // A primary colour of -1 leaves the controls' background alone; the action colour goes to
        // applyThemeColors, where -1 means deriving it from the theme.
        if (primaryColor != -1)
        {
            toolbarColor = primaryColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(actionColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
