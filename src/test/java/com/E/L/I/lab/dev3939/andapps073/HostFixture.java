package com.E.L.I.lab.dev3939.andapps073;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import standin.FileHost;
import standin.Station;

/**
 * The world outside the app, for the screens' tests and the app's start (not a test): start()
 * serves stubs/host/ on the stand-in web host with the live station mounted on it, points the
 * HOST_BASE_URL setting at it, and tells Robolectric's MediaPlayer and MediaMetadataRetriever
 * about every shipped track: each WAV of src/main/assets/ and of the host with the duration,
 * bitrate and INFO tags (title, artist, album, year) read from the file, and the live stream as a
 * day-long track. It also plays the device's part for the app's services: binding hands out
 * the playback service (player()), and runServices() delivers the started intents (the cache's
 * test uses this part alone, without start()); and the user's: launch() taps a screen's title in
 * the launcher. Call start() inside a Robolectric test and stop() after it.
 */
public class HostFixture {

    /** The live stream's path on the host, as the track arrays name it. */
    public static final String STREAM_PATH = "live/stream";

    /**
     * Relative to the working directory, so the folder holding stubs/ and src/ must be the working
     * directory.
     */
    private static final Path HOST_FOLDER = Paths.get("stubs", "host");
    private static final Path ASSETS = Paths.get("src", "main", "assets");
    /**
     * 24 * 3600 * 1000 = 86400000 ms, one day, well inside int.
     */
    private static final int STREAM_DURATION_MS = 24 * 3600 * 1000;
    /**
     * Only these INFO ids become retriever metadata; other INFO entries are skipped.
     */
    private static final Map<String, Integer> TAGS = new HashMap<>();

    static {
        TAGS.put("INAM", MediaMetadataRetriever.METADATA_KEY_TITLE);
        TAGS.put("IART", MediaMetadataRetriever.METADATA_KEY_ARTIST);
        TAGS.put("IPRD", MediaMetadataRetriever.METADATA_KEY_ALBUM);
        TAGS.put("ICRD", MediaMetadataRetriever.METADATA_KEY_YEAR);
    }

