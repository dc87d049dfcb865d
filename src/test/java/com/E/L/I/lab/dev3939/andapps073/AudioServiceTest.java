/*
 * Tests how the playback service reacts to a track ending, to player errors, to its own
 * destruction and to audio focus changes, using Robolectric's MediaPlayer shadow. bindService
 * registers a receiver that turns each player broadcast into a compact string such as
 * "STATE_CHANGED:Preparing:gone:0" in events, builds the service from a START intent, and takes
 * the instance from its binder. The shadow is told that A, B and C each last 2000 ms, so advancing
 * the main looper's clock moves playback forward. Each test installs a playlist, sends actions
 * straight to onStartCommand, advances time, and checks the drained events or the service's state.
 */
package com.E.L.I.lab.dev3939.andapps073;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String PACKAGE = "com.E.L.I.lab.dev3939.andapps073.";
    /**
     * Media info is registered for data sources under this base, so the shadow player answers
     * these URLs.
     */
    private static final String URL = "http://localhost:8080/";

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Event strings in arrival order; take() drains them.
     */
    private final List<String> events = new ArrayList<String>();
    private AudioService service;

    @Before
    public void bindService() {
        IntentFilter filter = new IntentFilter();
        for (String name : asList("STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR")) {
            filter.addAction(PACKAGE + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the prefix, so "…broadcast.STATE_CHANGED" becomes "STATE_CHANGED".
                String event = intent.getAction().substring((PACKAGE + "broadcast.").length());
                if (event.equals("STATE_CHANGED")) {
                    AudioItem item = intent.getParcelableExtra(PACKAGE + "extra.CURRENT_ITEM");
                    // Appends state, item title and player type, with -1 when the type extra is
                    // missing.
                    event += ":" + intent.getStringExtra(PACKAGE + "extra.STATE") + ":" + item.title
                            + ":" + intent.getIntExtra(PACKAGE + "extra.PLAYER_TYPE", -1);
                } else if (event.equals("POSITION_CHANGED")) {
                    event += ":" + intent.getIntExtra(PACKAGE + "extra.SEEK_POSITION", -1);
                } else if (event.equals("NOW_PLAYING_TEXT_CHANGED")) {
                    event += ":" + intent.getStringExtra(PACKAGE + "extra.NOW_PLAYING_TEXT");
                } else if (event.equals("ERROR")) {
                    event += ":" + intent.getStringExtra(PACKAGE + "extra.ERROR_MESSAGE");
                }
                events.add(event);
            }
        }, filter);
        // PLAYER_TYPE 0 is the trailing ":0" in every STATE_CHANGED event.
        Intent start = new Intent(PACKAGE + "audio.action.START", null, context, AudioService.class)
                .putExtra(PACKAGE + "extra.PLAYER_TYPE", 0);
        AudioService created = Robolectric.buildService(AudioService.class, start).create().get();
        // Tests use the instance held by the binder's serviceRef, the same reference a bound
        // screen would use.
        service = (AudioService) ((ServiceBinder) created.onBind(start)).serviceRef.get();
        for (String name : asList("A", "B", "C")) {
            // Duration 2000 ms and no preparation delay, so a track ends after idling 2000 ms.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + name), new MediaInfo(2000, 0));
        }
    }

    /**
     * Each name becomes a REMOTE item at URL + name, titled with the name; the playlist is
     * returned so tests can read its current index.
     */
    private Playlist playlist(String... names) {
        List<AudioItem> tracks = new ArrayList<AudioItem>();
        for (String name : names) {
            tracks.add(new AudioItem(URL + name, name, "", AudioItem.Type.REMOTE));
        }
        Playlist playlist = new Playlist("tracks/test", "test", tracks);
        service.setPlaylist(playlist);
        return playlist;
    }

    /**
     * TRACK_INDEX is added only when not -1; idle(0) then runs whatever was posted without
     * advancing the clock.
     */
    private void send(String action, int trackIndex) {
        Intent intent = new Intent(action, null, context, service.getClass());
        if (trackIndex != -1) {
            intent.putExtra(PACKAGE + "extra.TRACK_INDEX", trackIndex);
        }
        service.onStartCommand(intent, 0, 1);
        idle(0);
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Returns a copy and clears events, so each check sees only what happened since the last take.
     */
    private List<String> take() {
        List<String> taken = new ArrayList<String>(events);
        events.clear();
        return taken;
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.OFF, Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS};
        // Ending on B, the last track: OFF stops with no current index, ONE_TRACK replays index 1,
        // and ALL_TRACKS wraps to 0.
        String[] expected = {"-1 Stopped", "1 Playing", "0 Playing"};
        for (int i = 0; i < modes.length; i++) {
            Playlist playlist = playlist("A", "B");
            service.setRepeatMode(modes[i]);
            // Starts on the last track so that its end alone decides the next step under each
            // mode.
            send(service.getPlayAction(), 1);
            idle(2000);
            assertEquals(modes[i].name(), expected[i], playlist.getCurrentIndex() + " " + service.getPlaybackState());
            // Stops between rounds; the next round installs a new playlist.
            send(service.getStopAction(), -1);
        }
    }

    @Test
    public void aScreenStillBoundReadsNoPositionFromADestroyedService() {
        playlist("A");
        send(service.getPlayAction(), 0);
        // onDestroy is called directly while the test still holds the instance; afterwards both
        // getters return -1.
        service.onDestroy();
        assertEquals(-1, service.getCurrentPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void anUnplayableTrackStopsWithError() {
        // Setting this data source throws, so playback fails before preparing.
        ShadowMediaPlayer.addException(DataSource.toDataSource(URL + "gone"), new IOException("404"));
        MediaInfo failing = new MediaInfo(2000, 0);
        // The server-died error fires 500 ms into each playback of "failing".
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + "failing"), failing);
        playlist("gone", "failing");

        send(service.getPlayAction(), 0);
        assertEquals(asList("TRACK_CHANGED", "NOW_PLAYING_TEXT_CHANGED:gone", "STATE_CHANGED:Preparing:gone:0",
                "STATE_CHANGED:Stopped:gone:0", "NOW_PLAYING_TEXT_CHANGED:", "ERROR:Unable to play gone"), take());

        // A player error is retried three times before the service gives up.
        send(service.getPlayAction(), 1);
        // One first try plus three retries, each failing at 500 ms, takes 2000 ms and gives four
        // Preparing events.
        idle(4 * 500);
        List<String> seen = take();
        assertEquals(4, seen.stream().filter(e -> e.startsWith("STATE_CHANGED:Preparing")).count());
        assertEquals("ERROR:Unable to play failing", seen.get(seen.size() - 1));
        assertEquals(3, service.retryCount);
        assertTrue(service.isStopped());

        // Reached at the end of a track that used a retry, a track still gets all of its own.
        MediaInfo failingOnce = new MediaInfo(2000, 0);
        failingOnce.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        // A fails once at 500 ms, which uses one retry.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + "A"), failingOnce);
        playlist("A", "failing");
        service.retryCount = 0;
        send(service.getPlayAction(), 0);
        // Stops 1 ms before A's error; A is then re-registered with clean info, so when it is
        // prepared again it plays its full 2000 ms.
        idle(499);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + "A"), new MediaInfo(2000, 0));
        take();
        // 1 ms reaches A's error, 2000 ms covers A's replay, and 4 * 500 ms covers failing's four
        // attempts.
        idle(1 + 2000 + 4 * 500);
        seen = take();
        // Four preparations show that failing's retry count started again from zero.
        assertEquals(4, seen.stream().filter(e -> e.startsWith("STATE_CHANGED:Preparing:failing")).count());
        assertEquals("ERROR:Unable to play failing", seen.get(seen.size() - 1));
    }

    @Test
    public void aTrackEndingOrFailingOnceTheScreenHandedANullPlaylistStops() {
        // As a screen whose list is not there yet hands it over when Play is tapped.
        playlist("A");
        send(service.getPlayAction(), 0);
        // The playlist is cleared while A is playing; at its end after 2000 ms the service stops.
        service.setPlaylist(null);
        idle(2000);
        assertTrue(service.isStopped());

        MediaInfo failing = new MediaInfo(2000, 0);
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + "failing"), failing);
        playlist("failing");
        send(service.getPlayAction(), 0);
        service.setPlaylist(null);
        take();
        // With no playlist the error at 500 ms stops playback with no retry: no Preparing event
        // follows.
        idle(500);
        assertEquals(asList("STATE_CHANGED:Stopped:failing:0", "NOW_PLAYING_TEXT_CHANGED:",
                "ERROR:Unable to play failing"), take());
    }

    @Test
    public void aPassingLossOfAudioFocusPausesUntilItReturnsUnlessAutoResumeIsCleared() {
        playlist("A");
        send(service.getPlayAction(), 0);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The listener the service registered with its focus request when playback started.
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(service.isPaused());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // With auto-resume cleared, regaining focus leaves the service paused.
        service.setAutoResume(false);
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(service.isPlaying());
    }
}
