/*
 * Shows a track list in a RecyclerView with a playback control bar, and drives a separately
 * running AudioService that does the actual playing. The activity binds to that service in onStart
 * and unbinds in onStop. Control clicks either start the service with action intents or change the
 * shuffle and repeat modes, which are persisted in shared preferences. The playlist is either
 * built straight from string-array resources or, when expandable, loaded and expanded by a
 * playlist manager service whose broadcasts replace the local list and hand it to the player.
 * Service broadcasts and a one-second runnable keep the seek bar, title and buttons current, while
 * context menus add ringtone, share, info-dialog and cache actions.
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
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff.Mode;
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

import com.E.L.I.lab.dev3939.andapps073.AudioService.PlaybackState;
import com.E.L.I.lab.dev3939.andapps073.CacheItem.CacheState;
import com.E.L.I.lab.dev3939.andapps073.Playlist.Builder;
import com.E.L.I.lab.dev3939.andapps073.Playlist.PlaylistSource;
import com.E.L.I.lab.dev3939.andapps073.Playlist.RepeatMode;
import com.E.L.I.lab.dev3939.andapps073.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the control buttons and its own track-click and
 * context-menu listener; refreshPlaylistView passes this instance to the AudioListAdapter in both
 * roles.
 */
public class Audio317809 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {

    /**
     * Set to true when the framework asks for a retained non-configuration instance, and reset to
     * false in every onPause.
     */
    private boolean retainedInstance;
    /**
     * Set to true once, in the static initializer, for the lifetime of the loaded class.
     */
    private static boolean firstLaunch;
    /**
     * One theme helper is shared by every instance; it is created in the static initializer and
     * consulted by isParentReachable.
     */
    private static AndromoActivity.ThemeHelper sharedHelper;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Holds the last non-default toolbar background colour from onToolbarSwatchReady, which also
     * paints the music controls bar with it.
     */
    private int toolbarColor;
    /**
     * Holds the refresh item only while needRefreshAction is true. showRefreshButton expands its
     * action view, and it is null whenever the menu has not been created yet or has no refresh
     * entry.
     */
    private MenuItem refreshMenuItem;

    /**
     * Remembers a request to show refresh progress that arrived before the menu existed.
     * onCreateOptionsMenu replays it, and it survives a recreate through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the playlist is expandable, so the options menu keeps its refresh entry; otherwise
     * onCreateOptionsMenu removes that entry.
     */
    private boolean needRefreshAction;
    /**
     * True from the moment showTrackInfo opens dialog 2 until its OK button or cancel clears it.
     * onPrepareDialog fills the dialog only while this is set, and onCreate uses it to decide
     * whether the info dialog was open before a recreate.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog. It is captured from the live ScrollView in
     * onSaveInstanceState, restored in onCreate and reapplied by a posted scrollTo in
     * onPrepareDialog; showTrackInfo resets it to 0 for new content.
     */
    int trackInfoScrollY;
    /**
     * These six strings are the content of dialog 2. showTrackInfo fills them (it sets artist,
     * album and year to empty strings), and they are saved and restored across a recreate so the
     * dialog can be rebuilt.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Root view of the info dialog layout, inflated in onCreateDialog(2). onPrepareDialog finds
     * its rows here, and onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Track whose info is being fetched for the progress dialog 3. It is set before showDialog(3)
     * and cleared when a result, failure or cancel arrives. While it is non-null it is saved as a
     * parcelable, so a recreate reloads the info.
     */
    AudioItem pendingTrack;
    /**
     * Async task currently loading track info. It is cancelled by cancelling dialog 3 and in
     * onDestroy, and cleared once any of its callbacks fire.
     */
    InfoLoadTask loadTask;
    /**
     * URI of the last item whose info lookup failed or was interrupted. isNewBadHtml compares
     * against it, so a live stream with that URI is not queried again. It is written from posted
     * runnables and saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * Result of Playlist.isExpandable over the track types and files arrays. It decides whether
     * onCreate loads the list through the manager or builds it directly, and whether onStop saves
     * and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * True only on a create without saved state. Whichever of refreshPlaylistView or
     * onServiceConnected first sees both a playlist and a bound service performs the one autoplay
     * check and clears it.
     */
    private boolean initialLoad;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreates and compared with the no_track string when the player stops.
     */
    private String statusText;
    /**
     * Resource id of the app name, looked up in onCreate while still -1. It feeds the fallback
     * share text when there is nothing playing to describe.
     */
    int appNameRes = -1;
    /**
     * Pending ringtone request code: 1 ringtone, 2 notification, 3 alarm, and -1 for none. It is
     * kept across the permission and settings round trips and reset to -1 when each flow ends.
     */
    private int pendingRequestCode = -1;
    /**
     * Despite its name, this holds the track index (the context menu item id) that the pending
     * ringtone request applies to. The value -1 means none.
     */
    private int pendingPermissionCode = -1;

    /**
     * Reassigned in onStart from PodcastPreferences; the intents built here put a literal 0 in
     * their PLAYER_TYPE extra.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * The activity's list. It can be swapped for the service's instance in onServiceConnected, or
     * for the manager's instance when a load or expand broadcast arrives, so other references to
     * the old object may become stale.
     */
    private Playlist playlist;
    /**
     * One Toast is reused, so each new shuffle or repeat message replaces the text of the same
     * toast instead of creating another.
     */
    private Toast toast = null;

    /**
     * Starting tint for active controls, replaced by applyThemeColors from onCreate and from the
     * toolbar swatch.
     */
    private int activeColor = -536870913;
    /**
     * Tint for the shuffle and repeat indicators while their mode is off. It is derived from
     * activeColor in applyThemeColors.
     */
    private int inactiveColor = -536870913;
    /**
     * The button, seek bar and text fields below are looked up lazily with findViewById when null.
     * onStop and playTrack null some of them so that they are looked up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    /**
     * Player service obtained from the binder in onServiceConnected. It is null before the first
     * connection and after onDestroy, so most uses check for null first.
     */
    private AudioService audioService;
    /**
     * Cleared when the cache service connection is lost.
     */
    private CacheServiceLoader cacheState;
    /**
     * serviceBound is true only between a successful connection and its loss or onStop.
     * serviceBindRequested marks a bindService call that may not have connected yet, so onStart
     * does not bind twice.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioServiceReceiver serviceReceiver;
    /**
     * Set by cacheConnection when the cache service connects, and cleared when it disconnects.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    /**
     * The three receivers are registered in onStart and unregistered and nulled in onStop; the
     * null checks keep each one from being registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Private preferences file that holds the shuffle and repeat modes as enum names.
     * getShuffleMode and getRepeatMode parse them back with valueOf.
     */
    private static final String SHARED_PREFS_NAME = "com.E.L.I.lab.dev3939.andapps073.AudioActivity";
    private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";

