/*
 * Runs one playlist screen. On create it builds the playlist straight from resource arrays, or,
 * when the tracks can be expanded, asks Audio317396_PlaylistManager to load a saved copy and
 * learns the outcome through PlaylistManagerReceiver broadcasts. While started it binds
 * AudioService, and the screen and service share a playlist, so a tapped row sets the current
 * index and sends the service a play intent. Track info goes through two managed dialogs: the
 * context menu stores pendingTrack and shows progress dialog 3, onPrepareDialog starts the lookup
 * that fits the track, and the result fills the trackInfo fields before info dialog 2 shows them.
 * On stop it saves an expandable playlist, unbinds and unregisters.
 */
package com.E.L.I.lab.dev3939.andapps073;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Player screen of the Audio317396 playlist, a twin of Audio317393 with fewer jobs: it shows its
 * tracks as Audio317396_PlaylistManager loads, expands (Refresh) and saves them, plays a tapped
 * track through AudioService, and shows a track's info, looked up through its helper classes
 * Audio317396_ShoutcastTrackInfoListener, _TrackMetadataCallback, _FallbackTrackInfoTask and
 * _TrackInfoFailureTask.
 */
public class Audio317396 extends AndromoActivity implements AudioListAdapter.OnTrackClickListener, AudioListAdapter.OnTrackContextMenuListener {

    /**
     * Backs isParentReachable: the Up button and up navigation are offered only under a theme that
     * defines colorPrimary.
     */
    private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();
    /**
     * True while the info dialog is meant to show; onPrepareDialog fills dialog 2 only then, and
     * its OK button or a cancel sets it false.
     */
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog for id 2 and null until then, so onPrepareDialog checks it before
     * filling fields.
     */
    private View trackInfoView;
    /**
     * The lookup running behind dialog 3, kept so the dialog's cancel or onDestroy can cancel it;
     * null when no lookup runs.
     */
    InfoLoadTask trackInfoTask;

    private ServiceConnection playerConnection;
    volatile String lastBadHtml;
    /**
     * Whether the track types need the PlaylistManager service; it decides loading in onCreate,
     * reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * A refresh-progress request made before the options menu existed; onCreateOptionsMenu replays
     * it once refreshMenuItem is set.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the Refresh item stays in the menu; it is set only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * Texts of the info dialog, set by the lookup callbacks before dialog 2 is shown and read in
     * onPrepareDialog; a null or empty one hides its field.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Scroll offset the info dialog is put at each time it is prepared; refreshTrackInfoFields
     * sets it back to 0.
     */
    int trackInfoScrollY;
    /**
     * Track whose info was asked for from the context menu; onPrepareDialog for id 3 reads it, and
     * clearTrackInfoRequest or onDestroy drops it.
     */
    AudioItem pendingTrack;

    /**
     * Refresh item whose action view is expanded as a busy sign while the manager works; null
     * before the menu exists or when Refresh was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Null until built or loaded. When it matches the service's playlist, the service's object
     * replaces it, so both share one current index.
     */
    private Playlist playlist;
    /**
     * Set when the service connects and nulled in onDestroy; playTrackAt and the receiver check it
     * before use.
     */
    private AudioService audioService;
    /**
     * True from connection until a disconnect or onStop's unbind.
     */
    private boolean serviceBound;
    /**
     * Marks a bind already asked for, so onStart does not bind again while the connection is still
     * pending.
     */
    private boolean serviceStartRequested;

    /**
     * Made when the activity is constructed, so posted runnables run on that thread, where the
     * dialogs and views are touched.
     */
    private final Handler handler;
    /**
     * Non-null exactly while registered: set in onStart, unregistered and nulled in onStop.
     */
    private PlaylistManagerReceiver playlistReceiver;
    protected RecyclerView recyclerView;

    protected LinearLayoutManager layoutManager;

