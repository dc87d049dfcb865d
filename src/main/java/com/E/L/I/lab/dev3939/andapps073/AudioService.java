package com.E.L.I.lab.dev3939.andapps073;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;

/**
 * Playback service: plays the tracks of the playlist a screen hands it, one at a time, on a
 * MediaPlayer. Screens bind to it (action START) and reach it through a {@link ServiceBinder},
 * drive it with the play, pause, stop, previous and next intents, and follow it through its
 * broadcasts (category DEFAULT): STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED,
 * TRACK_CHANGED and ERROR.
 */
public class AudioService extends Service {

    private static final String TAG = "AudioService";

    private static final String ACTION_PLAY = "com.E.L.I.lab.dev3939.andapps073.audio.action.PLAY";
    private static final String ACTION_PAUSE = "com.E.L.I.lab.dev3939.andapps073.audio.action.PAUSE";
    private static final String ACTION_STOP = "com.E.L.I.lab.dev3939.andapps073.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "com.E.L.I.lab.dev3939.andapps073.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "com.E.L.I.lab.dev3939.andapps073.audio.action.NEXT";

    private static final String BROADCAST_STATE_CHANGED = "com.E.L.I.lab.dev3939.andapps073.broadcast.STATE_CHANGED";
    private static final String BROADCAST_POSITION_CHANGED = "com.E.L.I.lab.dev3939.andapps073.broadcast.POSITION_CHANGED";
    private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.E.L.I.lab.dev3939.andapps073.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String BROADCAST_TRACK_CHANGED = "com.E.L.I.lab.dev3939.andapps073.broadcast.TRACK_CHANGED";
    private static final String BROADCAST_ERROR = "com.E.L.I.lab.dev3939.andapps073.broadcast.ERROR";

    private static final String EXTRA_TRACK_INDEX = "com.E.L.I.lab.dev3939.andapps073.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.E.L.I.lab.dev3939.andapps073.extra.PLAYER_TYPE";
    private static final String EXTRA_STATE = "com.E.L.I.lab.dev3939.andapps073.extra.STATE";
    private static final String EXTRA_CURRENT_ITEM = "com.E.L.I.lab.dev3939.andapps073.extra.CURRENT_ITEM";
    private static final String EXTRA_SEEK_POSITION = "com.E.L.I.lab.dev3939.andapps073.extra.SEEK_POSITION";
    private static final String EXTRA_NOW_PLAYING_TEXT = "com.E.L.I.lab.dev3939.andapps073.extra.NOW_PLAYING_TEXT";
    private static final String EXTRA_ERROR_MESSAGE = "com.E.L.I.lab.dev3939.andapps073.extra.ERROR_MESSAGE";

    /** Times a track is prepared again after the player fails on it, before ERROR is sent. */
    private static final int MAX_RETRIES = 3;

    /**
     * Sent by name in the STATE extra, so receivers compare against these exact spellings.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    /**
     * Retries made after player errors on the current track; screens set it back to 0 when they
     * ask for playback, and the service when it moves on by itself.
     */
    public int retryCount;

    /**
     * One object serves every player callback and the focus requests. abandonAudioFocus must get
     * the same object that requestAudioFocus did.
     */
    private final PlayerListener listener = new PlayerListener();
    private Playlist playlist;
    private MediaPlayer player;
    private PlaybackState state = PlaybackState.Stopped;
    /** True while the player holds a prepared track (playing or paused). */
    private boolean prepared;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private int playerType;
    /** Set when a passing loss of audio focus paused playback, which then resumes with the focus. */
    private boolean autoResume;

