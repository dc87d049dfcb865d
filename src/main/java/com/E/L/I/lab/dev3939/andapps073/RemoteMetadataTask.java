package com.E.L.I.lab.dev3939.andapps073;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Looks a live stream up on its Shoutcast (v1) station: execute(the stream's uri) reads the status
 * page /7.html on the stream's host and port. Its body is one line: current listeners, stream
 * status, peak listeners, max listeners, unique listeners, bitrate, song title (which may itself
 * hold commas).
 */
public class RemoteMetadataTask extends InfoLoadTask<String> {

    /**
     * Where a lookup made for a Listener reports on the main thread; a cancelled one reports nothing.
     */
    public interface Listener {

        void onInfoReceived(ShoutcastInfo info);

        // code as in RemoteInfoCallback.onFailed; html is the page's text for -1 and -3, else null.
        void onError(String html, int code);
    }

    /**
     * Non-greedy and DOTALL, so it takes the first body's text even when it spans lines.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final int TIMEOUT_MS = 15000;

    private final Listener listener;
    // The text of the page a failed lookup read.
    private String html;

    public RemoteMetadataTask(RemoteInfoCallback callback) {
        super(callback, null);
        this.listener = null;
    }

    /**
     * The superclass gets no callbacks, so only this listener is told.
     */
    public RemoteMetadataTask(Listener listener) {
        super(null, null);
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(uris[0]);
            // A Shoutcast v1 station sends this page to browsers only; other clients get the stream.
            connection = HttpUtils.openConnection(new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").toString(),
                    null, "Mozilla/5.0", TIMEOUT_MS, TIMEOUT_MS);
            // A 4xx or 5xx answer is still read, from the error stream, so its page can be
            // reported with -3.
            boolean errorPage = connection.getResponseCode() >= 400;
            String page = read(errorPage ? connection.getErrorStream() : connection.getInputStream());
            Matcher body = BODY.matcher(page);
            // Limit 7 keeps commas in the title: "12,1,40,100,9,128,Hello, World" gives title
            // "Hello, World". No body gives no fields, hence -1 or -3.
            String[] fields = body.find() ? body.group(1).trim().split(",", 7) : new String[0];
            if (!errorPage && fields.length == 7) {
                try {
                    return new ShoutcastInfo(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[2].trim()),
                            Integer.parseInt(fields[3].trim()), Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6]);
                } catch (NumberFormatException e) {
                    // Not the station's figures: an unparsable page.
                }
            }
            // Kept for onError, which a listener receives with -1 or -3.
            this.html = page;
            this.errorCode = errorPage ? -3 : -1;
            return null;
        } catch (IOException e) {
            // No connection, or the page broke off.
            this.errorCode = -2;
            return null;
        } finally {
            // Runs after a successful parse too, so every path frees the connection.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static String read(InputStream in) throws IOException {
        // getErrorStream can return null when there is no body; that reads as an empty page.
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        try {
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        // Decoded as UTF-8 whatever charset the station declares.
        return bytes.toString("UTF-8");
    }

    @Override
    protected void onPostExecute(Object result) {
        // Built with a RemoteInfoCallback, so the superclass does the reporting.
        if (listener == null) {
            super.onPostExecute(result);
        } else if (result != null) {
            listener.onInfoReceived((ShoutcastInfo) result);
        } else {
            listener.onError(html, errorCode);
        }
    }
}