    private final FileHost host = new FileHost(HOST_FOLDER.toFile());
    /**
     * Keyed by service class name, so each class has at most one live instance.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private AudioService player;

    public void start() throws IOException {
        host.start();
        // The station plays the host's on-air tone: 8000 one-byte samples a second, 64 kbit/s.
        new Station(HOST_FOLDER.resolve("live/onair.wav").toFile(), 32, 64, "Loopback Radio - On Air")
                .mount(host, "/" + STREAM_PATH);
        // Playlist reads the host's base URL from this system property.
        System.setProperty(Playlist.HOST_BASE_URL_PROPERTY, host.getBaseUrl());

        // The player and the retriever get an asset as a file descriptor into the app's package:
        // name it by its offset there, which is the same however often the asset is opened.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (Path file : wavs(ASSETS)) {
            AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets()
                    .openFd(ASSETS.relativize(file).toString().replace(File.separatorChar, '/'));
            // Registered under the "asset@offset" name set just above; the descriptor is closed
            // once registered.
            register(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()), file);
            asset.close();
        }
        for (Path file : wavs(HOST_FOLDER)) {
            // A host track's key is its URL, its path joined with '/' on every platform.
            register(DataSource.toDataSource(url(HOST_FOLDER.relativize(file).toString().replace(File.separatorChar, '/'))), file);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url(STREAM_PATH)), new MediaInfo(STREAM_DURATION_MS, 0));

        // The device's part: a screen that binds gets the one playback service's binder.
        Application app = RuntimeEnvironment.getApplication();
        // Created through service(), so intents delivered by runServices reach this same instance.
        player = (AudioService) service(new Intent(app, AudioService.class)).get();
        // Any bind to AudioService returns this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                player.onBind(new Intent("com.E.L.I.lab.dev3939.andapps073.audio.action.START")));
    }

    /**
     * The device's part for started services: hands each intent the app has started (and those
     * they start in turn) to its service, created once, and idles the main looper so their
     * broadcasts arrive. IntentServices go on working on their own threads.
     */
    public void runServices() {
        Application app = RuntimeEnvironment.getApplication();
        // Idling first runs pending posts, so the intents they start are queued before the loop.
        shadowOf(Looper.getMainLooper()).idle();
        // Repeats until the queue is empty, so services started while handling an intent are
        // served too.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            service(intent).withIntent(intent).startCommand(0, services.size());
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Destroys the service of the class, as the device does with one that stopped itself; the
     * next intent for it creates a new one.
     */
    public void destroy(Class<? extends Service> type) {
        // Only a class whose service was created here can be destroyed; the next intent for it
        // builds a new one.
        services.remove(type.getName()).destroy();
    }

    /** Runs the services until the condition holds; fails with what after 20 s. */
    public void await(String what, BooleanSupplier condition) {
        // Wall-clock time, as IntentServices work on real threads; the services run again every 10
        // ms until the condition holds.
        long deadline = System.currentTimeMillis() + 20000;
        for (runServices(); !condition.getAsBoolean(); runServices()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError(what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The playback service that binding hands out and started intents reach. */
    public AudioService player() {
        return player;
    }

    /** Taps the screen's title in the launcher's list and returns the intent it starts. */
    public Intent launch(int titleRes) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView titles = (ListView) main.findViewById(android.R.id.list);
        for (int i = 0; i < titles.getCount(); i++) {
            // Clicks every entry whose text matches; with no match, the returned intent is null.
            if (main.getString(titleRes).equals(titles.getItemAtPosition(i))) {
                titles.performItemClick(null, i, i);
            }
        }
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * The first intent for a class creates its service with that intent; later ones reuse it.
     */
    private ServiceController<? extends Service> service(Intent intent) {
        String type = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(type);
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(type).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(type, controller);
        }
        return controller;
    }

    /** "http://127.0.0.1:port/", what the HOST_BASE_URL setting holds. */
    public String getBaseUrl() {
        return host.getBaseUrl();
    }

    /** The URL a track entry's path on the host resolves to. */
    public String url(String path) {
        return host.getBaseUrl() + path;
    }

    /** Stops the host and its station, clears the setting and forgets the tracks. */
    public void stop() {
        // Services are destroyed before the host stops.
        for (ServiceController<? extends Service> controller : services.values()) {
            controller.destroy();
        }
        services.clear();
        host.stop();
        System.clearProperty(Playlist.HOST_BASE_URL_PROPERTY);
        // Also resets DataSource's file descriptor naming.
        ShadowMediaPlayer.resetStaticState();
        ShadowMediaMetadataRetriever.reset();
    }

    private static List<Path> wavs(Path folder) throws IOException {
        try (Stream<Path> files = Files.walk(folder)) {
            // Sorted for the same registration order on every run.
            return files.filter(file -> file.toString().endsWith(".wav")).sorted().collect(Collectors.toList());
        }
    }

    /**
     * Reads the WAV file's RIFF chunks: "fmt " gives the bitrate, "data" the duration and a LIST
     * of type INFO the tags.
     */
    private static void register(DataSource source, Path file) throws IOException {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(file)).order(ByteOrder.LITTLE_ENDIAN);
        // WAV puts "fmt " before "data", so the duration divides by the real byte rate; 1 serves
        // only a file without "fmt ".
        int byteRate = 1;
        // After "RIFF", its size and "WAVE": chunks of id, size and a body padded to an even length.
        for (int at = 12; at + 8 <= wav.limit(); at += 8 + ((wav.getInt(at + 4) + 1) & ~1)) {
            String id = text(wav, at, 4);
            int size = wav.getInt(at + 4);
            if (id.equals("fmt ")) {
                // The byte rate sits 8 bytes into the fmt body, after format, channels and sample
                // rate; bits per second are 8 times that.
                byteRate = wav.getInt(at + 16);
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE,
                        String.valueOf(byteRate * 8));
            } else if (id.equals("data")) {
                // In long, so size * 1000 cannot overflow: 16000 bytes at 8000 bytes/s gives 2000
                // ms.
                ShadowMediaPlayer.addMediaInfo(source, new MediaInfo((int) (size * 1000L / byteRate), 0));
            } else if (id.equals("LIST") && text(wav, at + 8, 4).equals("INFO")) {
                // Sub-chunks start after "LIST", its size and "INFO" (at + 12) and end with the
                // LIST body at at + 8 + size; each is padded to even length, 5 bytes taking 6.
                for (int tag = at + 12; tag + 8 <= at + 8 + size; tag += 8 + ((wav.getInt(tag + 4) + 1) & ~1)) {
                    Integer key = TAGS.get(text(wav, tag, 4));
                    if (key != null) {
                        // The tag's text is as long as its sub-chunk size, without its closing
                        // NULs.
                        ShadowMediaMetadataRetriever.addMetadata(source, key, text(wav, tag + 8, wav.getInt(tag + 4)));
                    }
                }
            }
        }
    }

    /** ASCII text at a position, without the NULs that end it. */
    private static String text(ByteBuffer wav, int at, int length) {
        // array() is the whole file, since the buffer wraps it from offset 0.
        return new String(wav.array(), at, length, StandardCharsets.US_ASCII).replace("\0", "");
    }
}