    @Override
    public IBinder onBind(Intent intent) {
        // Keeps the previous player type when the binding intent carries none.
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        return new ServiceBinder<AudioService>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
        if (ACTION_PLAY.equals(action)) {
            // Without a TRACK_INDEX extra the playlist's current index is used, and play treats -1
            // as the first track.
            play(intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1));
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREVIOUS.equals(action) && playlist != null) {
            // Ignored without a playlist. Both always prepare the track again, even when the index
            // does not move.
            playlist.previous();
            startTrack(playlist.getCurrentIndex());
        } else if (ACTION_NEXT.equals(action) && playlist != null) {
            playlist.next(Playlist.AdvanceReason.MANUAL);
            startTrack(playlist.getCurrentIndex());
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        getAudioManager().abandonAudioFocus(listener);
        super.onDestroy();
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * True when the current track comes over the network (a remote file or a live stream).
     */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    /**
     * The track last handed to the player, or null before the first one.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The current track's title (its uri when it has none); empty when stopped.
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    /**
     * Position in the current track in ms, -1 when no track is prepared.
     */
    public int getCurrentPosition() {
        // Guarded by prepared, so the player is never asked while idle or still preparing.
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Length of the current track in ms, -1 when no track is prepared.
     */
    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int position) {
        if (prepared) {
            player.seekTo(position);
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /**
     * Whether playback paused by a passing loss of audio focus resumes when the focus returns.
     */
    public void setAutoResume(boolean autoResume) {
        this.autoResume = autoResume;
    }

    /**
     * Plays the track at index (-1: the first one). The track already in the player is not
     * started again: paused, it resumes.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = 0;
        }
        // The same track is already loaded (preparing, playing or paused): only the index is
        // updated, and a playing or preparing track carries on untouched.
        if (state != PlaybackState.Stopped && playlist.isValidIndex(index)
                && AudioItem.areSame(currentItem, playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            if (state == PlaybackState.Paused) {
                resume();
            }
        } else {
            startTrack(index);
        }
    }

    /**
     * Makes the track at index current and prepares it; it starts playing once prepared.
     */
    private void startTrack(int index) {
        if (!playlist.isValidIndex(index)) {
            return;
        }
        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);
        // TRACK_CHANGED is sent only for a different track. A retry or a restart of the same track
        // sends none.
        boolean changed = !AudioItem.areSame(item, currentItem);
        currentItem = item;
        if (changed) {
            broadcast(new Intent(BROADCAST_TRACK_CHANGED).putExtra(EXTRA_TRACK_INDEX, index));
        }
        // A track with an empty title shows its uri, such as a stream's URL.
        setNowPlayingText(TextUtils.isEmpty(item.title) ? item.uri : item.title);
        // Cleared before reset, so getCurrentPosition, getDuration and seekTo leave the player
        // alone until onPrepared.
        prepared = false;
        // Created once and reused; reset returns it to idle so setDataSource can be called again.
        if (player == null) {
            player = new MediaPlayer();
            player.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // A partial wake lock keeps the CPU running during playback with the screen off.
            player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            player.setOnPreparedListener(listener);
            player.setOnCompletionListener(listener);
            player.setOnErrorListener(listener);
            player.setOnSeekCompleteListener(listener);
        } else {
            player.reset();
        }
        setState(PlaybackState.Preparing);
        try {
            if (item.isAsset()) {
                // The asset uri is relative to the playlist folder: folder "music" and uri "a.mp3"
                // open "music/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                try {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                } finally {
                    fd.close();
                }
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once. onPrepared starts playback, and a preparation failure comes to
            // onError.
            player.prepareAsync();
        } catch (IOException e) {
            Log.w(TAG, "cannot open " + item.uri, e);
            // A source that cannot be opened gives up at once, with no retries.
            fail();
        }
    }

    private void startPlayer() {
        // Focus is requested every time playback starts, and playback starts whatever the request
        // returns.
        getAudioManager().requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        player.start();
        setState(PlaybackState.Playing);
    }

    private void resume() {
        // Cleared on every resume, whether asked for or after focus returns, so one focus return
        // resumes only once.
        autoResume = false;
        if (prepared) {
            startPlayer();
        } else {
            // Still being prepared: onPrepared starts it.
            setState(PlaybackState.Preparing);
        }
    }

    private void pause() {
        // Only the state changes while preparing, and onPrepared then leaves the track paused.
        // When already paused or stopped, nothing happens.
        if (state == PlaybackState.Playing) {
            player.pause();
            setState(PlaybackState.Paused);
        } else if (state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        if (player != null) {
            // Reset, not released: the player is kept for the next track, and onDestroy releases
            // it.
            player.reset();
        }
        prepared = false;
        autoResume = false;
        getAudioManager().abandonAudioFocus(listener);
        // Stopped is broadcast only on a change, so a repeated stop sends no second STATE_CHANGED.
        if (state != PlaybackState.Stopped) {
            setState(PlaybackState.Stopped);
        }
        setNowPlayingText("");
        // stopSelf ends the started state; while screens are still bound, the service stays alive.
        stopSelf();
    }

    /**
     * Gives up on the current track: stops, then tells the screens which track failed.
     */
    private void fail() {
        // The message is built before stop clears nowPlayingText, so it names the failed track.
        String message = getString(R.string.unable_to_play, nowPlayingText);
        stop();
        // ERROR is sent after the Stopped broadcast.
        broadcast(new Intent(BROADCAST_ERROR).putExtra(EXTRA_ERROR_MESSAGE, message));
    }

    private void setState(PlaybackState newState) {
        state = newState;
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        // currentItem is not cleared by stop, so a Stopped broadcast still carries the last track.
        intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        // Only a different text is broadcast; restarting the same track sends nothing.
        if (!TextUtils.equals(text, nowPlayingText)) {
            nowPlayingText = text;
            broadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).putExtra(EXTRA_NOW_PLAYING_TEXT, text));
        }
    }

    private void broadcast(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(intent);
    }

    private AudioManager getAudioManager() {
        return (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    }

    private class PlayerListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
            MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener, AudioManager.OnAudioFocusChangeListener {

        @Override
        public void onPrepared(MediaPlayer mp) {
            // Set before the state check, so a track paused during preparation can still report
            // its position and duration.
            prepared = true;
            // A track paused while it was being prepared stays paused.
            if (state == PlaybackState.Preparing) {
                startPlayer();
            }
        }

        /**
         * The next track follows the playlist's repeat and shuffle modes, with its own retries;
         * none left, or no playlist, stops.
         */
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (playlist == null) {
                stop();
                return;
            }
            playlist.next(Playlist.AdvanceReason.COMPLETED);
            // -1 means next found no track to play.
            if (playlist.getCurrentIndex() == -1) {
                stop();
            } else {
                // A new track starts with no retries counted.
                retryCount = 0;
                startTrack(playlist.getCurrentIndex());
            }
        }

        /**
         * Prepares the track again, up to MAX_RETRIES times, then gives up with ERROR (at once
         * with no playlist).
         */
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.w(TAG, "player error " + what + "/" + extra + " on " + currentItem.uri);
            // With MAX_RETRIES at 3, a failing track is tried 4 times in all: the first try plus 3
            // retries. A successful start does not reset retryCount, so errors on the same track
            // add up until a screen or the next track clears the count.
            if (retryCount < MAX_RETRIES && playlist != null) {
                retryCount++;
                startTrack(playlist.getCurrentIndex());
            } else {
                fail();
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
        }

        @Override
        public void onSeekComplete(MediaPlayer mp) {
            // Screens get the position the seek actually reached, which may differ from the one
            // asked for.
            broadcast(new Intent(BROADCAST_POSITION_CHANGED).putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition()));
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // Resumes only when a passing loss set autoResume and the track is still paused. A
                // stop, a resume or a permanent loss in between clears the flag.
                if (autoResume && state == PlaybackState.Paused) {
                    resume();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                autoResume = false;
                // A permanent loss pauses, and playback never resumes by itself.
                pause();
            } else if (state == PlaybackState.Playing) {
                // A passing loss (a call, a notification): paused until the focus returns.
                pause();
                // Set after pause, which does not touch it. This branch also takes losses that
                // would allow ducking: playback pauses instead of lowering the volume.
                autoResume = true;
            }
        }
    }
}
