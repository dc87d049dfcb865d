package com.E.L.I.lab.dev3939.andapps073;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Station;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    // What the callbacks got, in order, as the screens' callbacks would see it.
    private final List<Object> reports = new ArrayList<>();
    private final RemoteInfoCallback callback = new RemoteInfoCallback() {
        public void onInfoLoaded(ShoutcastInfo info) { reports.add(info); }
        public void onFailed(int errorCode) { reports.add(errorCode); }
        public void onInterrupted() { reports.add("interrupted"); }
    };
    private final RemoteMetadataTask.Listener listener = new RemoteMetadataTask.Listener() {
        public void onInfoReceived(ShoutcastInfo info) { reports.add(info); }
        public void onError(String html, int code) { reports.add(code + " " + html); }
    };

    // Runs the main looper until the task has reported (bounded).
    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException
    {
        long deadline = System.currentTimeMillis() + 20000;
        while (task.getStatus() != AsyncTask.Status.FINISHED) {
            assertTrue("the lookup did not finish", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    private static File audioFile() throws Exception
    {
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        byte[] bytes = new byte[10000];
        Arrays.fill(bytes, (byte) 0x55);
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void streamInfoComesFromTheStationsStatusPageWithItsLiveListenerFigures() throws Exception
    {
        Station station = new Station(audioFile(), 32, 128, "Band - Song, live, at night");
        station.start();
        try {
            HttpURLConnection listening = (HttpURLConnection) new URL(station.getStreamUrl()).openConnection();
            InputStream audio = listening.getInputStream();
            assertEquals(0x55, audio.read());

            RemoteMetadataTask task = new RemoteMetadataTask(callback);
            task.execute(new String[]{station.getStreamUrl()});
            finish(task);
            ShoutcastInfo info = (ShoutcastInfo) reports.get(0);
            assertEquals(1, reports.size());
            assertEquals("Band - Song, live, at night", info.getSongTitle());
            assertEquals(1, info.status);
            assertEquals(1, info.currentListeners);
            assertEquals(1, info.uniqueListeners);
            assertEquals(1, info.peakListeners);
            assertEquals(32, info.maxListeners);
            assertEquals(128, info.bitrate);
            listening.disconnect();
        } finally {
            station.stop();
        }
    }

    @Test
    public void aPageThatIsNoStationsFiguresFailsWithItsText() throws Exception
    {
        final String[] page = {"200", "<html><body>It works!</body></html>"};
        HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        site.createContext("/7.html", exchange -> {
            byte[] body = page[1].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(page[0]), body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        site.start();
        String stream = "http://127.0.0.1:" + site.getAddress().getPort() + "/stream";
        try {
            RemoteMetadataTask unparsable = new RemoteMetadataTask(listener);
            unparsable.execute(new String[]{stream});
            finish(unparsable);
            page[0] = "503";
            page[1] = "<html><body>1,1,1,32,1,128</body></html>";
            RemoteMetadataTask errorPage = new RemoteMetadataTask(listener);
            errorPage.execute(new String[]{stream});
            finish(errorPage);
            // The screens' callback gets the code alone.
            page[0] = "200";
            page[1] = "<html><body>1,1,x,32,1,128,Song</body></html>";
            RemoteMetadataTask forScreen = new RemoteMetadataTask(callback);
            forScreen.execute(new String[]{stream});
            finish(forScreen);
        } finally {
            site.stop(0);
        }
        RemoteMetadataTask noStation = new RemoteMetadataTask(listener);
        noStation.execute(new String[]{stream});
        finish(noStation);
        assertEquals(Arrays.asList("-1 <html><body>It works!</body></html>", "-3 <html><body>1,1,1,32,1,128</body></html>", -1, "-2 null"),
                reports);
    }

    @Test
    public void filesReportTheirTags() throws Exception
    {
        File file = audioFile();
        AssetFileDescriptor asset = new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
        DataSource assetSource = DataSource.toDataSource(asset.getFileDescriptor(), 0, file.length());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ShadowMediaMetadataRetriever.addMetadata(assetSource, MediaMetadataRetriever.METADATA_KEY_BITRATE, "192000");
        AssetInfoTask assetTask = new AssetInfoTask(callback);
        assetTask.execute(new AssetFileDescriptor[]{asset});
        finish(assetTask);
        ShoutcastInfo info = (ShoutcastInfo) reports.get(0);
        assertEquals("Band - Song - 1999", info.getSongTitle());
        assertEquals(192, info.bitrate);
        assertEquals(0, info.currentListeners);

        String remote = "http://localhost/tracks/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        RemoteInfoTask remoteTask = new RemoteInfoTask(metadata -> reports.add(metadata));
        remoteTask.execute(new String[]{remote});
        finish(remoteTask);
        TrackMetadata metadata = (TrackMetadata) reports.get(1);
        assertEquals("Band", metadata.artist);
        assertEquals("Album", metadata.album);
        assertNull(metadata.year);

        // A file with no tags has nothing to show; one that cannot be read fails.
        RemoteInfoTask untagged = new RemoteInfoTask(callback);
        untagged.execute(new String[]{"http://localhost/tracks/untagged.mp3"});
        finish(untagged);
        String broken = "http://localhost/tracks/broken.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        RemoteInfoTask unreadable = new RemoteInfoTask(callback);
        unreadable.execute(new String[]{broken});
        finish(unreadable);
        assertTrue(reports.get(2) == ShoutcastInfo.empty());
        assertEquals(-2, reports.get(3));
    }

    @Test
    public void aCancelledLookupReportsOnlyThatItWasInterrupted() throws Exception
    {
        String remote = "http://localhost/tracks/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        InfoLoadTask task = new RemoteInfoTask(callback);
        task.execute(new String[]{remote});
        task.cancel(true);
        finish(task);
        assertEquals(Arrays.asList("interrupted"), reports);
    }
}