    public Audio317396() {

        super();

        this.serviceBound = false;
        this.serviceStartRequested = false;

        this.handler = new Handler();

        this.playerConnection = new ServiceConnection() {

            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder binder) {

                ServiceBinder serviceBinder = (ServiceBinder) binder;
                // The binder hands out the running service; from here on playTrackAt and the
                // receiver can reach it.
                Audio317396.this.audioService = (AudioService) serviceBinder.serviceRef.get();
                Audio317396.this.serviceBound = true;

                // An empty service playlist is replaced by this one; a matching one is adopted, so
                // the activity and the service share one current index. Another screen's playlist
                // is left alone.
                if (Audio317396.this.playlist != null) {

                    Playlist servicePlaylist = Audio317396.this.audioService.getPlaylist();

                    if (servicePlaylist == null || servicePlaylist.size() == 0) {

                        Audio317396.this.audioService.setPlaylist(Audio317396.this.playlist);

                    }
                    else if (Audio317396.this.playlist.isSameAs(servicePlaylist) == true) {

                        Audio317396.this.playlist = servicePlaylist;
                        // The adapter is pointed at the adopted object so its rows follow the
                        // service's current track.
                        Audio317396.this.setupPlaylistAdapter();

                    }

                }

                return;

            }

            @Override
            public final void onServiceDisconnected(final ComponentName name) {

                // Only the flag drops; audioService keeps its last value until onDestroy clears
                // it.
                Audio317396.this.serviceBound = false;

                return;

            }

        };

