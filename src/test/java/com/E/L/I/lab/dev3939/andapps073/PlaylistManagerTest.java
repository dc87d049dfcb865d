/*
 * Drives the three screen-specific playlist managers by calling onHandleIntent, or onStartCommand
 * for CANCEL, with action intents built by intent and expand. After each call the tests check the
 * manager's static current playlist, its recorded status, the JSON file in the app's files
 * directory and the last broadcast. Feeds are served by a FileHost rooted at a temporary folder,
 * and Playlist.HOST_BASE_URL_PROPERTY points EXPAND at it. The current playlists and that system
 * property are static and outlive a test, so tearDown resets every one of them.
 */
package com.E.L.I.lab.dev3939.andapps073;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import standin.FileHost;

/**
 * The playlist managers driven by their own intents: load, expand (podcast feeds from the
 * stand-in host), save and cancel, and the error paths they branch on.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix for extra keys. Unlike the action names, it carries no screen name, so the same keys
     * serve every manager.
     */
    private static final String EXTRA = "com.E.L.I.lab.dev3939.andapps073.PlaylistManager.extra.";
    /**
     * Two items, and only the first has an enclosure. The expand test expects four items in all,
     * with this feed's one episode last at index 3, so the audio-less item adds nothing.
     */
    private static final String FEED = "<?xml version=\"1.0\"?><rss version=\"2.0\"><channel><title>Show</title>"
            + "<item><title>One</title><description>First</description>"
            + "<enclosure url=\"one.mp3\" type=\"audio/mpeg\" length=\"3\"/></item>"
            + "<item><title>Notice</title><description>No audio</description></item>"
            + "</channel></rss>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private FileHost host;

    /**
     * Runs after every test, because the managers' current playlists are static and a leftover
     * would change what the next test's EXPAND, SAVE or LOAD sees.
     */
    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
        System.clearProperty(Playlist.HOST_BASE_URL_PROPERTY);
        Audio317392_PlaylistManager.setCurrentPlaylist(null);
        Audio317393_PlaylistManager.setCurrentPlaylist(null);
        Audio317396_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * The screen name goes into the action: intent("Audio317392", "SAVE", "x.json") gives the
     * action "com.E.L.I.lab.dev3939.andapps073.Audio317392.PlaylistManager.action.SAVE" with a
     * FILENAME extra. A null filename leaves the extra off, which the ERROR_SAVING case relies on.
     */
    private static Intent intent(String screen, String action, String filename) {
        Intent intent = new Intent("com.E.L.I.lab.dev3939.andapps073." + screen + ".PlaylistManager.action." + action);
        return filename == null ? intent : intent.putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * Every screen's EXPAND gets the Audio317396 track arrays. SAVE_AFTER_EXPANDING is true, so a
     * successful expansion also writes the named file.
     */
    private static Intent expand(String screen, String filename) {
        return intent(screen, "EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio317396_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio317396_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio317396_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio317396_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /**
     * A playlist that has an id and nothing else, used as the current playlist that EXPAND builds
     * on.
     */
    private Playlist skeleton(String id) {
        Playlist.Builder builder = new Playlist.Builder(app);
        builder.id = id;
        return builder.build();
    }

    /** "NAME STATUS" of the last broadcast, e.g. "ERROR ERROR_SAVING". */
    private String lastBroadcast() {
        // Reads the most recent broadcast and keeps the action's last dotted segment. A save with
        // no STATUS extra reads "PLAYLIST_SAVED null". With no broadcasts at all, get(-1) throws.
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent last = sent.get(sent.size() - 1);
        return last.getAction().substring(last.getAction().lastIndexOf('.') + 1) + " "
                + last.getStringExtra(EXTRA + "STATUS");
    }

    private void serveFeed(String feed) throws Exception {
        // newFolder throws if the folder already exists, so this can run only once per test. With
        // a null feed the folder stays empty and the host has no feed to give.
        File dir = folder.newFolder("podcast");
        if (feed != null) {
            Files.write(new File(dir, "feed.xml").toPath(), feed.getBytes(StandardCharsets.UTF_8));
            Files.write(new File(dir, "one.mp3").toPath(), new byte[] {'I', 'D', '3'});
        }
        // The host root is the temporary folder, so the feed's relative enclosure "one.mp3"
        // resolves to base URL + "podcast/one.mp3", as the first test asserts.
        host = new FileHost(folder.getRoot());
        host.start();
        System.setProperty(Playlist.HOST_BASE_URL_PROPERTY, host.getBaseUrl());
    }

    @Test
    public void expandReadsPodcastFeedFromHostKeepsSkeletonDetailsAndSaves() throws Exception {
        // The creator and image are set on the skeleton only, to show that expansion carries the
        // skeleton's details into the built playlist.
        serveFeed(FEED);
        Playlist skeleton = skeleton("Audio317396/playlist_1");
        skeleton.creator = "Creator";
        skeleton.image = "cover.png";
        Audio317396_PlaylistManager.setCurrentPlaylist(skeleton);

        Robolectric.setupService(Audio317396_PlaylistManager.class).onHandleIntent(expand("Audio317396", "Audio317396_playlist.json"));

        Playlist expanded = Audio317396_PlaylistManager.getCurrentPlaylist();
        assertEquals(4, expanded.size());
        assertEquals("welcome.wav", expanded.getUri(0));
        assertEquals(AudioItem.Type.ASSET, expanded.getItem(0).type);
        AudioItem episode = expanded.getItem(3);
        assertEquals(host.getBaseUrl() + "podcast/one.mp3", episode.uri);
        assertEquals("One First", episode.title + " " + episode.description);
        assertEquals(AudioItem.Type.REMOTE, episode.type);
        assertEquals("Audio317396/playlist_1 Creator cover.png", expanded.id + " " + expanded.creator + " " + expanded.image);
        // The SAVED status and the PLAYLIST_SAVED broadcast come from SAVE_AFTER_EXPANDING.
        // Parsing the written file back confirms it holds all four items.
        assertEquals(PlaylistStatus.SAVED, Audio317396_PlaylistManager.readStatus(app));
        assertEquals("PLAYLIST_SAVED null", lastBroadcast());
        assertEquals(4, Playlist.fromJson(new JSONObject(new String(Files.readAllBytes(
                new File(app.getFilesDir(), "Audio317396_playlist.json").toPath()), StandardCharsets.UTF_8))).size());
    }

    @Test
    public void anExpandedListPlaysShuffledOnceTheScreenSwitchesShuffleOn() throws Exception {
        // Twenty episodes make the list long enough that its played order is checked against the
        // listing over many steps.
        String feed = "<rss version=\"2.0\"><channel>";
        for (int i = 0; i < 20; i++) {
            feed += "<item><title>" + i + "</title><enclosure url=\"one.mp3\"/></item>";
        }
        serveFeed(feed + "</channel></rss>");
        Audio317396_PlaylistManager.setCurrentPlaylist(skeleton("Audio317396/playlist_1"));
        Robolectric.setupService(Audio317396_PlaylistManager.class).onHandleIntent(expand("Audio317396", "Audio317396_playlist.json"));

        Playlist expanded = Audio317396_PlaylistManager.getCurrentPlaylist();
        // As the screens' LOADED and EXPANDED receivers switch it on.
        expanded.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // Records the index reached after each manual advance, one advance per item, beside the
        // plain listing "0,1,2,…". The two strings must differ.
        String played = "";
        String listed = "";
        for (int i = 0; i < expanded.size(); i++) {
            expanded.next(Playlist.AdvanceReason.MANUAL);
            played += expanded.getCurrentIndex() + ",";
            listed += i + ",";
        }
        assertFalse(listed.equals(played));
    }

    @Test
    public void saveThenLoadRoundTripsEveryField() throws Exception {
        // The tracks come from the same resource arrays that EXPAND uses, so the first item's
        // description is the arrays' first entry.
        Playlist.Builder builder = new Playlist.Builder(app).addTracks(app, R.array.Audio317396_track_files,
                R.array.Audio317396_track_titles, R.array.Audio317396_track_descriptions, R.array.Audio317396_track_types);
        builder.id = "Audio317392/playlist_1";
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        builder.activityClassName = "Audio317392";
        Playlist original = builder.build();
        original.description = "d";
        original.location = "l";
        original.creator = "c";
        original.annotation = "a";
        original.info = "i";
        original.image = "im";
        original.coverArt = "ca";
        original.category = "cat";
        original.notes = "n";
        original.sourceId = "s";
        original.sources = "ss";
        original.playerState = AudioService.PlaybackState.Paused;
        // A non-zero index and a non-default player state go into the file so that the load can be
        // seen to restore them.
        original.setCurrentIndex(1);
        original.getItem(0).artist = "ar";
        original.getItem(0).album = "al";
        original.getItem(0).year = "1999";
        Audio317392_PlaylistManager.setCurrentPlaylist(original);
        Audio317392_PlaylistManager manager = Robolectric.setupService(Audio317392_PlaylistManager.class);

        manager.onHandleIntent(intent("Audio317392", "SAVE", "Audio317392_playlist.json"));
        assertEquals("PLAYLIST_SAVED null", lastBroadcast());
        // Clearing the current playlist means the later assertions can only pass on what LOAD read
        // from disk.
        Audio317392_PlaylistManager.setCurrentPlaylist(null);
        manager.onHandleIntent(intent("Audio317392", "LOAD", "Audio317392_playlist.json"));

        assertEquals("PLAYLIST_LOADED null", lastBroadcast());
        // A successful load leaves the status FRESH.
        assertEquals(PlaylistStatus.FRESH, Audio317392_PlaylistManager.getStatus(app));
        Playlist loaded = Audio317392_PlaylistManager.getCurrentPlaylist();
        assertTrue(loaded.matches(original));
        AudioItem first = loaded.getItem(0);
        assertEquals("d l c a i im ca cat n s ss ALL_TRACKS SHUFFLE Audio317392 Audio317392 Paused "
                + "ar al 1999 A word before the show " + original.timestamp,
                loaded.description + " " + loaded.location + " " + loaded.creator + " " + loaded.annotation + " "
                + loaded.info + " " + loaded.image + " " + loaded.coverArt + " " + loaded.category + " " + loaded.notes
                + " " + loaded.sourceId + " " + loaded.sources + " " + loaded.repeatMode + " " + loaded.shuffleMode
                + " " + loaded.activityClassName + " " + loaded.folder + " " + loaded.playerState + " " + first.artist
                + " " + first.album + " " + first.year + " " + first.description + " " + loaded.timestamp);
        assertFalse(original.timestamp == 0);
    }

    @Test
    public void loadReportsStaleAndMissingFiles() throws Exception {
        Audio317392_PlaylistManager.setCurrentPlaylist(skeleton("Audio317392/playlist_1"));
        Audio317392_PlaylistManager manager = Robolectric.setupService(Audio317392_PlaylistManager.class);
        manager.onHandleIntent(intent("Audio317392", "SAVE", "Audio317392_playlist.json"));
        File file = new File(app.getFilesDir(), "Audio317392_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // Backdates the saved timestamp by 25 hours (90,000,000 ms, computed in long). The
        // manager's freshness limit must therefore lie below that for LOAD to answer STALE.
        json.put("timestamp", System.currentTimeMillis() - 25 * 3600 * 1000L);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));

        manager.onHandleIntent(intent("Audio317392", "LOAD", "Audio317392_playlist.json"));
        assertEquals("PLAYLIST_NOT_LOADED STALE", lastBroadcast());

        // A name with no file behind it gives NOT_FOUND rather than an error broadcast.
        manager.onHandleIntent(intent("Audio317392", "LOAD", "Audio317392_other.json"));
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast());
    }

    @Test
    public void expandAndSaveReportErrors() throws Exception {
        // tearDown has cleared every current playlist, so this first EXPAND has nothing to build
        // on and fails with ERROR_EXPANDING.
        Audio317396_PlaylistManager manager = Robolectric.setupService(Audio317396_PlaylistManager.class);
        manager.onHandleIntent(expand("Audio317396", "Audio317396_playlist.json"));
        assertEquals("ERROR ERROR_EXPANDING", lastBroadcast());

        // The host now runs but serves an empty folder. The failed expansion must keep the same
        // skeleton object and write no file, despite SAVE_AFTER_EXPANDING.
        serveFeed(null);
        Playlist skeleton = skeleton("Audio317396/playlist_1");
        Audio317396_PlaylistManager.setCurrentPlaylist(skeleton);
        manager.onHandleIntent(expand("Audio317396", "Audio317396_playlist.json"));
        assertEquals("ERROR ERROR_EXPANDING", lastBroadcast());
        assertSame(skeleton, Audio317396_PlaylistManager.getCurrentPlaylist());
        assertFalse(new File(app.getFilesDir(), "Audio317396_playlist.json").exists());

        // SAVE without a FILENAME extra reports ERROR_SAVING.
        manager.onHandleIntent(intent("Audio317396", "SAVE", null));
        assertEquals("ERROR ERROR_SAVING", lastBroadcast());

        // An EXPAND without one of its arrays (id 0).
        Audio317393_PlaylistManager.setCurrentPlaylist(skeleton);
        Intent expand = expand("Audio317393", null);
        // With the extra gone, the manager reads the titles array id as 0, fails, and also records
        // ERROR_EXPANDING as its status.
        expand.removeExtra(EXTRA + "TITLES_RES_ID");
        Robolectric.setupService(Audio317393_PlaylistManager.class).onHandleIntent(expand);
        assertEquals("ERROR ERROR_EXPANDING", lastBroadcast());
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio317393_PlaylistManager.readStatus(app));
    }

    @Test
    public void cancelStopsAnExpansionWaitingForItsFeed() throws Exception {
        // Port 0 picks a free loopback port and the backlog is 1. The socket accepts the request
        // but never answers, and the 10-second timeout bounds accept if no request arrives.
        ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        silent.setSoTimeout(10000);
        System.setProperty(Playlist.HOST_BASE_URL_PROPERTY,
                "http://" + silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort() + "/");
        Playlist skeleton = skeleton("Audio317393/playlist_1");
        Audio317393_PlaylistManager.setCurrentPlaylist(skeleton);
        final Audio317393_PlaylistManager manager = Robolectric.setupService(Audio317393_PlaylistManager.class);
        final Intent expand = expand("Audio317393", null);
        // The expansion runs on its own thread, because its feed request blocks and the test
        // thread must stay free to send CANCEL.
        Thread worker = new Thread(new Runnable() {
            @Override
            public void run() {
                manager.onHandleIntent(expand);
            }
        });
        worker.start();
        Socket request = silent.accept();
        // The request has been sent: the builder now waits for an answer that never comes.
        new BufferedReader(new InputStreamReader(request.getInputStream(), StandardCharsets.US_ASCII)).readLine();

        // CANCEL goes through onStartCommand on the test thread while the worker is still blocked
        // inside onHandleIntent. The join is bounded, and isAlive then shows that the cancel
        // released the blocked fetch.
        manager.onStartCommand(intent("Audio317393", "CANCEL", null), 0, 2);
        worker.join(10000);

        assertFalse(worker.isAlive());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio317393_PlaylistManager.readStatus(app));
        assertEquals("ERROR CANCELLED_EXPANDING", lastBroadcast());
        // A cancelled expansion leaves the skeleton in place as the current playlist.
        assertSame(skeleton, Audio317393_PlaylistManager.getCurrentPlaylist());
        request.close();
        silent.close();

        // An EXPAND handled after the cancel, by this manager and by one that has built nothing
        // yet: one CANCELLED_EXPANDING each.
        Audio317393_PlaylistManager fresh = Robolectric.setupService(Audio317393_PlaylistManager.class);
        // fresh has never expanded anything, yet after its own CANCEL it answers an EXPAND the
        // same way the interrupted manager does.
        fresh.onStartCommand(intent("Audio317393", "CANCEL", null), 0, 1);
        for (Audio317393_PlaylistManager cancelled : new Audio317393_PlaylistManager[] { manager, fresh }) {
            // Counting broadcasts before and after shows that each EXPAND after a cancel sends
            // exactly one broadcast, CANCELLED_EXPANDING.
            int sent = shadowOf(app).getBroadcastIntents().size();
            cancelled.onHandleIntent(expand);
            assertEquals(sent + 1, shadowOf(app).getBroadcastIntents().size());
            assertEquals("ERROR CANCELLED_EXPANDING", lastBroadcast());
            assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio317393_PlaylistManager.readStatus(app));
        }

        // The same for the Audio317392 and Audio317396 managers.
        Audio317392_PlaylistManager.setCurrentPlaylist(skeleton);
        Audio317396_PlaylistManager.setCurrentPlaylist(skeleton);
        Audio317392_PlaylistManager first = Robolectric.setupService(Audio317392_PlaylistManager.class);
        Audio317396_PlaylistManager second = Robolectric.setupService(Audio317396_PlaylistManager.class);
        first.onStartCommand(intent("Audio317392", "CANCEL", null), 0, 1);
        second.onStartCommand(intent("Audio317396", "CANCEL", null), 0, 1);
        // Two EXPANDs must add exactly two broadcasts. lastBroadcast sees only the Audio317396
        // one, so each manager's status is checked separately.
        int sent = shadowOf(app).getBroadcastIntents().size();
        first.onHandleIntent(expand("Audio317392", null));
        second.onHandleIntent(expand("Audio317396", null));
        assertEquals(sent + 2, shadowOf(app).getBroadcastIntents().size());
        assertEquals("ERROR CANCELLED_EXPANDING", lastBroadcast());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio317392_PlaylistManager.getStatus(app));
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio317396_PlaylistManager.readStatus(app));
    }
}
