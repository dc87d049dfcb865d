package com.E.L.I.lab.dev3939.andapps073;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;

/**
 * HTTP helpers: opening a connection, checking its content type and copying its body to a file.
 */
final class HttpUtils {

    /**
     * Told of every chunk copied by downloadToFile.
     */
    interface ProgressListener {
        /**
         * @param downloaded bytes copied so far
         * @return true to stop the transfer
         */
        boolean onProgress(long downloaded);

        /**
         * Called with each chunk's size, before onProgress gets the running total.
         */
        void addDownloadedBytes(long downloaded);
    }

    private HttpUtils() {
    }

    /**
     * Opens (but does not connect) a connection to url; returns null when url is not an HTTP or
     * HTTPS address. accept and userAgent may be null.
     */
    static HttpURLConnection openConnection(String url, String accept, String userAgent,
            int connectMs, int readMs) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        // A scheme such as file: or jar: gives a connection that is not HTTP.
        if (!(connection instanceof HttpURLConnection)) {
            return null;
        }
        HttpURLConnection http = (HttpURLConnection) connection;
        http.setConnectTimeout(connectMs);
        http.setReadTimeout(readMs);
        // HttpURLConnection still does not follow a redirect that changes protocol, such as HTTP
        // to HTTPS.
        http.setInstanceFollowRedirects(true);
        if (accept != null) {
            http.setRequestProperty("Accept", accept);
        }
        if (userAgent != null) {
            http.setRequestProperty("User-Agent", userAgent);
        }
        return http;
    }

    /**
     * True when the response's content type, without its parameters, is one of the given types
     * (ignoring case). A response without a content type is acceptable.
     */
    static boolean hasUnacceptableContentType(HttpURLConnection connection,
            Collection<String> unacceptable) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        // Parameters are dropped: "text/html; charset=utf-8" compares as "text/html".
        int semicolon = contentType.indexOf(';');
        if (semicolon != -1) {
            contentType = contentType.substring(0, semicolon);
        }
        contentType = contentType.trim();
        for (String type : unacceptable) {
            if (contentType.equalsIgnoreCase(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the response body to file, telling listener (may be null) of every chunk; stops early
     * when the listener asks to. A response code of 400 or more throws (FileNotFoundException for
     * 404 and 410). A transfer that stops early or throws deletes the file, so that only a whole
     * body is ever left at its path.
     */
    static void downloadToFile(HttpURLConnection connection, File file, ProgressListener listener)
            throws IOException {
        // Connecting here throws on an error code before the file is opened, so a failed request
        // leaves any existing file as it was.
        InputStream in = connection.getInputStream();
        try {
            OutputStream out = new FileOutputStream(file);
            boolean complete = false;
            try {
                // Copies 8192 bytes at most per read; the listener is told once per chunk.
                byte[] buffer = new byte[8192];
                long total = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    total += count;
                    if (listener != null) {
                        listener.addDownloadedBytes(count);
                        if (listener.onProgress(total)) {
                            break;
                        }
                    }
                }
                // count is -1 only when the stream ended; a break leaves it positive, so the file
                // is deleted.
                complete = count == -1;
            } finally {
                // Also runs when write throws, so a partial file never stays at its path.
                out.close();
                if (!complete) {
                    file.delete();
                }
            }
        } finally {
            in.close();
            // The connection is released whether the copy succeeded or not.
            connection.disconnect();
        }
    }
}