        return;

    }

    /**
     * Asks the manager to build the full playlist from the four track resource arrays and save it
     * when done. A playlist carrying only this screen's id, source and class is handed over first
     * through the manager's static slot. The result comes back as a PLAYLIST_EXPANDED or ERROR
     * broadcast, and the refresh progress shows until then.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps073.Audio317396.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio317396_PlaylistManager.class);
        Playlist.Builder playlistBuilder = new Playlist.Builder(this);
        playlistBuilder.id = "Audio317396/playlist_793331_57219_317396";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.activityClassName = this.getClass().getName();
        Audio317396_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.FILES_RES_ID", R.array.Audio317396_track_files);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio317396_track_titles);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio317396_track_descriptions);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio317396_track_types);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.FILENAME", "Audio317396_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.showRefreshAction();

        return;

    }

    /**
     * Package-visible so the track-info helpers can call it; it also cancels a progress request
     * still waiting for the menu.
     */
    void hideRefreshAction() {

        if (this.refreshMenuItem != null) {

            MenuItemCompat.collapseActionView(this.refreshMenuItem);

        }

        this.startProgressWhenReady = false;

        return;

    }

    /**
     * Asks the manager to read the saved playlist file, passing how old it may be in milliseconds;
     * the answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which leads the receiver
     * to expand instead.
     */
    private void loadPlaylist(long maxAge) {

        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps073.Audio317396.PlaylistManager.action.LOAD", null, this, Audio317396_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.FILENAME", "Audio317396_playlist.json");
        intent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        this.startService(intent);

        return;

    }

    /**
     * Marks position as current, then plays only when both the adapter has a track there and the
     * service is connected; otherwise the index changes but nothing plays.
     */
    private void playTrackAt(int position) {

        if (this.playlist != null) {

            this.playlist.setCurrentIndex(position);

        }

        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();

        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(position) : null;

        if (track != null && this.audioService != null) {

            this.audioService.setPlaylist(this.playlist);
            // A play started by the user resets the service's retryCount and turns auto resume
            // off.
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);

            // The play action and class come from the connected service, so the intent goes to
            // that service with the chosen index.
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.TRACK_INDEX", position);
            this.startService(intent);
            // The row of the new current track is shown in bold.
            adapter.notifyDataSetChanged();

        }

        return;

    }

    /**
     * Hands the current playlist to the manager and asks it to write the file.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps073.Audio317396.PlaylistManager.action.SAVE", null, this, Audio317396_PlaylistManager.class);
        intent.putExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.FILENAME", "Audio317396_playlist.json");
        // The static slot is filled before startService, so the manager can find the playlist when
        // it handles SAVE.
        Audio317396_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);

        return;

    }

    /**
     * The adapter is created once; later calls only swap its playlist. Nothing happens before
     * recyclerView is set in onCreate.
     */
    private void setupPlaylistAdapter() {

        if (this.recyclerView != null) {

            if (this.recyclerView.getAdapter() == null) {

                this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio317396));

            }
            else {

                AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();

                if (adapter != null) {

                    adapter.setPlaylist(this.playlist);

                }

            }

        }

        return;

    }

    /**
     * Expands the refresh action view now, or, before the menu exists, sets startProgressWhenReady
     * so onCreateOptionsMenu does it later.
     */
    private void showRefreshAction() {

        if (this.refreshMenuItem != null) {

            MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.startProgressWhenReady = false;

        }
        else {

            this.startProgressWhenReady = true;

        }

        return;

    }

    /**
     * Shows a live stream's info. The request is cleared at once; the rest runs on the handler's
     * thread, where it drops dialog 3, builds the title and status text, blanks artist, album and
     * year, and shows dialog 2.
     */
    void showTrackInfo(final AudioItem track, final ShoutcastInfo info) {

        this.clearTrackInfoRequest();

        if (this.handler != null) {

            this.handler.post(new Runnable() {

                @Override
                public final void run() {

                    Audio317396.this.removeDialog(3);

                    // The result of empty() is compared by reference, so only that object, or
                    // null, counts as no info.
                    if (info != null && info != ShoutcastInfo.empty()) {

                        String lineSeparator = System.getProperty("line.separator");

                        // With a song title the heading has three lines: for track "Station" and
                        // song "Tune" it is Station, an empty line, then Tune.
                        if (info.getSongTitle().length() > 0) {

                            Audio317396.this.trackInfoTitle = track.title + lineSeparator + lineSeparator + info.getSongTitle();

                        }
                        else {

                            Audio317396.this.trackInfoTitle = track.title;

                        }

                        // Five lines: online when status is non-zero and offline otherwise, then
                        // current and unique listeners, peak, maximum and bitrate.
                        Audio317396.this.trackInfoShoutcast = new StringBuilder().append((info.status != 0 ? Audio317396.this.getString(R.string.metadata_status_online) : Audio317396.this.getString(R.string.metadata_status_offline))).append(lineSeparator).append(Audio317396.this.getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator).append(Audio317396.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineSeparator).append(Audio317396.this.getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineSeparator).append(Audio317396.this.getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();

                    }
                    else {

                        Audio317396.this.trackInfoTitle = track.title;
                        Audio317396.this.trackInfoShoutcast = "";

                    }

                    Audio317396.this.trackInfoArtist = "";
                    Audio317396.this.trackInfoAlbum = "";
                    Audio317396.this.trackInfoYear = "";
                    Audio317396.this.trackInfoDescription = track.description;
                    Audio317396.this.refreshTrackInfoFields();
                    Audio317396.this.showingTrackInfo = true;
                    Audio317396.this.showDialog(2);

                    return;

                }

            });

        }

        return;

    }

    /**
     * The lookup is over: its task and the track it was for are let go.
     */
    void clearTrackInfoRequest() {

        // The task is only forgotten here, not cancelled; the progress dialog's cancel listener
        // cancels it before calling this.
        this.trackInfoTask = null;
        this.pendingTrack = null;

        return;

    }

    /**
     * New track info fields are shown from the top of the info dialog.
     */
    void refreshTrackInfoFields() {

        this.trackInfoScrollY = 0;

        return;

    }

    // One field of the info dialog: its heading, line and text show only when it has a value.
    private void setTrackInfoField(int headingId, int lineId, int textId, String value) {

        View heading = this.trackInfoView.findViewById(headingId);
        View line = this.trackInfoView.findViewById(lineId);
        TextView text = (TextView) this.trackInfoView.findViewById(textId);
        // Example: null or "" gives GONE for the heading, line and text; "1999" gives VISIBLE.
        int visibility = value == null || value.length() <= 0 ? View.GONE : View.VISIBLE;

        if (heading != null) {

            heading.setVisibility(visibility);

        }

        if (line != null) {

            line.setVisibility(visibility);

        }

        if (text != null) {

            text.setText(value);
            text.setVisibility(visibility);

        }

        return;

    }

    @Override
    public final void onTrackClick(int index) {

        // A negative index is ignored.
        if (index >= 0) {

            this.playTrackAt(index);

        }

        return;

    }

    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int index) {

        // Only a valid index gets a menu. A null track gets just the generic header and no item;
        // otherwise the Track info item uses group 6 and the track index as its id.
        if (this.playlist != null && this.playlist.isValidIndex(index)) {

            AudioItem track = this.playlist.getItem(index);

            if (track == null) {

                menu.setHeaderTitle(R.string.audio_context_menu_title);

            }
            else {

                menu.setHeaderTitle(track.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);

            }

        }

        return;

    }

    @Override
    protected String getActivityTitleForAnalytics() {

        return this.getString(R.string.Audio317396_activity_title);

    }

    @Override
    public String[] getParentClassNamesArray() {

        // Up navigation opens the first class in this resource array.
        return this.getResources().getStringArray(R.array.activity_000_classes);

    }

    @Override
    protected boolean isParentReachable() {

        // Same check as the Up button in the base onCreate, so the two always agree.
        return Audio317396.themeHelper.usesTheme(this, "material");

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        boolean handled;
        // The menu item id carries the track index (see onCreateTrackContextMenu). The group id
        // carries the action.
        int index = item.getItemId();

        // The index is checked again against the playlist as it is now, since the list may have
        // been replaced while the menu was open.
        if (item.getGroupId() == 6 && this.playlist != null && this.playlist.isValidIndex(index)) {

            AudioItem track = this.playlist.getItem(index);

            if (track != null) {

                // pendingTrack must be set before showDialog(3), because onPrepareDialog reads it
                // to choose the lookup.
                this.pendingTrack = track;
                this.showDialog(3);

            }

            // A group-6 item counts as handled even when no track is found at that index.
            handled = true;

        }
        else {

            handled = super.onContextItemSelected(item);

        }

        return handled;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The base onCreate calls setContentView, so the recycler is already there to be found
        // below.
        super.onCreate(savedInstanceState);
        this.setToolbarTitle(R.string.Audio317396_activity_title);

        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);

        // A load or expansion already under way is not started again; its broadcast will deliver
        // the playlist. Progress shows only when it is an expansion.
        if (Audio317396_PlaylistManager.isLoadingOrExpanding(this) == true) {

            this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio317396_track_types, R.array.Audio317396_track_files);

            if (Audio317396_PlaylistManager.isExpanding(this) == true) {

                this.showRefreshAction();

            }

        }
        else {

            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio317396_track_types, R.array.Audio317396_track_files);

            if (this.playlistExpandable == true) {

                this.needRefreshAction = true;

                // A saved playlist younger than a day is reused.
                this.loadPlaylist(86400000L);

            }
            else {

                // A playlist that cannot be expanded is built at once from the resource arrays,
                // with no manager and no file.
                Playlist.Builder playlistBuilder = new Playlist.Builder(this);
                playlistBuilder.id = "Audio317396/playlist_793331_57219_317396";
                Playlist.Builder tracksBuilder = playlistBuilder.addTracks(this, R.array.Audio317396_track_files, R.array.Audio317396_track_titles, R.array.Audio317396_track_descriptions, R.array.Audio317396_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.activityClassName = this.getClass().getName();
                this.playlist = tracksBuilder.build();
                this.setupPlaylistAdapter();

            }

        }

        // The volume keys set the music stream's volume on this screen.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        return;

    }

    /**
     * Id 2 is the info dialog, id 3 the indeterminate wait while a lookup runs. A managed dialog
     * is created once and kept, and onPrepareDialog runs before every show, so content is set
     * there and not here.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {

            case 2: {

                // Kept in trackInfoView so onPrepareDialog can fill the same view each time the
                // dialog is shown.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {

                        Audio317396.this.showingTrackInfo = false;

                        return;

                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {

                        Audio317396.this.showingTrackInfo = false;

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
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {

                        // Cancelling stops and forgets the running task. removeDialog drops the
                        // kept dialog, so the next lookup gets a new one.
                        if (Audio317396.this.trackInfoTask != null) {

                            Audio317396.this.trackInfoTask.cancel(true);
                            Audio317396.this.clearTrackInfoRequest();
                            Audio317396.this.removeDialog(3);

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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Of the list menu only Refresh is kept: this screen has no share, shuffle, repeat or stop.
        int[] unusedItems = {R.id.share, R.id.goto_current_track, R.id.shuffle_mode, R.id.repeat_mode, R.id.stop};

        for (int itemId : unusedItems) {

            menu.removeItem(itemId);

        }

        // Refresh stays only for expandable playlists; a progress request made before the menu
        // existed is replayed now that the item is known.
        if (this.needRefreshAction == true) {

            this.refreshMenuItem = menu.findItem(R.id.refresh);

            if (this.startProgressWhenReady == true) {

                this.showRefreshAction();

            }

        }
        else {

            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);

        }

        // The base adds nothing and returns true, so the menu is shown.
        return super.onCreateOptionsMenu(menuInflater, menu, false);

    }

    @Override
    protected void onDestroy() {

        super.onDestroy();

        // The connection is not unbound here; onStop has already done that. Only the lookup and
        // the references are dropped.
        if (this.trackInfoTask != null) {

            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;

        }

        this.pendingTrack = null;
        this.audioService = null;

        return;

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;

        if (item.getItemId() == R.id.refresh) {

            // Each tap starts a new expansion, even while one is under way.
            this.expandPlaylist();
            handled = true;

        }
        else {

            handled = false;

        }

        // Other items, such as Up, go to the base.
        return handled || super.onOptionsItemSelected(item);

    }

    /**
     * Runs before each show of a managed dialog: for 2 it fills the view from the trackInfo
     * fields, and for 3 it starts the lookup for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == 2) {

            // Fields are filled only while a show is meant and once onCreateDialog has inflated
            // the view.
            if (this.showingTrackInfo == true && this.trackInfoView != null) {

                TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);

                if (titleView != null) {

                    // A missing or empty title shows a placeholder text instead of a blank line.
                    if (this.trackInfoTitle == null || this.trackInfoTitle.length() <= 0) {

                        titleView.setText(this.getString(R.string.track_has_no_title));

                    }
                    else {

                        titleView.setText(this.trackInfoTitle);

                    }

                }

                this.setTrackInfoField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.trackInfoArtist);
                this.setTrackInfoField(R.id.album_heading, R.id.album_line, R.id.album_text, this.trackInfoAlbum);
                this.setTrackInfoField(R.id.year_heading, R.id.year_line, R.id.year_text, this.trackInfoYear);
                this.setTrackInfoField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, this.trackInfoShoutcast);
                this.setTrackInfoField(R.id.description_heading, R.id.description_line, R.id.description_text, this.trackInfoDescription);

                final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);

                if (scrollView != null) {

                    // The scroll is posted so it runs after the dialog has laid out its new
                    // content.
                    scrollView.post(new Runnable() {

                        @Override
                        public final void run() {

                            scrollView.scrollTo(0, Audio317396.this.trackInfoScrollY);

                        }

                    });

                }

            }

        }
        else if (id == 3) {

            // Copied to a final local so the callbacks keep the track after pendingTrack is
            // cleared.
            final AudioItem track = this.pendingTrack;

            if (track != null) {

                if (track.type.isLiveStream() == true) {

                    // The station's figures go to Audio317396_ShoutcastTrackInfoListener; a failed
                    // lookup also ends the wait, through Audio317396_TrackInfoFailureTask.
                    final Audio317396_ShoutcastTrackInfoListener streamListener = new Audio317396_ShoutcastTrackInfoListener(this, track);
                    RemoteMetadataTask metadataLoader = new RemoteMetadataTask(new RemoteMetadataTask.Listener() {

                        @Override
                        public final void onInfoReceived(ShoutcastInfo info) {

                            streamListener.onInfoReceived(info);

                            return;

                        }

                        @Override
                        public final void onError(String html, int code) {

                            // The error is passed on, then the request is cleared and the failure
                            // toast is posted to the handler's thread.
                            streamListener.onError(html, code);
                            Audio317396.this.clearTrackInfoRequest();
                            Audio317396.this.handler.post(new Audio317396_TrackInfoFailureTask(Audio317396.this));

                            return;

                        }

                    });
                    // Stored before execute so the progress dialog's cancel can stop it.
                    this.trackInfoTask = metadataLoader;
                    metadataLoader.execute(new String[]{track.uri});

                }
                else if (track.isAsset() == true) {

                    // An asset's tags are read from the bundled file; the callback shows the
                    // result.
                    AssetInfoTask assetTask = new AssetInfoTask(new Audio317396_TrackMetadataCallback(this, track));
                    this.trackInfoTask = assetTask;

                    try {

                        String fileName = track.uri;
                        // The playlist is still loading when the dialog is restored after a
                        // recreate; the asset is then looked for without a folder.
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder "audio" and uri "a.mp3" give "audio/a.mp3"; a null or
                        // empty folder gives "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});

                    }
                    catch (IOException e) {

                        // A missing or compressed asset cannot be read: the lookup failed.
                        e.printStackTrace();
                        this.clearTrackInfoRequest();
                        // Posted rather than run now because it removes dialog 3, which is being
                        // prepared in this very call.
                        this.handler.post(new Audio317396_TrackInfoFailureTask(this));

                    }

                }
                else if (track.isDownloadable() == true) {

                    // A downloadable track's tags are read from its uri.
                    RemoteInfoTask remoteTask = new RemoteInfoTask(new Audio317396_TrackMetadataCallback(this, track));
                    this.trackInfoTask = remoteTask;
                    remoteTask.execute(new String[]{track.uri});

                }
                else {

                    // A podcast feed entry is no file and no stream: it has only its title and
                    // description to show.
                    this.clearTrackInfoRequest();
                    // Also posted, since it removes dialog 3 and shows dialog 2 while dialog 3 is
                    // still being prepared.
                    this.handler.post(new Audio317396_FallbackTrackInfoTask(this, track));

                }

            }
            else {

                // No lookup is waiting (the dialog was restored with the activity): the progress
                // dialog is dropped.
                this.handler.post(new Runnable() {

                    @Override
                    public final void run() {

                        // Posted so the dialog is removed after this prepare call returns.
                        Audio317396.this.removeDialog(3);

                        return;

                    }

                });

            }

        }

        return;

    }

    /**
     * When the screen comes back from stopped, an expandable playlist is refreshed from the
     * manager's last status: EXPANDED expands again and SAVED reloads a file younger than a day.
     * Any other status changes nothing.
     */
    @Override
    protected void onRestart() {

        super.onRestart();

        if (this.playlistExpandable == true) {

            PlaylistStatus playlistStatus = Audio317396_PlaylistManager.readStatus(this);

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
    protected void onStart() {

        super.onStart();

        // The service is bound only once per start.
        if (!this.serviceBound && !this.serviceStartRequested) {

            this.serviceStartRequested = true;
            // BIND_AUTO_CREATE creates the service if it is not running. Player type 0 is sent
            // with the START action.
            Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps073.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.PLAYER_TYPE", 0);
            this.bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);

        }

        // The receiver lives from onStart to onStop, so broadcasts sent while stopped are not
        // received; onRestart asks the manager again.
        if (this.playlistReceiver == null) {

            IntentFilter filter = new IntentFilter("com.E.L.I.lab.dev3939.andapps073.Audio317396.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps073.Audio317396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps073.Audio317396.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps073.Audio317396.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.E.L.I.lab.dev3939.andapps073.Audio317396.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            this.registerReceiver(this.playlistReceiver, filter);

        }

        return;

    }

    @Override
    protected void onStop() {

        super.onStop();

        // Skipped while the manager is saving or expanding, since an expansion saves by itself.
        if (this.playlistExpandable && Audio317396_PlaylistManager.isSavingOrExpanding(this) != true) {

            this.savePlaylist();

        }

        // Unbinding resets serviceStartRequested so the next onStart binds again. A bind still
        // waiting for its connection, or one that lost it, is unbound too.
        if (this.serviceBound == true || this.serviceStartRequested == true) {

            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceStartRequested = false;

        }

        if (this.playlistReceiver != null) {

            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;

        }

        // The busy sign is collapsed when the screen stops; the menu shows it again only if a new
        // request sets startProgressWhenReady.
        this.hideRefreshAction();

        return;

    }

    @Override
    protected void setContentView() {

        // Called by the base onCreate before this class looks up its views.
        this.setContentView(R.layout.audio_main);

        return;

    }

    /**
     * Handles the manager's broadcasts: loaded or expanded brings in the new playlist, not loaded
     * starts an expansion, and an expansion error ends the progress. PLAYLIST_SAVED is registered
     * but causes no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String name = intent.getAction();

            if ("com.E.L.I.lab.dev3939.andapps073.Audio317396.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(name) == true || "com.E.L.I.lab.dev3939.andapps073.Audio317396.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(name) == true) {

                // The playlist comes through the manager's static slot, not in the intent.
                Playlist loaded = Audio317396_PlaylistManager.getCurrentPlaylist();

                if (loaded != null) {

                    // The service takes the new list only if it has none or holds the same one.
                    // Another screen's playlist in the service is left as it is.
                    if (Audio317396.this.audioService != null && (Audio317396.this.audioService.getPlaylist() == null || Audio317396.this.audioService.getPlaylist().isSameAs(Audio317396.this.playlist))) {

                        Audio317396.this.audioService.setPlaylist(loaded);
                        Audio317396.this.audioService.retryCount = 0;

                    }

                    // The screen takes the new list in every case, whatever the service keeps.
                    Audio317396.this.playlist = loaded;
                    Audio317396.this.setupPlaylistAdapter();

                    // A loaded list is saved again; an expanded one the manager saves itself.
                    if ("com.E.L.I.lab.dev3939.andapps073.Audio317396.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(name) == true) {

                        Audio317396.this.savePlaylist();

                    }

                }

                // The progress ends after an expansion even when no playlist came back.
                if ("com.E.L.I.lab.dev3939.andapps073.Audio317396.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(name) == true) {

                    Audio317396.this.hideRefreshAction();

                }

            }
            else if ("com.E.L.I.lab.dev3939.andapps073.Audio317396.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(name) == true) {

                Audio317396.this.expandPlaylist();

            }
            else if ("com.E.L.I.lab.dev3939.andapps073.Audio317396.PlaylistManager.broadcast.ERROR".equals(name) == true) {

                String status = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.STATUS");

                // Only an expansion error ends the progress; other error statuses leave it
                // showing.
                if (status != null && PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {

                    Audio317396.this.hideRefreshAction();

                }

            }

            return;

        }

    }

}