    /**
     * These flags start false. The track context menu offers an action only when its flag is true,
     * and onContextItemSelected checks the flag again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuEnabled = false;

    /**
     * Flipped on each run of the blink runnable, so the current time label alternates between
     * visible and invisible while the blinker runs.
     */
    private boolean blinkVisible = false;
    // Toggles the visibility of the current time text to make it blink
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheCheckTask cacheCheckTask;
    /**
     * Created without a looper argument, so it is bound to the thread that builds the activity;
     * the task callbacks use it to move their UI work onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Runs on the seek bar's message queue while the player is playing. Each run copies the
     * position into the bar and the label, then posts itself again after 1000 ms.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                int seekPosition;
                if (seekBar != null) {
                    seekPosition = audioService.getCurrentPosition();
                    // -1 means the player has no position, so the label shows "0:00" instead of a
                    // formatted time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    // The chain stops at the first run after playback stops; updateSeekBar starts
                    // a new one when playing resumes.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Captured once in onCreate from the default display.
     */
    private int displayRotation = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio317809_activity_title);
    }

    /**
     * Always returns "audio_event". Callers only test it for being non-empty.
     */
    private static String getBroadcastSuffix() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The parent screen is reachable only when the shared helper reports that this activity
        // uses the "material" theme.
        return sharedHelper.usesTheme(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1, 2 and 3 come from requestStoragePermission. On a grant, the stored
        // track index is applied with the matching ringtone type. For example, choosing the
        // notification sound on track 4 leads to setAsRingtone(4, TYPE_NOTIFICATION). A denial
        // does nothing.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPermissionCode,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPermissionCode,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingPermissionCode,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Both pending values are cleared after every result, including codes handled by the base
        // class, so a later flow starts clean.
        this.pendingRequestCode = -1;
        this.pendingPermissionCode = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent resultData) {
        // Code 50 is the system write-settings screen opened by requestWriteSettingsPermission. If
        // the permission is now granted and a request is still pending, the flow continues to the
        // storage step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1
                        && this.pendingPermissionCode != -1) {
                    requestStoragePermission(this.pendingRequestCode,
                            this.pendingPermissionCode);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingPermissionCode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Before API 23 (M) there is no runtime write-settings permission, so the result is true; from
     * M onward Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Stores the pending request, then asks the user to allow system settings changes. OK opens
     * this package's write-settings screen with result code 50, and onActivityResult resumes the
     * flow from there. Cancel, back or any other button clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode,
                                                int permissionCode) {
        this.pendingRequestCode = requestCode;
        this.pendingPermissionCode = permissionCode;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.E.L.I.lab.dev3939.andapps073"));
                        startActivityForResult(intent, 50);
                        return;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                        return;
                    default:
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingPermissionCode = -1;
            }
        });
    }

    /**
     * The same listener handles both buttons and tells them apart by the which argument.
     * Cancelling with back goes to the separate cancel listener.
     */
    private void showPermissionDialog(String rationale, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(rationale).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Second step of the ringtone flow, and it records the pending request first. If storage write
     * permission is missing, it shows a rationale dialog or asks the system directly, and
     * onRequestPermissionsResult finishes the flow. If the permission is already granted, it
     * applies the ringtone at once and clears the pending values.
     */
    private void requestStoragePermission(final int requestCode, int permissionCode) {
        this.pendingRequestCode = requestCode;
        this.pendingPermissionCode = permissionCode;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The pending request code is read at click time and is then
                                // passed back to onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio317809.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                return;
                            default:
                                pendingRequestCode = -1;
                                pendingPermissionCode = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPermissionCode = -1;
                    }
                });
                return;
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
                return;
            }
        }
        // Any request code other than 1, 2 or 3 falls through without applying anything.
        switch (requestCode) {
            case 1:
                setAsRingtone(permissionCode, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsRingtone(permissionCode, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsRingtone(permissionCode, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingPermissionCode = -1;
    }

    /**
     * True for any non-null URI that differs from the last failed lookup. A null URI returns
     * false, so a live stream without a URI is never queried and gets empty info.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(this.lastBadHtml);
    }

    /**
     * Callers may run off the main thread. The load state is cleared immediately, so a save during
     * the hand-off does not restart the load; the dialog work is then posted to the handler. That
     * work closes progress dialog 3, fills the trackInfo fields and opens info dialog 2.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        this.loadTask = null;
        this.pendingTrack = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    String separator;
                    removeDialog(3);
                    String newLine = System.getProperty("line.separator");
                    // Info is compared with the empty value by reference. In that case only the
                    // item's own title is shown and the stream section stays empty, which hides it
                    // in onPrepareDialog.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // A current song title is appended after a blank line. For example, item
                        // "Radio X" with song "Tune" becomes "Radio X", an empty line, then
                        // "Tune".
                        if (info.getSongTitle().length() > 0) {
                            separator = newLine + newLine;
                            trackInfoTitle = item.title + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        String description;
                        // A non-zero status reads as online and zero as offline.
                        if (info.status != 0) {
                            description = getString(R.string.metadata_status_online);
                        } else {
                            description = getString(R.string.metadata_status_offline);
                        }
                        // The stream section has five lines joined by the platform line separator:
                        // status, current and unique listeners, peak listeners, maximum listeners
                        // and bitrate.
                        trackInfoShoutcast = description
                                + newLine
                                + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                                + newLine
                                + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))
                                + newLine
                                + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))
                                + newLine
                                + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scrolling is reset so new info always opens at the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Clears the finished info task and the pending track, as showTrackInfo does before posting.
     */
    void clearTrackInfoRequest() {
        this.loadTask = null;
        this.pendingTrack = null;
    }

    /**
     * Starts the info dialog at the top; onPrepareDialog fills its fields from the trackInfo
     * strings.
     */
    void refreshTrackInfoFields() {
        this.trackInfoScrollY = 0;
    }

    /**
     * statusText is recorded before the view lookup, so the text survives a recreate even when the
     * controls are not inflated.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * Applies a shuffle mode to both the local and the service playlist, and shuffles the local
     * one when the mode becomes SHUFFLE. It then updates the indicator, persists the mode and
     * shows the message only when one is given; the menu passes null, so no toast appears there.
     */
    private void setPlaylistMode(ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is shuffled only when hasSameOrder does not hold against the local
            // list. This matters when both fields refer to one object, which was already shuffled
            // a few lines above.
            if (mode == ShuffleMode.SHUFFLE) {
                boolean sameOrder;
                if (this.playlist != null) {
                    sameOrder = servicePlaylist.hasSameOrder(this.playlist);
                } else {
                    sameOrder = false;
                }
                if (!sameOrder) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_PREF, mode.name());
                // commit writes before returning, so getShuffleMode reads the new mode right away,
                // for example when the options menu is next prepared.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service and the local list, updates the indicator and persists
     * the mode name; a toast appears only when a message is given.
     */
    private void setRepeatMode(RepeatMode repeatMode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_PREF, repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Empty or null messages are ignored. The toast is created once with empty text and then only
     * retitled and shown again.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The pause button is shown only when the caller says the player is playing and the service
     * holds this screen's list. If the service is playing some other list, this screen still shows
     * play.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (isPlaying && isPlaylistCurrent()) {
            isPlaying = true;
        } else {
            isPlaying = false;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An accent of -1 means that none was supplied, so the active tint comes from the toolbar
     * theme's text colour; any other value is used as is. The inactive tint is derived from the
     * active one through the toolbar theme, and stays equal to it when the theme attribute is
     * missing.
     */
    private void applyThemeColors(int accentColor) {
        int themeResId;
        int highlightColor = accentColor;
        if (highlightColor == -1) {
            themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                this.activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            this.activeColor = highlightColor;
        }
        this.inactiveColor = this.activeColor;
        themeResId = ThemeUtils.getResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), this.activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(this.activeColor, Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(this.inactiveColor, Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.activeColor);
        }
    }

    /**
     * Bridges the bound player into the activity. On connect it updates the seek bar, blinks the
     * time when paused, reconciles playlists, runs the first-create autoplay check and refreshes
     * both mode indicators.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updateSeekBar();
            // A paused player makes the current time label blink until playback resumes or stops.
            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // An idle service with no list, or an empty one, gets this screen's list without
                // starting playback.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                }
                else if (playlist.isSameAs(serviceList)) {
                    playlist = serviceList;
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // On the first create, playback starts at track 0 once the service is bound, if it
                // is stopped or paused on a different list (as in refreshPlaylistView).
                if (initialLoad) {
                    if (audioService.isStopped() || (audioService.isPaused() && !isPlaylistCurrent())) {
                        playTrack(0);
                    }
                    initialLoad = false;
                }
            }
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared here. audioService keeps its last reference until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * When the cache service connects, it is told to load this screen's cache index file
     * "Audio317809_cache.dat".
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.queueLoad("Audio317809_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheState = null;
        }
    };

    /**
     * Marks the index as current in the local list, then plays the adapter's item there. Playback
     * needs both an adapter item and a bound service. The list is handed to the service, retries
     * are reset, auto-resume is turned off, and a play intent carrying the track index is started.
     */
    private void playTrack(int trackIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes the next updateSeekBar look it up again and
            // show the service's now-playing text.
            this.trackTitleView = null;
            // Without a live connection the same intent is also bound. onServiceConnected then
            // refreshes the seek bar, so updateSeekBar is not called here.
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBar();
        }
    }

    private void setTotalTimeText(String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Passes a freshly loaded or expanded list to the player without losing the current track. If
     * the service holds a different list that isSameAs does not equate with the new one, the
     * service is left untouched. Otherwise the new list receives the player's state and is given
     * to the service. With no service list at all, the new list is handed over directly.
     */
    private void applyPlaylistFromManager(Playlist managerPlaylist) {
        if (this.audioService != null && managerPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.logState();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(managerPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only if its item still equals the playing
                    // item. Otherwise the playing item is searched in the new list by item, then
                    // by URI. For example, if the item playing at index 3 now sits at index 5, the
                    // new list is set to 5. An index that is not found (-1) is not applied.
                    int originalIndex = servicePlaylist.getCurrentIndex();
                    if (originalIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(originalIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            originalIndex = managerPlaylist.indexOf(currentItem);
                            if (originalIndex == -1) {
                                originalIndex = managerPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            originalIndex = -1;
                        }
                    }
                    if (managerPlaylist.isValidIndex(originalIndex)) {
                        managerPlaylist.setCurrentIndex(originalIndex);
                    }
                }
                managerPlaylist.playerState = this.audioService.getPlaybackState();
            }
            this.audioService.setPlaylist(managerPlaylist);
            this.audioService.retryCount = 0;
        }
    }

    /**
     * SHUFFLE only retints the icon with the active colour. Every other mode restores the plain
     * shuffle icon with the inactive colour.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, Mode.SRC_IN);
                    return;
                case SHUFFLE:
                    button.setColorFilter(this.activeColor, Mode.SRC_IN);
                    return;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveColor, Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * ONE_TRACK swaps in the repeat-one icon and tints it active. ALL_TRACKS uses the plain repeat
     * icon with the active tint. OFF and any other mode use the plain icon with the inactive tint.
     */
    private void updateRepeatIndicator(RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, Mode.SRC_IN);
                    return;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(this.activeColor, Mode.SRC_IN);
                    return;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(this.activeColor, Mode.SRC_IN);
                    return;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, Mode.SRC_IN);
                    return;
            }
        }
    }

    /**
     * True only when the service is bound and its list isSameAs this screen's. Control buttons,
     * seeking and service broadcasts all act on the player only in that case.
     */
    private boolean isPlaylistCurrent() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            Intent intent;
            // Play hands the local list to the service and starts it at the local current index,
            // or at 0 when there is no list. Unlike playTrack, it leaves auto-resume as it is.
            if (viewId == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.retryCount = 0;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    String analyticsSuffix = getBroadcastSuffix();
                    if (analyticsSuffix != null && analyticsSuffix.length() > 0) {
                        this.getActivityTitleForAnalytics();
                    }
                }
            } else if (viewId == R.id.pause) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the player is on this list, the service moves to the previous track.
                // Otherwise only the local selection moves and the rows are redrawn; with no list
                // at all an error toast appears. Next below follows the same three cases.
                if (isPlaylistCurrent()) {
                    startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistCurrent()) {
                    startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL
                // counts as on, so the toggle switches it off.
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, and each step shows its
                // message.
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * The stored preference decides the mode, defaulting to OFF when nothing is stored; valueOf
     * throws on a stored name that is not a RepeatMode. The playlist and service are consulted
     * only if the preferences object is null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString(REPEAT_MODE_PREF, RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Mirrors getRepeatMode for shuffle: the stored name wins, SEQUENTIAL is the default, and an
     * unknown stored name makes valueOf throw.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_PREF, ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Builds the share text "title (artist, album, year)", leaving out empty parts, followed by a
     * space and the URI when the item's URI is shareable. For example, title "Song", artist "A"
     * and album "B" give "Song (A, B)". Without a title only the URI is used, and a null item
     * gives an empty description. The result is always formatted into listening_to.
     */
    private String describeNowPlaying(AudioItem item) {
        String description = "";
        if (item != null) {
            description = item.title;
            if (description != null && description.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    description = description + " (";
                    if (hasArtist) {
                        description = description + artist;
                        if (hasAlbum) {
                            description = description + ", " + album;
                        }
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasAlbum) {
                        description = description + album;
                        if (hasYear) {
                            description = description + ", " + year;
                        }
                    } else if (hasYear) {
                        description = description + year;
                    }
                    description = description + ")";
                }
                if (item.hasShareableUri()) {
                    if (description.length() > 0) {
                        description = description + " ";
                    }
                    description = description + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                description = item.uri;
            } else {
                description = "";
            }
        }
        return getString(R.string.listening_to, description);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share action is kept and pinned to the toolbar only when shareMenuEnabled; otherwise
        // it is removed from the menu.
        if (this.shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh entry exists only for expandable playlists. A progress request made before
        // the menu existed is replayed now that the item can be expanded.
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                showRefreshButton();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * The sub-items matching the stored shuffle and repeat modes are checked each time the menu is
     * about to show, so changes made with the indicator buttons appear there too.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        int subItemId;
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                    subItemId = R.id.shuffle_mode_off;
                } else {
                    subItemId = R.id.shuffle_mode_on;
                }
                MenuItem subItem = shuffleMenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case ALL_TRACKS:
                        subItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        subItemId = R.id.repeat_mode_single;
                        break;
                    case OFF:
                        subItemId = R.id.repeat_mode_off;
                        break;
                    default:
                        subItemId = R.id.repeat_mode_off;
                        break;
                }
                MenuItem subItem = repeatMenu.findItem(subItemId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Refresh saves the scroll position, then asks the manager to expand the playlist
            // again; PLAYLIST_EXPANDED later replaces the list.
            case R.id.refresh:
                savePlaylistPosition();
                expandPlaylist();
                String analyticsSuffix = getBroadcastSuffix();
                if (analyticsSuffix != null && analyticsSuffix.length() > 0) {
                    getActivityTitleForAnalytics();
                }
                handled = true;
                break;
            // The shuffle items apply the mode silently but report not handled, so the item is
            // also passed on to the base class.
            case R.id.shuffle_mode_on:
                setPlaylistMode(ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            // The repeat items act only when a playlist exists; otherwise they are passed on to
            // the base class.
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            // Share text comes from the local current item while the player is not prepared.
            // Otherwise it comes from the player's now-playing text (ignored when that is the
            // no_track text), plus the playing item's shareable URI. If nothing results, it falls
            // back to listening to the app name.
            case R.id.share:
                String nowPlaying = "";
                if (this.audioService == null || !this.audioService.isPrepared()) {
                    if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                        nowPlaying = describeNowPlaying(this.playlist.getCurrentItem());
                    }
                } else {
                    String title = this.audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, title);
                        }
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasShareableUri()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying = nowPlaying + " ";
                        }
                        nowPlaying = nowPlaying + currentItem.uri;
                    }
                }
                String shareText;
                if (nowPlaying.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getName(this, this.appNameRes));
                } else {
                    shareText = nowPlaying;
                }
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sharingIntent);
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        if (handled) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onTrackClick(int position) {
        // Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
        if (position >= 0) {
            playTrack(position);
            String analyticsSuffix = getBroadcastSuffix();
            if (analyticsSuffix != null && analyticsSuffix.length() > 0) {
                getActivityTitleForAnalytics();
            }
        }
    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry encodes its action in the group id and the track index in the item id: 6
        // info, 1 ringtone, 2 notification, 3 alarm, 4 share. An invalid index adds nothing, and
        // the ringtone entry also requires a phone radio.
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // The group id of a track context menu item selects the action, the item id is the track index
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent sharingIntent = null;
        int itemId = menuItem.getItemId();
        // An item id of -1 carries no track index and goes straight to the base class.
        if (itemId != -1) {
            switch (menuItem.getGroupId()) {
                // Groups 1 to 3 pass through the two-step permission flow: first the
                // write-settings permission if it is missing, then storage. Both routes end in
                // setAsRingtone with the same type code and track index.
                case 1:
                    if (!this.ringtoneAllowed) {
                        break;
                    } else {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, itemId);
                            break;
                        } else {
                            requestWriteSettingsPermission(1, itemId);
                            break;
                        }
                    }
                case 2:
                    if (!this.notificationAllowed) {
                        break;
                    } else {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, itemId);
                            break;
                        } else {
                            requestWriteSettingsPermission(2, itemId);
                            break;
                        }
                    }
                case 3:
                    if (!this.alarmAllowed) {
                        break;
                    } else {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, itemId);
                            break;
                        } else {
                            requestWriteSettingsPermission(3, itemId);
                            break;
                        }
                    }
                // Shares the chosen track's description rather than the playing one. A missing
                // item or list shows an error toast instead.
                case 4:
                    if (this.shareAllowed) {
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(itemId);
                            if (item != null) {
                                String nowPlaying = describeNowPlaying(item);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppInfo.getName(this, this.appNameRes));
                                }
                                sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                sharingIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sharingIntent != null) {
                            startActivity(sharingIntent);
                        }
                    }
                    break;
                // Records the track and opens progress dialog 3; onPrepareDialog for that dialog
                // starts the actual info load.
                case 6:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            item.type.isLiveStream();
                            this.pendingTrack = item;
                            showDialog(3);
                        }
                    }
                    break;
                // Group 11 downloads the track with autoplay (third argument true), through the
                // bound cache service or, when unbound, through a DOWNLOAD intent. Live streams
                // and items that are not downloadable are skipped.
                case 11:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, true);
                            } else {
                                Intent downloadIntent = new Intent("com.E.L.I.lab.dev3939.andapps073.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.AUTOPLAY", true);
                                startService(downloadIntent);
                            }
                            String analyticsSuffix = getBroadcastSuffix();
                            if (analyticsSuffix != null && analyticsSuffix.length() > 0) {
                                getActivityTitleForAnalytics();
                            }
                        }
                    }
                    break;
                // Group 12 is the same download without autoplay.
                case 12:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                            break;
                        } else {
                            if (this.cacheService != null) {
                                this.cacheService.download(item.uri, false, false);
                                break;
                            } else {
                                Intent queueIntent = new Intent("com.E.L.I.lab.dev3939.andapps073.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                queueIntent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.FROM_URI", item.uri);
                                queueIntent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.AUTOPLAY", false);
                                startService(queueIntent);
                                break;
                            }
                        }
                    }
                    break;
                // Cancelling a download needs the bound cache service; without it, nothing
                // happens.
                case 13:
                    if (this.playlist != null && this.cacheService != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            this.cacheService.cancelDownload(item.uri);
                            break;
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15:
                    playTrack(itemId);
                    String analyticsSuffix = getBroadcastSuffix();
                    if (analyticsSuffix != null && analyticsSuffix.length() > 0) {
                        getActivityTitleForAnalytics();
                    }
                    break;
                // Pause and stop (groups 16 and 17) act only when the chosen index is the current
                // track of the list the player holds.
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        boolean selected = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        if (selected) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoResume(false);
                            startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            break;
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        boolean selected = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);

                        if (selected) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoResume(false);
                            startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            break;
                        }
                    }
                    break;
                // Group 18 restarts the chosen track from 0 when it is the one playing, and resets
                // its cached download progress whenever the cache service is bound. The rows are
                // redrawn if anything was done.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean selected = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId);
                        boolean refresh;
                        if (selected) {
                            this.audioService.retryCount = 0;
                            this.audioService.setAutoResume(false);
                            this.audioService.seekTo(0);
                            if (this.cacheService != null) {
                                // The download progress of the track at the chosen index is reset
                                // to 0, whether or not it was selected in the player.
                                this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            }
                            refresh = true;
                        } else if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                            refresh = true;
                        } else {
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
                // Group 19 deletes the cached file through the bound service, or else through a
                // DELETE intent to the cache service.
                case 19:
                    if (this.playlist != null) {
                        AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            if (this.cacheService != null) {
                                this.cacheService.deleteCachedFile(item.uri);
                            } else {
                                Intent deleteIntent = new Intent("com.E.L.I.lab.dev3939.andapps073.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.FROM_URI", item.uri);
                                startService(deleteIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
            // Every listed group reports the event as consumed, even when its checks made it do
            // nothing.
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor,
                                        int selectedTextColor) {
        // A background of -1 means the swatch had none, so the bar keeps its colour. The text
        // colour goes to applyThemeColors, where -1 likewise falls back to the theme.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(selectedTextColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        ProgressDialog dialog;
        // Dialog 2 is the track info sheet, and its view is kept for onPrepareDialog. OK or cancel
        // clears showingTrackInfo so a recreate does not reopen it. Dialog 3 is an indeterminate
        // progress spinner.
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        Audio317809.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio317809.this.showingTrackInfo = false;
                    }
                }).create();
            case 3:
                dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the spinner cancels the running load and removes the dialog
                        // so a fresh one is built next time. With no task running, the cancel only
                        // closes it.
                        if (Audio317809.this.loadTask != null) {
                            Audio317809.this.loadTask.cancel(true);
                            Audio317809.this.loadTask = null;
                            Audio317809.this.pendingTrack = null;
                            Audio317809.this.removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each row (heading, divider line and text) is shown only when its trackInfo string is
            // non-empty; a missing title shows the track_has_no_title text instead.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView tv;
                tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {
                        tv.setText(getString(R.string.track_has_no_title));
                    } else {
                        tv.setText(this.trackInfoTitle);
                    }
                }
                View artistHeadingText = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLineText = this.trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (artistLineText != null) {
                        artistLineText.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingText != null) {
                        artistHeadingText.setVisibility(View.GONE);
                    }
                    if (artistLineText != null) {
                        artistLineText.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View albumHeadingText = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLineText = this.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeadingText != null) {
                        albumHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (albumLineText != null) {
                        albumLineText.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingText != null) {
                        albumHeadingText.setVisibility(View.GONE);
                    }
                    if (albumLineText != null) {
                        albumLineText.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View yearHeadingText = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLineText = this.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeadingText != null) {
                        yearHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (yearLineText != null) {
                        yearLineText.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingText != null) {
                        yearHeadingText.setVisibility(View.GONE);
                    }
                    if (yearLineText != null) {
                        yearLineText.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeadingText = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLineText = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingText != null) {
                        shoutcastHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLineText != null) {
                        shoutcastLineText.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingText != null) {
                        shoutcastHeadingText.setVisibility(View.GONE);
                    }
                    if (shoutcastLineText != null) {
                        shoutcastLineText.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                View descriptionHeadingText = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLineText = this.trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeadingText != null) {
                        descriptionHeadingText.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLineText != null) {
                        descriptionLineText.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // The restore is posted so it runs after the new text has been laid out;
                        // the saved offset is reapplied only when a description is present.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingText != null) {
                        descriptionHeadingText.setVisibility(View.GONE);
                    }
                    if (descriptionLineText != null) {
                        descriptionLineText.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Dialog 3 starts the task that loads info for pendingTrack. Live streams query remote
            // metadata, assets read their file and other items are fetched remotely. All of them
            // finish through showTrackInfo, a failed one with no looked-up info; a cancelled one
            // only closes the dialog.
            final AudioItem item = this.pendingTrack;
            if (item != null) {
                RemoteInfoCallback infoCallback;
                if (item.type.isLiveStream()) {
                    // A live stream whose URI failed last time skips the lookup and shows the
                    // item's own info with empty stream data straight away.
                    if (isNewBadHtml(item.uri)) {
                        this.pendingTrack = item;
                        infoCallback = new RemoteInfoCallback() {
                            public final void onInfoLoaded(ShoutcastInfo info) {
                                showTrackInfo(item, info);
                            }

                            // On failure the load state is cleared at once. The posted work then
                            // closes the spinner, shows the item's own info and records the URI,
                            // so the same stream is not queried again.
                            public final void onFailed(int errorCode) {
                                loadTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            showTrackInfo(item, ShoutcastInfo.empty());
                                            Audio317809.this.lastBadHtml = item.uri;
                                        }
                                    });
                                }
                            }

                            // An interrupted lookup closes the spinner without showing info, and
                            // it also records the URI.
                            public final void onInterrupted() {
                                loadTask = null;
                                pendingTrack = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public final void run() {
                                            removeDialog(3);
                                            Audio317809.this.lastBadHtml = item.uri;
                                        }
                                    });
                                }
                            }
                        };
                        RemoteMetadataTask metadataTask = new RemoteMetadataTask(infoCallback);
                        this.loadTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.pendingTrack = item;
                infoCallback = new RemoteInfoCallback() {
                    public final void onInfoLoaded(ShoutcastInfo info) {
                        showTrackInfo(item, info);
                    }

                    public final void onFailed(int errorCode) {
                        loadTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                    Audio317809.this.lastBadHtml = item.uri;
                                }
                            });
                        }
                    }

                    public final void onInterrupted() {
                        loadTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Audio317809.this.lastBadHtml = item.uri;
                                }
                            });
                        }
                    }
                };
                // Assets are opened from the playlist folder when one is set. For example, folder
                // "music" and uri "a.mp3" open "music/a.mp3". If opening fails, the failure path
                // runs as if the lookup had failed.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
                    this.loadTask = assetTask;
                    try {
                        String assetPathWithSubfolder;
                        String assetPath = item.uri;
                        // The playlist is still loading when the dialog is restored after a
                        // recreate; the asset is then looked for without a folder.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        if (folder == null || "".equals(folder)) {
                            assetPathWithSubfolder = assetPath;
                        } else {
                            assetPathWithSubfolder = folder + "/" + assetPath;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPathWithSubfolder)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.loadTask = null;
                        this.pendingTrack = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                    Audio317809.this.lastBadHtml = item.uri;
                                }
                            });
                            return;
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are fetched remotely by their
                // URI.
                RemoteInfoTask task = new RemoteInfoTask(infoCallback);
                this.loadTask = task;
                task.execute(new String[]{item.uri});
                return;
            } else if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Registers a new playlist description (id, automatic source, current modes and this
     * activity's class) with the manager. It then asks the manager service to expand it from the
     * four resource arrays and save it to the JSON file afterwards. Refresh progress shows until
     * PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps073.Audio317809.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio317809_PlaylistManager.class);
        Builder builder = new Builder(this);
        builder.id = "Audio317809/playlist_793331_57219_317809";
        builder.source = PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = getClass().getName();
        Audio317809_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.FILES_RES_ID", R.array.Audio317809_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio317809_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio317809_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio317809_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.FILENAME", "Audio317809_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshButton();
    }

    /**
     * The list to save is handed over through the manager's static current playlist before the
     * SAVE intent starts, so the manager must read it only after that.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps073.Audio317809.PlaylistManager.action.SAVE", null, this, Audio317809_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.FILENAME", "Audio317809_playlist.json");
        Audio317809_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * The LOAD result comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the
     * receiver expand the playlist instead.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps073.Audio317809.PlaylistManager.action.LOAD", null, this, Audio317809_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.FILENAME", "Audio317809_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * On the first call it creates the adapter with this activity as context, click listener and
     * context-menu listener; later calls only swap the list. The scroll position saved under
     * "listIndex" is restored, defaulting to the top.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio317809));
            } else {
                AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences sharedPreferences = getPreferences(Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                int position = sharedPreferences.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(position);
                }
            }
            // The one autoplay check runs here only if the service connected before the playlist
            // arrived; otherwise onServiceConnected runs it.
            if (this.initialLoad && this.playlist != null && this.audioService != null) {
                boolean continuePlaying = this.playlist.isSameAs(this.audioService.getPlaylist());
                // On the first create, playback starts at track 0 when the service is
                // stopped, or when it is paused on a different list.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !continuePlaying)) {
                    playTrack(0);
                }
                this.initialLoad = false;
            }
        }
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing manager counts as having telephony.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Checks, in order, that external storage is mounted, a list exists, the index is valid, the
     * item is not a live stream, and either the device has a phone radio or the type is not a
     * ringtone. Each failed check shows its own toast. Only when all pass does SetRingtoneService
     * receive the item, folder and type.
     */
    private void setAsRingtone(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
                } else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps073.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps073.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.E.L.I.lab.dev3939.andapps073.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                } else {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(ringtoneType)}), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three types used by the context menu are named; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds only once per start. BIND_AUTO_CREATE creates the service if it is not running,
        // and the START action intent doubles as the bind intent.
        if (!(this.serviceBound || this.serviceBindRequested)) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps073.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        // Registers for player state, now-playing text, position, track-change and error
        // broadcasts; AudioServiceReceiver acts on them only while the player holds this screen's
        // list.
        if (this.serviceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.E.L.I.lab.dev3939.andapps073.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps073.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps073.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps073.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.E.L.I.lab.dev3939.andapps073.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.serviceReceiver = new AudioServiceReceiver();
            if (this.serviceReceiver != null) {
                registerReceiver(this.serviceReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps073.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.E.L.I.lab.dev3939.andapps073.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, filter);
            }
        }
        if (this.playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps073.Audio317809.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps073.Audio317809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps073.Audio317809.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps073.Audio317809.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps073.Audio317809.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, filter);
            }
        }
        // Runs even before the service connects; in that case it only disables the seek bar.
        updateSeekBar();
    }

    /**
     * Re-reads the seek bar on every call. The bar is disabled unless the player holds this list.
     * When the player is prepared, it fills the maximum, position, both time labels and the title,
     * starts the one-second refresh if playing and attaches the drag listener. It ends by syncing
     * the play and pause buttons.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlaylistCurrent()) {
                this.seekBar.setEnabled(false);
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getCurrentPosition();
                // A position of -1 shows as 0 and "0:00"; an unknown duration of -1 shows as
                // "0:00" too.
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
                int duration = this.audioService.getDuration();
                if (duration != -1) {
                    setTotalTimeText(TimeFormatter.format(duration));
                } else {
                    setTotalTimeText("0:00");
                }
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressRunnable, 1000);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // A user drag seeks the player only when it holds this list; otherwise only
                    // the time label follows the drag.
                    if (fromUser && audioService != null) {
                        if (isPlaylistCurrent()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on every stop, unless the manager is already saving.
        if (this.playlistExpandable && !Audio317809_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheCheckTask != null) {
            this.cacheCheckTask.cancel(true);
            this.cacheCheckTask = null;
        }
        // A bind still waiting for its connection, or one that lost it, is unbound too.
        if (this.serviceBound || this.serviceBindRequested) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }
        if (this.serviceReceiver != null) {
            unregisterReceiver(this.serviceReceiver);
            this.serviceReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // The cached views are dropped so the next lookup finds them fresh, and the refresh
        // progress is collapsed.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A load still running would call back into a destroyed activity, so it is cancelled here,
        // and the service reference is released.
        if (this.loadTask != null) {
            this.loadTask.cancel(true);
            this.loadTask = null;
        }
        this.pendingTrack = null;
        this.audioService = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to an expandable screen, a list the manager reports as EXPANDED is expanded
        // again, and a SAVED one is reloaded if younger than 86400000 ms (24 hours).
        if (this.playlistExpandable) {
            AdHelper.resume();
            PlaylistStatus status = Audio317809_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(86400000);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        View v;
        // A load still in progress is saved as its track, so onCreate and the restored dialog 3
        // start it again.
        if (this.pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingTrack);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            v = this.trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                this.trackInfoScrollY = v.getScrollY();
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
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list scroll position and the player state whenever the screen leaves the
        // foreground.
        savePlaylistPosition();
        this.retainedInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio317809_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated controls keep the id from their own layout instead of taking
            // the stub's id.
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        indicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameRes == -1) {
            this.appNameRes = AppInfo.getNameRes(this);
        }
        // True when the previous instance was loading or showing track info; onCreate then passes
        // a maximum age of 0 to the playlist load.
        boolean creatingInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingTrack != null) {
                creatingInfo = true;
            } else {
                creatingInfo = this.showingTrackInfo;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        boolean firstCreate;
        if (savedInstanceState == null) {
            firstCreate = true;
        } else {
            firstCreate = false;
        }
        this.initialLoad = firstCreate;
        // While the manager is already loading, no new load starts. A first create only works out
        // whether the list is expandable, and an expansion in progress shows the refresh spinner.
        if (Audio317809_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio317809_track_types, R.array.Audio317809_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio317809_PlaylistManager.isExpanding(this)) {
                showRefreshButton();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio317809_track_types, R.array.Audio317809_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long maxAgeMillis;
                // A load after an interrupted info request uses maximum age 0; otherwise the saved
                // list is accepted if younger than 86400000 ms (24 hours).
                if (this.showingTrackInfo || creatingInfo) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = 86400000;
                }

                startPlaylistLoad(maxAgeMillis);
            } else {
                // A list that cannot be expanded is built synchronously from the four resource
                // arrays and shown at once, with no manager round trip.
                Builder builder = new Builder(this);
                builder.id = "Audio317809/playlist_793331_57219_317809";
                builder = builder.addTracks(this, R.array.Audio317809_track_files, R.array.Audio317809_track_titles, R.array.Audio317809_track_descriptions, R.array.Audio317809_track_types);
                builder.source = PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();
                this.playlist = builder.build();
                refreshPlaylistView();
            }
        }
        // The volume keys control media volume.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take its tints from the toolbar theme until the toolbar swatch
        // supplies a colour.
        applyThemeColors(-1);
    }

    private void savePlaylistPosition() {
        if (this.layoutManager != null) {
            // -1 means no row is fully visible, so position 0 is stored instead.
            int firstVisiblePosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisiblePosition);
                    // The player state name and current index are stored next to the scroll
                    // position in the activity's own preferences.
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playerState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * If the menu is ready, the refresh item's action view expands now; otherwise the request is
     * kept in startProgressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshButton() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;
            return;
        }
        this.startProgressWhenReady = true;
    }

    /**
     * Collapses the refresh action view if one exists, and always drops any deferred request.
     */
    void hideRefreshButton() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.startProgressWhenReady = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Walks the playlist against the cache service. It marks cached entries incomplete when caching
     * is off or their file is gone, requeues queued downloads when forced, and moves cached items
     * into a state that matches the player. It returns TRUE when anything changed so the list is
     * redrawn on the UI thread.
     */
    final class CacheCheckTask extends AsyncTask {
        /**
         * The activity whose playlist, cache service and player the task reads.
         */
        Audio317809 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object objResult) {
            Boolean result = (Boolean) objResult;
            // Rows are redrawn only when the task was not cancelled and something actually
            // changed.
            if (!isCancelled() && result && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to check, and FALSE is
            // returned.
            if (this.activity.playlist == null || this.activity.cacheService == null) {
                return new Boolean(false);
            }
            boolean cacheEnabled = CachePolicy.isCacheEnabled();
            boolean forceQueue = CachePolicy.isAutoDownloadEnabled();
            if (this.activity.audioService != null) {
                boolean isCurrentPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                // When the player is on another list, the empty item stands in for the current
                // item, so each row is compared with an empty item.
                AudioItem currentItem = isCurrentPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                int size = this.activity.playlist.size();
                for (int i = 0; i < size; i++) {
                    if (isCancelled()) {
                        break;
                    }
                    AudioItem item = this.activity.playlist.getItem(i);
                    if (item != null) {
                        String path = item.uri;
                        boolean isCurrentTrack = item.matches(currentItem);
                        if (this.activity.cacheService.contains(path)) {
                            CacheItem cacheItem = this.activity.cacheService.getItem(path);
                            if (cacheItem.cached) {
                                boolean staysComplete;
                                // A cached entry stays complete while caching is enabled and its
                                // file still exists on disk; otherwise it is marked incomplete.
                                if (cacheEnabled && this.activity.cacheService != null && path != null && path.length() > 0 && new File(this.activity.cacheService.getPath(path)).exists()) {
                                    staysComplete = true;
                                } else {
                                    staysComplete = false;
                                }
                                if (staysComplete == false) {
                                    this.activity.cacheService.setComplete(path, false);
                                    changed = true;
                                }
                            }
                            CacheState state = cacheItem.state;
                            if (forceQueue && state == CacheState.QUEUED) {
                                if (item.isDownloadable() && item.type.isLiveStream() == false) {
                                    this.activity.cacheService.download(item.uri, false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING) && (isCurrentPlaylist == false || isCurrentTrack == false)) {
                                this.activity.cacheService.setState(path, CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // This runs after the cached and state checks, so the current track's state
                        // always ends up matching the player, even when it has no cache entry yet.
                        if (isCurrentPlaylist && isCurrentTrack) {
                            if (this.activity.audioService.isPlaying()) {
                                if (this.activity.audioService.isStreaming()) {
                                    this.activity.cacheService.setState(path, CacheState.STREAMING);
                                    changed = true;
                                } else {
                                    this.activity.cacheService.setState(path, CacheState.PLAYING);
                                    changed = true;
                                }
                            } else if (this.activity.audioService.isPaused()) {
                                this.activity.cacheService.setState(path, CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a player, only the completeness check for cached files runs.
                int size = this.activity.playlist.size();
                for (int i = 0; i < size; i++) {
                    if (!isCancelled()) {
                        AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (this.activity.cacheService.contains(path) && this.activity.cacheService.getItem(path).cached) {
                                boolean staysComplete;
                                if (cacheEnabled && this.activity.cacheService != null && path != null && path.length() > 0 && new File(this.activity.cacheService.getPath(path)).exists()) {
                                    staysComplete = true;
                                } else {
                                    staysComplete = false;
                                }
                                if (staysComplete == false) {
                                    this.activity.cacheService.setComplete(path, false);
                                    changed = true;
                                }
                            }
                        }
                    } else {
                        break;
                    }
                }
            }
            return new Boolean(changed);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Every broadcast is ignored unless the player holds this screen's list. After a state change,
     * the rows are always redrawn so their status icons follow the player.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlaylistCurrent()) {
                String stateName;
                int playerType;
                RecyclerView.Adapter adapter;
                if ("com.E.L.I.lab.dev3939.andapps073.broadcast.STATE_CHANGED".equals(action)) {
                    stateName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.extra.STATE");
                    playerType = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps073.extra.PLAYER_TYPE", 0);
                    switch (PlaybackState.valueOf(stateName)) {
                        // Preparing shows the new title and the pause button, stops the blink and
                        // resets the position to 0.
                        case Preparing:
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;

                        // Stopped resets the position and shows play. It clears the title unless
                        // that title is the no_track text.
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            updatePlayPauseButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;

                        // Playing refreshes the whole seek bar (which restarts the one-second
                        // updates), shows pause and stops the blink.
                        case Playing:
                            updateSeekBar();
                            updatePlayPauseButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;

                        // Paused shows play and makes the time label blink.
                        case Paused:
                            updatePlayPauseButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;

                        default:
                            break;
                    }
                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.E.L.I.lab.dev3939.andapps073.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The local named playerType is reused here to hold the SEEK_POSITION
                        // extra in milliseconds.
                        playerType = intent.getIntExtra("com.E.L.I.lab.dev3939.andapps073.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(playerType);
                        setCurrentTimeText(TimeFormatter.format(playerType));
                    }
                } else if ("com.E.L.I.lab.dev3939.andapps073.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    stateName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.extra.NOW_PLAYING_TEXT");
                    // Empty text becomes the no_track text. While the player is stopped, new text
                    // is replaced with "" unless the current title is the no_track text.
                    if (stateName == null || stateName.length() == 0) {
                        stateName = getString(R.string.no_track);
                    } else if (audioService != null) {
                        if (audioService.getPlaybackState() == PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    stateName = "";
                                }
                            }
                        }
                    }
                    setTrackTitle(stateName);
                } else if (!"com.E.L.I.lab.dev3939.andapps073.broadcast.TRACK_CHANGED".equals(action)
                        && "com.E.L.I.lab.dev3939.andapps073.broadcast.ERROR".equals(action)) {
                    stateName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.extra.ERROR_MESSAGE");
                    if (stateName != null) {
                        setTrackTitle(stateName);
                    }
                }
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts: a loaded or expanded list replaces the local
     * one, a failed load triggers an expansion, and an expansion error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.E.L.I.lab.dev3939.andapps073.Audio317809.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old list before it is replaced. It stays false when the
                // service is not bound, so the setPlaylist call below never runs on a null
                // service.
                boolean serviceHasSameList = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        serviceHasSameList = true;
                    }
                }
                final RepeatMode repeatMode = getRepeatMode();
                final ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio317809_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    // The stored modes override whatever the manager's list carries.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistFromManager(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A freshly loaded list is saved back at once; the expanded branch below skips
                    // this because expansion already saves.
                    savePlaylist();
                    if (serviceHasSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlaylistCurrent() && audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.E.L.I.lab.dev3939.andapps073.Audio317809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.E.L.I.lab.dev3939.andapps073.Audio317809.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceHasSameList = false;
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSameAs(playlist)) {
                        serviceHasSameList = true;
                    }
                }
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist pl = Audio317809_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    applyPlaylistFromManager(playlist);
                    refreshPlaylistView();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (serviceHasSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // The refresh spinner is hidden even when the manager supplied no list.
                hideRefreshButton();
            } else if (!"com.E.L.I.lab.dev3939.andapps073.Audio317809.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.E.L.I.lab.dev3939.andapps073.Audio317809.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws on a status name that is not a PlaylistStatus; only
                    // ERROR_EXPANDING has an effect.
                    switch (PlaylistStatus.valueOf(statusName)) {
                        case ERROR_EXPANDING:
                            hideRefreshButton();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.E.L.I.lab.dev3939.andapps073.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.E.L.I.lab.dev3939.andapps073.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    static {
        // Runs once when the class loads, so all instances share one theme helper.
        sharedHelper = new AndromoActivity.ThemeHelper();
        firstLaunch = true;
    }
}
