/*
 * Tests the audio cache service end to end under Robolectric. Each test sends action intents
 * straight to a created AudioCacheService, lets HostFixture deliver whatever services those
 * intents start, and waits for an expected broadcast. A receiver registered in setUp records every
 * cache broadcast into the shared heard list, which the helpers filter by action suffix or by
 * status extra. Downloads come from a FileHost serving a per-test temporary folder over loopback,
 * so the files written in setUp are what the service fetches. setUp must run before any send, and
 * tearDown stops the host.
 */
package com.E.L.I.lab.dev3939.andapps073;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import standin.FileHost;

/**
 * The download cache driven through AudioCacheService's intents, with FileDownloader fetching from a
 * loopback file host and the saver, loader and delete task doing their work on real threads.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by every action, broadcast and extra name the cache uses.
     */
    private static final String P = "com.E.L.I.lab.dev3939.andapps073.";
    /**
     * Carries the source URI both in requests and in the cache's replies; TO carries the local
     * file path in replies.
     */
    private static final String FROM = P + "extra.FROM_URI";
    private static final String TO = P + "extra.TO_PATH";

    /**
     * Gives each test a fresh folder that JUnit deletes afterwards, so files served by the host
     * never leak between tests.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled by the receiver on the main looper; tests clear it partway through so later checks
     * see only the broadcasts that follow.
     */
    private final List<Intent> heard = new ArrayList<>();
    /** Plays the device's part: starts the services the app asks for and delivers their broadcasts. */
    private final HostFixture device = new HostFixture();
    /**
     * The 100000 bytes served as track.mp3, compared byte for byte with the downloaded file.
     */
    private final byte[] track = new byte[100000];
    private File folder;
    private FileHost host;
    private ServiceController<AudioCacheService> controller;
    /**
     * Incremented before each startCommand, so the first send uses id 1 and every later one gets a
     * new id.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Fixed seed 7 makes the track content the same on every run.
        new Random(7).nextBytes(track);
        folder = temp.newFolder("site");
        Files.write(new File(folder, "track.mp3").toPath(), track);
        // An HTML page on the same host, used to check that a non-audio content type is refused.
        Files.write(new File(folder, "page.html").toPath(), "<html>moved</html>".getBytes("UTF-8"));
        host = new FileHost(folder);
        host.start();
        // Writable storage by default; nothingIsFetchedWhenStorageIsNotWritable switches it to
        // read-only.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter();
        // Each name becomes P + "AudioCache.broadcast." + name, e.g.
        // "…AudioCache.broadcast.SAVED".
        for (String a : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED",
                "SAVED", "LOADED", "CANCELLED", "STATUS_CHANGE"}) {
            filter.addAction(P + "AudioCache.broadcast." + a);
        }
        filter.addAction(FileDownloader.BROADCAST_CANCELLED);
        // An intent matches only if the filter lists all of its categories, so without DEFAULT
        // broadcasts that carry that category would be dropped.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // create() runs onCreate only; no command reaches the service until send.
        controller = Robolectric.buildService(AudioCacheService.class).create();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private String url(String name) {
        return host.getBaseUrl() + name;
    }

    /**
     * Builds an explicit intent for the action, adds one extra plus AUTOPLAY, and runs
     * startCommand synchronously; any services it starts stay queued until runUntil delivers them.
     */
    private void send(ServiceController<AudioCacheService> to, String action, String extra, String value) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(extra, value);
        // Always set so tests can check that the flag is echoed back on DOWNLOADED.
        intent.putExtra(P + "extra.AUTOPLAY", true);
        to.withIntent(intent).startCommand(0, ++startId);
    }

    /**
     * Matches by suffix, so "AudioCache.broadcast.ERROR" finds the full action name; results keep
     * arrival order.
     */
    private List<Intent> heard(String action) {
        List<Intent> found = new ArrayList<>();
        for (Intent intent : heard) {
            if (intent.getAction().endsWith(action)) {
                found.add(intent);
            }
        }
        return found;
    }

    /**
     * Status extras of the STATUS_CHANGE broadcasts in order, e.g. [QUEUED, DOWNLOADING,
     * DOWNLOADED] for one successful download.
     */
    private List<String> states() {
        List<String> found = new ArrayList<>();
        for (Intent intent : heard("AudioCache.broadcast.STATUS_CHANGE")) {
            found.add(intent.getStringExtra(P + "extra.STATUS"));
        }
        return found;
    }

    /** Runs the app's services until `count` broadcasts ending in `action` were heard (20 s at most). */
    private Intent runUntil(String action, int count) {
        // await alternates runServices with 10 ms sleeps and fails with "no " + action after 20 s;
        // count is 1-based, so count 2 returns the second match.
        device.await("no " + action, () -> heard(action).size() >= count);
        return heard(action).get(count - 1);
    }

    @Test
    public void downloadLandsInCacheFolderThenAnswersAlreadyInCache() throws Exception {
        // The live service instance, queried directly for paths and cache state.
        AudioCacheService cache = controller.get();
        String uri = url("track.mp3");
        send(controller, "DOWNLOAD", FROM, uri);
        Intent done = runUntil("AudioCache.broadcast.DOWNLOADED", 1);

        String path = done.getStringExtra(TO);
        assertEquals(uri, done.getStringExtra(FROM));
        assertTrue(done.getBooleanExtra(P + "extra.AUTOPLAY", false));
        // The file is written directly into the cache directory, not into a subfolder.
        assertEquals(new File(cache.getDirectory()), new File(path).getParentFile());
        assertArrayEquals(track, Files.readAllBytes(new File(path).toPath()));
        // The DOWNLOADING broadcast already names the final path before the transfer completes.
        assertEquals(path, heard("AudioCache.broadcast.DOWNLOADING").get(0).getStringExtra(TO));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), states());
        assertTrue(cache.isCached(uri));

        // Cleared so that the second request's broadcasts are checked on their own.
        heard.clear();
        send(controller, "DOWNLOAD", FROM, uri);
        // A cached URI is answered by the cache itself: no downloader service is started.
        assertNull(shadowOf(app).getNextStartedService());
        Intent again = runUntil("AudioCache.broadcast.ALREADY_IN_CACHE", 1);
        assertEquals(path, again.getStringExtra(TO));
        assertEquals(List.of("READY"), states());
    }

    @Test
    public void htmlAnswerIsRefused() throws Exception {
        String uri = url("page.html");
        send(controller, "DOWNLOAD", FROM, uri);
        Intent error = runUntil("AudioCache.broadcast.ERROR", 1);

        // On this error the message travels in the FILE extra.
        assertEquals("Unacceptable content-type.", error.getStringExtra(P + "extra.FILE"));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "ERROR"), states());
        assertFalse(controller.get().isCached(uri));
        // No file is left at the path the cache would have used for this URI.
        assertFalse(new File(controller.get().getPath(uri)).exists());
        assertTrue(heard("AudioCache.broadcast.DOWNLOADED").isEmpty());
    }

    @Test
    public void cancelStopsRunningDownload() throws Exception {
        // 16 << 20 is 16,777,216 zero bytes, a transfer that is still running when the cancel is
        // sent.
        Files.write(new File(folder, "long.mp3").toPath(), new byte[16 << 20]);
        AudioCacheService cache = controller.get();
        String uri = url("long.mp3");
        send(controller, "DOWNLOAD", FROM, uri);
        // Waiting for DOWNLOADING makes sure the transfer has begun before it is cancelled.
        runUntil("AudioCache.broadcast.DOWNLOADING", 1);
        cache.cancelDownload(uri);
        // The downloader answers the cancel at once and again when its transfer has stopped.
        runUntil(FileDownloader.BROADCAST_CANCELLED, 2);

        // The first cancel broadcast names the cancelled URI in FROM.
        assertEquals(uri, heard(FileDownloader.BROADCAST_CANCELLED).get(0).getStringExtra(FROM));
        assertTrue(states().contains("CANCELLED"));
        assertTrue(heard("AudioCache.broadcast.DOWNLOADED").isEmpty());
        assertFalse(cache.isCached(uri));
        assertFalse("the partial file is gone", new File(cache.getPath(uri)).exists());

        // So the next download, by a new downloader as the stopped one is gone, fetches the whole track.
        device.destroy(FileDownloader.class);
        send(controller, "DOWNLOAD", FROM, uri);
        Intent done = runUntil("AudioCache.broadcast.DOWNLOADED", 1);
        // The full 16,777,216 bytes show that the second download started from zero.
        assertEquals(16 << 20, new File(done.getStringExtra(TO)).length());
    }

    @Test
    public void aTransferBrokenOffLeavesNoFile() throws Exception {
        // Port 0 picks a free port; backlog 1 and the loopback address accept just this test's
        // single connection.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Serves one client: reads only its request line, sends headers and one chunk, then
        // try-with-resources closes the socket before the terminating zero-length chunk.
        Thread answer = new Thread(() -> {
            try (Socket client = server.accept()) {
                new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII)).readLine();
                OutputStream out = client.getOutputStream();
                // A chunk of 0x5000 bytes, and then the connection drops before the last chunk.
                out.write("HTTP/1.1 200 OK\r\nContent-Type: audio/mpeg\r\nTransfer-Encoding: chunked\r\n\r\n5000\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                // Sends the first 0x5000 = 20480 bytes of the track as the chunk's body.
                out.write(track, 0, 0x5000);
            } catch (IOException e) {
                // A Runnable cannot throw checked exceptions, so the IOException is wrapped.
                throw new UncheckedIOException(e);
            }
        });
        answer.start();
        // The URL uses the server's own loopback address and its chosen port.
        String uri = "http://" + server.getInetAddress().getHostAddress() + ":" + server.getLocalPort() + "/track.mp3";
        send(controller, "DOWNLOAD", FROM, uri);
        runUntil("AudioCache.broadcast.ERROR", 1);
        // Joined before closing so the server socket outlives the thread's accept.
        answer.join();
        server.close();

        assertEquals(List.of("QUEUED", "DOWNLOADING", "ERROR"), states());
        assertFalse(controller.get().isCached(uri));
        assertFalse(new File(controller.get().getPath(uri)).exists());
    }

    @Test
    public void deleteRemovesCachedFileOrReportsWhyNot() throws Exception {
        AudioCacheService cache = controller.get();
        File dir = new File(cache.getDirectory());
        // The cache directory is created here because no download has run in this test to create
        // it.
        dir.mkdirs();
        // Builds a cached entry by hand: the file is written at the path the cache picks for the
        // URL and then registered as complete.
        File file = new File(cache.createPath(url("a.mp3")));
        Files.write(file.toPath(), track);
        cache.setPath(url("a.mp3"), file.getPath());
        cache.setComplete(url("a.mp3"), true);
        send(controller, "DELETE", FROM, url("a.mp3"));
        Intent deleted = runUntil("AudioCache.broadcast.DELETED", 1);

        assertEquals(file.getPath(), deleted.getStringExtra(TO));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url("a.mp3")));
        // After deletion the entry remains in the map with state READY, but is no longer cached.
        assertEquals(CacheItem.CacheState.READY, cache.getState(url("a.mp3")));

        // A folder that still holds a file cannot be deleted.
        File stuck = new File(dir, "stuck");
        stuck.mkdirs();
        Files.write(new File(stuck, "x").toPath(), track);
        // The entry points at a directory that still holds a file, so deleting it fails.
        cache.setPath(url("b.mp3"), stuck.getPath());
        cache.setComplete(url("b.mp3"), true);
        send(controller, "DELETE", FROM, url("b.mp3"));
        Intent error = runUntil("AudioCache.broadcast.ERROR", 1);
        // The message is the unable_to_delete_file string formatted with the path.
        assertEquals(app.getString(R.string.unable_to_delete_file, stuck.getPath()),
                error.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE));
        // Unlike the content-type error, here FILE holds the URL.
        assertEquals(url("b.mp3"), error.getStringExtra(P + "extra.FILE"));
        // A failed delete leaves the entry marked as cached.
        assertTrue(cache.isCached(url("b.mp3")));
    }

    @Test
    public void savedIndexLoadsIntoAnotherService() throws Exception {
        AudioCacheService cache = controller.get();
        // Only the index is saved, so the path does not need to exist.
        cache.setPath(url("a.mp3"), "/cache/a.mp3");
        cache.setComplete(url("a.mp3"), true);
        cache.setState(url("a.mp3"), CacheItem.CacheState.PAUSED);
        // b is never completed: progress 40 with state QUEUED.
        cache.setProgress(url("b.mp3"), 40, CacheItem.CacheState.QUEUED);
        send(controller, "SAVE_CACHE", P + "extra.FILENAME", "index.dat");
        assertEquals("index.dat", runUntil("AudioCache.broadcast.SAVED", 1).getStringExtra(P + "extra.FILENAME"));

        // A second, independent service that starts with an empty map.
        ServiceController<AudioCacheService> other = Robolectric.buildService(AudioCacheService.class).create();
        AudioCacheService copy = other.get();
        send(other, "LOAD_CACHE", P + "extra.FILENAME", "index.dat");
        assertEquals("index.dat", runUntil("AudioCache.broadcast.LOADED", 1).getStringExtra(P + "extra.FILENAME"));

        assertEquals("/cache/a.mp3", copy.getPath(url("a.mp3")));
        assertTrue(copy.isCached(url("a.mp3")));
        assertEquals(CacheItem.CacheState.PAUSED, copy.getState(url("a.mp3")));
        assertEquals(40, copy.getItem(url("b.mp3")).progress);
        assertEquals(CacheItem.CacheState.QUEUED, copy.getState(url("b.mp3")));
        assertFalse(copy.isCached(url("b.mp3")));

        // The loaded map tells of its changes, and only of real ones.
        heard.clear();
        // QUEUED equals the loaded state, so this call must broadcast nothing; the next call
        // changes it.
        copy.setState(url("b.mp3"), CacheItem.CacheState.QUEUED);
        copy.setState(url("b.mp3"), CacheItem.CacheState.DOWNLOADING);
        // Delivers any pending broadcasts before the states are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("DOWNLOADING"), states());
    }

    @Test
    public void nothingIsFetchedWhenStorageIsNotWritable() throws Exception {
        // Read-only storage is the case where the service must not start a download.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        send(controller, "DOWNLOAD", FROM, url("track.mp3"));
        // Flushes anything the service posted so the empty checks below are meaningful.
        shadowOf(Looper.getMainLooper()).idle();

        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(heard.isEmpty());
        assertFalse(controller.get().contains(url("track.mp3")));
        // Not even the cache directory gets created.
        assertFalse(new File(controller.get().getDirectory()).exists());
    }
}
