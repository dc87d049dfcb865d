/*
 * Exercises RemoteMetadataTask and RemoteInfoTask, background tasks that report either to a
 * Listener with a code and page text or to a RemoteInfoCallback with a code alone. Each test
 * starts tasks, waits for them with finish, and compares the ordered list of callback results.
 * Page lookups use a local HttpServer, and file lookups use Robolectric's metadata retriever
 * shadow, primed per URL.
 */
package com.E.L.I.lab.dev3939.andapps073;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    // What the callbacks got, in order, as the screens' callbacks would see it.
    private final List<Object> reports = new ArrayList<>();
    /**
     * Records failure codes as Integer and an interruption as the string "interrupted", so the
     * expected lists can tell the callback paths apart.
     */
    private final RemoteInfoCallback callback = new RemoteInfoCallback() {
        public void onInfoLoaded(ShoutcastInfo info) { reports.add(info); }
        public void onFailed(int errorCode) { reports.add(errorCode); }
        public void onInterrupted() { reports.add("interrupted"); }
    };
    /**
     * Records "code html", so a null page shows as "-2 null".
     */
    private final RemoteMetadataTask.Listener listener = new RemoteMetadataTask.Listener() {
        public void onInfoReceived(ShoutcastInfo info) { reports.add(info); }
        public void onError(String html, int code) { reports.add(code + " " + html); }
    };

    // Runs the main looper until the task has reported (bounded).
    private static void finish(AsyncTask<?, ?, ?> task) throws InterruptedException
    {
        // Waits up to 20 seconds, idling the main looper so the task's result callbacks run, and
        // sleeping 10 ms between checks.
        long deadline = System.currentTimeMillis() + 20000;
        while (task.getStatus() != AsyncTask.Status.FINISHED) {
            assertTrue("the lookup did not finish", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    @Test
    public void aPageThatIsNoStationsFiguresFailsWithItsText() throws Exception
    {
        // A mutable pair of status and body, so the one handler serves whatever the next step
        // sets.
        final String[] page = {"200", "<html><body>It works!</body></html>"};
        HttpServer site = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // The tasks are given the "/stream" URL, yet only "/7.html" on the same host is served,
        // and the task's page request lands there.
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
            // A 200 page that holds no station figures fails with code -1 and the page text.
            finish(unparsable);
            page[0] = "503";
            // A 503 response carrying six numbers fails with -3 and its page.
            page[1] = "<html><body>1,1,1,32,1,128</body></html>";
            RemoteMetadataTask errorPage = new RemoteMetadataTask(listener);
            errorPage.execute(new String[]{stream});
            finish(errorPage);
            // The screens' callback gets the code alone.
            page[0] = "200";
            // A non-numeric third field fails with -1. The callback receives the code without the
            // page.
            page[1] = "<html><body>1,1,x,32,1,128,Song</body></html>";
            RemoteMetadataTask forScreen = new RemoteMetadataTask(callback);
            forScreen.execute(new String[]{stream});
            finish(forScreen);
        } finally {
            site.stop(0);
        }
        // The server has stopped, so the request cannot connect, and the listener gets -2 with a
        // null page.
        RemoteMetadataTask noStation = new RemoteMetadataTask(listener);
        noStation.execute(new String[]{stream});
        finish(noStation);
        assertEquals(Arrays.asList("-1 <html><body>It works!</body></html>", "-3 <html><body>1,1,1,32,1,128</body></html>", -1, "-2 null"),
                reports);
    }

    @Test
    public void aFileWithNoTagsHasNothingToShowAndOneThatCannotBeReadFails() throws Exception
    {
        RemoteInfoTask untagged = new RemoteInfoTask(callback);
        // No metadata is primed for this URL, so the retriever finds no tags. The callback then
        // receives the very ShoutcastInfo.empty() instance, which is checked by identity.
        untagged.execute(new String[]{"http://localhost/tracks/untagged.mp3"});
        finish(untagged);
        String broken = "http://localhost/tracks/broken.mp3";
        // The shadow throws on this data source, which the task reports as -2.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken), new IllegalArgumentException());
        RemoteInfoTask unreadable = new RemoteInfoTask(callback);
        unreadable.execute(new String[]{broken});
        finish(unreadable);
        assertTrue(reports.get(0) == ShoutcastInfo.empty());
        assertEquals(-2, reports.get(1));
    }

    @Test
    public void aCancelledLookupReportsOnlyThatItWasInterrupted() throws Exception
    {
        String remote = "http://localhost/tracks/song.mp3";
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        InfoLoadTask task = new RemoteInfoTask(callback);
        task.execute(new String[]{remote});
        // The task is cancelled right after it starts. Although a title is primed, the only
        // callback is onInterrupted.
        task.cancel(true);
        finish(task);
        assertEquals(Arrays.asList("interrupted"), reports);
    }
}
