package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for a Shoutcast (v1) internet radio station, the server a live stream's track info is
 * read from. On the loopback address it streams the bytes of an audio file, looping, at the
 * station's bitrate to every listener, and serves the status page /7.html: one line
 * "current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title"
 * figured from its own listener connections and its configured maximum, bitrate and song title.
 * mount() serves both on a FileHost.
 */
public final class Station {

    private static final int CHUNK = 4096;

    private final File audioFile;
    private final int maxListeners;
    private final int bitrate;
    private final String songTitle;
    private byte[] audio;
    // Connected listeners by client address; their count is the current listeners.
    private final Map<String, Integer> listeners = new HashMap<>();
    private int currentListeners;
    private int peakListeners;

    /** bitrate in kbit/s (paces the stream); the song title as /7.html reports it. */
    public Station(File audioFile, int maxListeners, int bitrate, String songTitle) {
        this.audioFile = audioFile;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /**
     * Reads the audio file and serves on host's server: the stream at streamPath and the status
     * page at /7.html. The host's stop() ends it.
     */
    public void mount(FileHost host, String streamPath) throws IOException {
        audio = Files.readAllBytes(audioFile.toPath());
        host.addHandler(streamPath, this::stream);
        host.addHandler("/7.html", this::status);
    }

    private void stream(HttpExchange exchange) throws IOException {
        String address = exchange.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            // Listeners beyond maxListeners are still let in here, whereas a Shoutcast server
            // turns new listeners away once it is full.
            listeners.merge(address, 1, Integer::sum);
            peakListeners = Math.max(peakListeners, ++currentListeners);
        }
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.getResponseHeaders().set("icy-br", String.valueOf(bitrate));
            // This sends a plain HTTP 200 status line and no icy-metaint, so no titles go into the
            // stream, whereas a Shoutcast v1 server answers "ICY 200 OK".
            exchange.sendResponseHeaders(200, 0);
            long started = System.currentTimeMillis();
            long sent = 0;
            for (int at = 0; ; ) {
                int length = Math.min(CHUNK, audio.length - at);
                out.write(audio, at, length);
                out.flush();
                at = (at + length) % audio.length;
                sent += length;
                // bitrate kbit/s = bitrate * 125 bytes a second
                long ahead = started + sent * 1000 / (bitrate * 125L) - System.currentTimeMillis();
                if (ahead > 0) {
                    Thread.sleep(ahead);
                }
            }
        } catch (IOException | InterruptedException e) {
            // The listener left, or the station stopped.
        } finally {
            synchronized (this) {
                currentListeners--;
                listeners.merge(address, -1, (a, b) -> a + b == 0 ? null : a + b);
            }
            exchange.close();
        }
    }

    private void status(HttpExchange exchange) throws IOException {
        String figures;
        synchronized (this) {
            // Stream status 1: the file is the station's source, on the air while the station runs.
            figures = currentListeners + ",1," + peakListeners + "," + maxListeners + ","
                    + listeners.size() + "," + bitrate + "," + songTitle;
        }
        byte[] page = ("<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>" + figures + "</body></html>")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }
}
