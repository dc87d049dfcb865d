package com.E.L.I.lab.dev3939.andapps073;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A screen's list of tracks with its current track, shuffle order, repeat mode and details.
 * Screens build it with {@link Builder}; the playlist managers expand podcast feeds with
 * {@link PlaylistBuilder} and keep it in a JSON file with {@link PlaylistLoader}.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    /**
     * System property holding the base URL that track entries without a scheme, other than
     * assets, are read from (for example "http://127.0.0.1:8080/").
     */
    static final String HOST_BASE_URL_PROPERTY = "com.E.L.I.lab.dev3939.andapps073.HOST_BASE_URL";

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum AdvanceReason { MANUAL, COMPLETED }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * Updated under the class lock, since playlists are built on a manager's worker thread as well
     * as on the main thread.
     */
    private static int builtCount;
    private static String lastBuiltId;

    public String id;
    public String title;
    public String description;
    public String location;
    public String creator;
    public String annotation;
    public String info;
    public String image;
    public String coverArt;
    public String category;
    public String notes;
    public String sourceId;
    public String sources;
    /** When the playlist was last saved (ms since 1970), 0 if never. */
    public long timestamp;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public String activityClassName;
    /** Asset folder of the ASSET tracks: the id's part before its first '/'. */
    public String folder;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    /**
     * The playlist only reads this list; order is sized to it at construction, so the two have the
     * same length.
     */
    private final List<AudioItem> tracks;
    /** Track indexes in shuffled play order. */
    private int[] order;
    /**
     * -1 means no current track; next() also leaves it at -1 after running off the end.
     */
    private int currentIndex = -1;

    /**
     * The play order starts as the list order; the builders shuffle it afterwards.
     */
    Playlist(String id, String title, List<AudioItem> tracks) {
        this.id = id;
        this.title = title;
        this.tracks = tracks;
        this.folder = folderOf(id);
        this.order = new int[tracks.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        synchronized (Playlist.class) {
            builtCount++;
            lastBuiltId = id;
        }
    }

    private static String folderOf(String id) {
        if (id == null) {
            return null;
        }
        // Example: id "rock/live" gives folder "rock"; an id without '/' is its own folder.
        int slash = id.indexOf('/');
        return slash == -1 ? id : id.substring(0, slash);
    }

    /**
     * Logs how many playlists this process has built, and the last one's id.
     */
    public static void logState() {
        synchronized (Playlist.class) {
            Log.d(TAG, "playlists built: " + builtCount + ", last: " + lastBuiltId);
        }
    }

    /**
     * True when any entry of the track-type array is a podcast feed, which has to be expanded by
     * a playlist manager.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        // Stops at the shorter array; files is read only for its length.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.parse(types[i]) == AudioItem.Type.PODCAST) {
                return true;
            }
        }
        return false;
    }

    /**
     * The uri of a track-array entry: one of a non-asset type is taken relative to the
     * HOST_BASE_URL_PROPERTY base URL when that is set (an entry with a scheme stays as it is).
     */
    static String resolve(String file, AudioItem.Type type) {
        // Read on every call, so a change to the property applies to tracks resolved afterwards.
        String base = System.getProperty(HOST_BASE_URL_PROPERTY);
        if (base == null || type == AudioItem.Type.ASSET) {
            return file;
        }
        try {
            return new URL(new URL(base), file).toString();
        } catch (MalformedURLException e) {
            return file;
        }
    }

    public int size() {
        return tracks.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < tracks.size();
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, even while currentIndex is -1.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getItem(int index) {
        return tracks.get(index);
    }

    /**
     * The current track, or null when there is none.
     */
    public AudioItem getCurrentItem() {
        // currentIndex read from a file is not checked against the tracks, so it is checked here.
        return isValidIndex(currentIndex) ? tracks.get(currentIndex) : null;
    }

    public String getUri(int index) {
        return tracks.get(index).uri;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < tracks.size(); i++) {
            if (TextUtils.equals(tracks.get(i).uri, uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Same id and the same tracks in the same list order.
     */
    public boolean isSameAs(Playlist other) {
        // Play order and current track are not compared here.
        if (other == null || !TextUtils.equals(id, other.id) || other.size() != size()) {
            return false;
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (!tracks.get(i).matches(other.tracks.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Same tracks played in the same shuffled order.
     */
    public boolean hasSameOrder(Playlist other) {
        return isSameAs(other) && java.util.Arrays.equals(order, other.order);
    }

    /**
     * The same playlist in the same state: same tracks, play order and current track.
     */
    public boolean matches(Playlist other) {
        // this == other first, so a playlist always matches itself.
        return this == other || (hasSameOrder(other) && currentIndex == other.currentIndex);
    }

    /**
     * Deals a new random play order.
     */
    public void shuffle() {
        Random random = new Random();
        // Fisher-Yates: every order equally likely; with 0 or 1 tracks the order stays as it is.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
    }

    private int[] playOrder() {
        // Only SHUFFLE uses order; SEQUENTIAL builds the list order each call, so the dealt order
        // survives switching shuffle off and on.
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            return order;
        }
        int[] sequence = new int[tracks.size()];
        for (int i = 0; i < sequence.length; i++) {
            sequence[i] = i;
        }
        return sequence;
    }

    /**
     * -1 when index is not in the order, as for currentIndex -1.
     */
    private static int positionOf(int[] playOrder, int index) {
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Moves to the next track in play order. A manual step always moves and wraps round; any
     * other reason stays on the track under ONE_TRACK and stops after the last track (index -1)
     * unless repeating ALL_TRACKS.
     */
    public void next(AdvanceReason reason) {
        if (tracks.isEmpty()) {
            return;
        }
        boolean manual = reason == AdvanceReason.MANUAL;
        // Only for a completed track, and only while there is a current one; a manual skip leaves
        // the repeated track.
        if (!manual && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return;
        }
        int[] playOrder = playOrder();
        // From -1 positionOf gives -1, so play starts at position 0. Example: order {2,0,1} with
        // current track 1 gives position 3, past the end: 0 (track 2) when wrapping, else -1.
        int position = positionOf(playOrder, currentIndex) + 1;
        if (position >= playOrder.length) {
            position = manual || repeatMode == RepeatMode.ALL_TRACKS ? 0 : -1;
        }
        currentIndex = position == -1 ? -1 : playOrder[position];
    }

    /**
     * Moves to the previous track in play order, wrapping round to the last.
     */
    public void previous() {
        if (tracks.isEmpty()) {
            return;
        }
        int[] playOrder = playOrder();
        // From -1 or an index not in the order the position is -2 and wraps to the last track.
        int position = positionOf(playOrder, currentIndex) - 1;
        if (position < 0) {
            position = playOrder.length - 1;
        }
        currentIndex = playOrder[position];
    }

    /**
     * Keys must match fromJson; JSONObject.put with a null value leaves the key out, and fromJson
     * reads it back as null.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("title", title);
        json.put("description", description);
        json.put("location", location);
        json.put("creator", creator);
        json.put("annotation", annotation);
        json.put("info", info);
        json.put("image", image);
        json.put("coverArt", coverArt);
        json.put("category", category);
        json.put("notes", notes);
        json.put("sourceId", sourceId);
        json.put("sources", sources);
        json.put("timestamp", timestamp);
        json.put("source", source.name());
        json.put("repeatMode", repeatMode.name());
        json.put("shuffleMode", shuffleMode.name());
        json.put("activityClassName", activityClassName);
        json.put("folder", folder);
        json.put("playerState", playerState.name());
        json.put("currentIndex", currentIndex);
        // Saved even under SEQUENTIAL, so switching shuffle on later keeps the dealt order.
        JSONArray playOrder = new JSONArray();
        for (int index : order) {
            playOrder.put(index);
        }
        json.put("order", playOrder);
        JSONArray items = new JSONArray();
        for (AudioItem track : tracks) {
            JSONObject item = new JSONObject();
            item.put("uri", track.uri);
            item.put("title", track.title);
            item.put("description", track.description);
            item.put("artist", track.artist);
            item.put("album", track.album);
            item.put("year", track.year);
            item.put("type", track.type.name());
            items.put(item);
        }
        json.put("tracks", items);
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray items = json.getJSONArray("tracks");
        List<AudioItem> tracks = new ArrayList<AudioItem>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            // A missing "type" throws JSONException; a name that is not an AudioItem.Type makes
            // valueOf throw IllegalArgumentException.
            AudioItem track = new AudioItem(item.optString("uri", null), item.optString("title", null),
                    item.optString("description", null), AudioItem.Type.valueOf(item.getString("type")));
            track.artist = item.optString("artist", null);
            track.album = item.optString("album", null);
            track.year = item.optString("year", null);
            tracks.add(track);
        }
        // The constructor resets order to the list order; the saved order is copied over it below.
        Playlist playlist = new Playlist(json.optString("id", null), json.optString("title", null), tracks);
        playlist.description = json.optString("description", null);
        playlist.location = json.optString("location", null);
        playlist.creator = json.optString("creator", null);
        playlist.annotation = json.optString("annotation", null);
        playlist.info = json.optString("info", null);
        playlist.image = json.optString("image", null);
        playlist.coverArt = json.optString("coverArt", null);
        playlist.category = json.optString("category", null);
        playlist.notes = json.optString("notes", null);
        playlist.sourceId = json.optString("sourceId", null);
        playlist.sources = json.optString("sources", null);
        // timestamp, source, both modes, playerState and currentIndex are required: a file without
        // one throws JSONException.
        playlist.timestamp = json.getLong("timestamp");
        playlist.source = PlaylistSource.valueOf(json.getString("source"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.activityClassName = json.optString("activityClassName", null);
        playlist.folder = json.optString("folder", null);
        playlist.playerState = AudioService.PlaybackState.valueOf(json.getString("playerState"));
        playlist.currentIndex = json.getInt("currentIndex");
        JSONArray playOrder = json.getJSONArray("order");
        // Copies no more entries than there are tracks; a shorter saved order leaves the rest in
        // list order.
        for (int i = 0; i < playOrder.length() && i < playlist.order.length; i++) {
            playlist.order[i] = playOrder.getInt(i);
        }
        return playlist;
    }

    /**
     * Builds a screen's playlist from its resource arrays, one track per entry (podcast feeds
     * stay unexpanded entries).
     */
    public static class Builder {

        private final List<AudioItem> tracks = new ArrayList<AudioItem>();

        public String id;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;

        /** The screens hand their activity; the tracks' resources come with addTracks. */
        public Builder(Context context) {
        }

        /**
         * Adds one track per entry of the four parallel arrays.
         */
        public Builder addTracks(Context context, int files, int titles, int descs, int types) {
            Resources resources = context.getResources();
            String[] fileNames = resources.getStringArray(files);
            String[] trackTitles = resources.getStringArray(titles);
            String[] descriptions = resources.getStringArray(descs);
            String[] trackTypes = resources.getStringArray(types);
            // titles, descs and types need at least as many entries as files, or this throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < fileNames.length; i++) {
                AudioItem.Type type = AudioItem.Type.parse(trackTypes[i]);
                tracks.add(new AudioItem(resolve(fileNames[i], type), trackTitles[i], descriptions[i], type));
            }
            return this;
        }

        /**
         * The playlist, titled by its id.
         */
        public Playlist build() {
            // Copied, so later addTracks calls do not change a playlist already built.
            Playlist playlist = new Playlist(id, id, new ArrayList<AudioItem>(tracks));
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.activityClassName = activityClassName;
            // Only a SHUFFLE builder deals an order; otherwise order stays the list order.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }
    }

    /**
     * A playlist manager's builder: makes the tracks from the four parallel arrays, reading each
     * podcast feed entry over HTTP and adding one REMOTE track per feed item with an enclosure.
     * build() runs on the manager's worker thread; cancel() may come from any thread.
     */
    static class PlaylistBuilder {

        private enum State { PENDING, RUNNING, DONE, CANCELLED }

        /**
         * volatile, since cancel() writes these from another thread while build() runs.
         */
        private volatile State state = State.PENDING;
        private volatile HttpURLConnection connection;

        public final String id;
        public final String title;
        public String description;
        public String location;
        public String creator;
        public String annotation;
        public String info;
        public String image;
        public String coverArt;
        public String category;
        public String notes;
        public String sourceId;
        public String sources;
        public long timestamp;

        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] types = new String[0];

        PlaylistBuilder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Stops a build in progress, breaking off a feed being read.
         */
        void cancel() {
            // Set before connection is read: a feed opened after this sees CANCELLED in the parser
            // loop, one already open is disconnected.
            state = State.CANCELLED;
            // Read once into a local, since readFeed may clear the field at any moment.
            HttpURLConnection running = connection;
            if (running != null) {
                running.disconnect();
            }
        }

        /**
         * The expanded playlist, or null when cancelled or when a feed could not be read.
         */
        Playlist build() {
            // A builder cancelled before it started builds nothing.
            if (state == State.CANCELLED) {
                return null;
            }
            state = State.RUNNING;
            List<AudioItem> tracks = new ArrayList<AudioItem>();
            try {
                // Checked between entries, so a cancel stops before the next feed is opened.
                for (int i = 0; i < files.length && state != State.CANCELLED; i++) {
                    AudioItem.Type type = AudioItem.Type.parse(types[i]);
                    String uri = resolve(files[i], type);
                    if (type == AudioItem.Type.PODCAST) {
                        // A feed cancelled mid-read adds no tracks.
                        tracks.addAll(readFeed(uri));
                    } else {
                        tracks.add(new AudioItem(uri, titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                Log.w(TAG, "feed not read: " + e);
                // CANCELLED is kept, so callers can tell a cancel from a failed feed.
                if (state != State.CANCELLED) {
                    state = State.DONE;
                }
                return null;
            }
            // A cancel during the last entry leaves the tracks incomplete, so they are dropped.
            if (state == State.CANCELLED) {
                return null;
            }
            state = State.DONE;
            Playlist playlist = new Playlist(id, title, tracks);
            playlist.description = description;
            playlist.location = location;
            playlist.creator = creator;
            playlist.annotation = annotation;
            playlist.info = info;
            playlist.image = image;
            playlist.coverArt = coverArt;
            playlist.category = category;
            playlist.notes = notes;
            playlist.sourceId = sourceId;
            playlist.sources = sources;
            playlist.timestamp = timestamp;
            // Dealt now, since the screens switch shuffle on by setting shuffleMode alone.
            playlist.shuffle();
            return playlist;
        }

        private List<AudioItem> readFeed(String file) throws IOException {
            URL url = new URL(file);
            // 30 s to connect, 60 s at most between reads.
            HttpURLConnection http = HttpUtils.openConnection(url.toString(),
                    "application/rss+xml, application/xml, text/xml", null, 30000, 60000);
            if (http == null) {
                throw new IOException("not an HTTP feed: " + url);
            }
            // Published before connecting, so cancel() can break off the connect as well as the
            // read.
            connection = http;
            try {
                InputStream in = http.getInputStream();
                try {
                    return parseFeed(in, url);
                } finally {
                    in.close();
                }
            } catch (XmlPullParserException e) {
                throw new IOException("bad feed " + url + ": " + e.getMessage());
            } catch (RuntimeException e) {
                // A connection broken off by cancel() on another thread may fail with any
                // exception (the JDK's throws NullPointerException).
                if (state != State.CANCELLED) {
                    throw e;
                }
                throw new IOException("cancelled");
            } finally {
                // Cleared so a later cancel() does not act on this connection.
                connection = null;
                http.disconnect();
            }
        }

        /**
         * One REMOTE track per RSS 2.0 item with an enclosure, titled and described by the item. A
         * relative enclosure URL is taken relative to the feed's.
         */
        private List<AudioItem> parseFeed(InputStream in, URL feed) throws XmlPullParserException, IOException {
            List<AudioItem> items = new ArrayList<AudioItem>();
            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser take it from the XML declaration.
            parser.setInput(in, null);
            boolean inItem = false;
            String enclosure = null;
            String itemTitle = null;
            String itemDescription = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Checked on every event, so a cancel between reads stops at once.
                if (state == State.CANCELLED) {
                    return Collections.emptyList();
                }
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("item".equals(name)) {
                        inItem = true;
                        // Values of the previous item are cleared, so an item without a title gets
                        // null, not the previous one's.
                        enclosure = itemTitle = itemDescription = null;
                    } else if (inItem && "enclosure".equals(name)) {
                        // Only an item's last enclosure counts.
                        enclosure = parser.getAttributeValue(null, "url");
                    } else if (inItem && "title".equals(name)) {
                        // nextText moves to the end tag; the channel's own title and description
                        // lie outside any item and are skipped.
                        itemTitle = parser.nextText().trim();
                    } else if (inItem && "description".equals(name)) {
                        itemDescription = parser.nextText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                    inItem = false;
                    if (enclosure != null) {
                        items.add(new AudioItem(new URL(feed, enclosure).toString(), itemTitle, itemDescription, AudioItem.Type.REMOTE));
                    }
                }
            }
            return items;
        }
    }

    /**
     * Reads a playlist from, or writes one to, a JSON file in the app's private files. The file
     * holds the playlist's fields, its tracks and the time it was saved ("timestamp").
     */
    static class PlaylistLoader {

        enum LoadState { PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED }

        /**
         * volatile, so a CANCELLED set on another thread is seen by the read loop.
         */
        volatile LoadState state = LoadState.PENDING;
        /** Save time of the file read or written. */
        long timestamp;

        private Playlist playlist;
        private JSONObject json;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == LoadState.PENDING;
        }

        boolean isRunning() {
            return state == LoadState.LOADING || state == LoadState.SAVING;
        }

        boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoadState.FAILED;
        }

        /**
         * Reads the file; throws FileNotFoundException when there is none. Stops early, leaving
         * nothing read, when cancelled.
         */
        void open(Context context, String filename) throws IOException {
            state = LoadState.LOADING;
            InputStream in = context.openFileInput(filename);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // Returns before json is set, so readPlaylist then gives null; state stays
                    // CANCELLED.
                    if (state == LoadState.CANCELLED) {
                        return;
                    }
                    bytes.write(buffer, 0, count);
                }
                // Decoded only once all bytes are in, so a UTF-8 character split between two reads
                // decodes correctly.
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp fails as a bad playlist file.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("bad playlist file " + filename + ": " + e.getMessage());
            } finally {
                in.close();
            }
            // A cancel after the last read keeps CANCELLED, though the file was read whole.
            if (state != LoadState.CANCELLED) {
                state = LoadState.DONE;
            }
        }

        /**
         * The playlist read by open, or null if nothing was read.
         */
        Playlist readPlaylist(Context context) throws IOException {
            if (json == null) {
                return null;
            }
            try {
                // Parsed again on each call, giving a new Playlist each time.
                playlist = fromJson(json);
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("bad playlist: " + e.getMessage());
            }
            return playlist;
        }

        /**
         * Writes the playlist, stamped with the time now, to the file.
         */
        void save(Context context, String filename) throws IOException {
            state = LoadState.SAVING;
            // Stamped before serialising, so the file's timestamp and playlist.timestamp agree.
            timestamp = System.currentTimeMillis();
            playlist.timestamp = timestamp;
            byte[] data;
            try {
                // Serialised whole before the file is opened, so a JSON failure leaves the old
                // file as it was.
                data = playlist.toJson().toString().getBytes("UTF-8");
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("playlist not written: " + e.getMessage());
            }
            // MODE_PRIVATE replaces the old file's contents.
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            state = LoadState.DONE;
        }
    }
}
