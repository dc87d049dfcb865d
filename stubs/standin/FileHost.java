package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the web host outside the app: the server of the remote tracks, podcast RSS feeds
 * and their episode files (and, with addHandler, a Station's stream). A loopback HTTP server on a
 * free port that serves the files of a folder, with a content type by file extension, and 404
 * for anything the folder does not hold. The app reads track entries without a
 * scheme from the base URL set in the system property
 * com.E.L.I.lab.dev3939.andapps073.HOST_BASE_URL, so that property is pointed at getBaseUrl().
 */
public final class FileHost {

    private final File folder;
    private HttpServer server;
    private ExecutorService executor;

    public FileHost(File folder) {
        this.folder = folder;
    }

    /**
     * Binds to the loopback address on a free port and starts serving.
     */
    public void start() throws IOException {
        // Unlike the remote host, this listens only on loopback at a port chosen when it starts,
        // so getBaseUrl() is only known after start().
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        // A thread per request, so that a listener's endless stream holds up no other request.
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.start();
    }

    /**
     * Serves path, and every path that starts with it, with handler instead of the folder.
     */
    public void addHandler(String path, HttpHandler handler) {
        server.createContext(path, handler);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * "http://127.0.0.1:port/": the folder's root.
     */
    public String getBaseUrl() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + getPort() + "/";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        try {
            File file = new File(folder, exchange.getRequestURI().getPath());
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
                exchange.sendResponseHeaders(200, file.length());
                Files.copy(file.toPath(), exchange.getResponseBody());
            }
        } finally {
            exchange.close();
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (lower.endsWith(".xml")) {
            return "application/rss+xml";
        } else if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".wav")) {
            return "audio/wav";
        } else if (lower.endsWith(".html")) {
            return "text/html";
        }
        return "application/octet-stream";
    }
}
