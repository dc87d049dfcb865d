package com.E.L.I.lab.dev3939.andapps073;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The download cache index: one CacheItem per URI. It travels between AudioCacheService and its
 * saver and loader as a Parcelable and is stored as JSON; the listener is told of every real
 * change of an item's state. Its methods are synchronized, as the screens' tasks read it from
 * their worker threads.
 */
public class AudioCacheMap implements CacheServiceLoader, Parcelable {

    /** A map holding nothing, for a service that has none yet. */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    /**
     * LinkedHashMap keeps insertion order, so the JSON and the parcel list items in the order they
     * were first added, and reading them back keeps that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();
    /**
     * Not written to the JSON or the parcel, so a map read back has no listener.
     */
    private CacheListener listener;

    public AudioCacheMap() {
    }

    /**
     * The item of the URI, added as an empty one when the map does not hold it yet.
     */
    private CacheItem obtain(String from) {
        // Not synchronized. Callers either hold the lock or, like fromJson and createFromParcel,
        // build a map no other thread can see yet.
        CacheItem item = items.get(from);
        if (item == null) {
            item = CacheItem.empty();
            items.put(from, item);
        }
        return item;
    }

    /**
     * Only a real change sets the state and tells the listener, so setting the same state again is
     * silent. It runs with the map's lock held, and so does the listener call.
     */
    private void changeState(String from, CacheItem item, CacheItem.CacheState state) {
        if (item.state != state) {
            item.state = state;
            if (listener != null) {
                listener.onStateChanged(from, state);
            }
        }
    }

    @Override
    public synchronized CacheItem getItem(String from) {
        CacheItem item = items.get(from);
        // An unknown URI gets a fresh empty item that is not added to the map, so changes to it
        // are lost.
        return item != null ? item : CacheItem.empty();
    }

    /**
     * The app's cache folder on external storage.
     */
    @Override
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.E.L.I.lab.dev3939.andapps073/cache").getPath();
    }

    @Override
    public synchronized void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public synchronized void setProgress(String from, int progress) {
        // Progress alone never notifies the listener.
        obtain(from).progress = progress;
    }

    @Override
    public synchronized void setProgress(String from, int progress, CacheItem.CacheState state) {
        CacheItem item = obtain(from);
        item.progress = progress;
        changeState(from, item, state);
    }

    @Override
    public synchronized void setState(String from, CacheItem.CacheState state) {
        changeState(from, obtain(from), state);
    }

    @Override
    public synchronized void setPath(String from, String to) {
        obtain(from).path = to;
    }

    @Override
    public synchronized void setComplete(String from, boolean complete) {
        obtain(from).cached = complete;
    }

    @Override
    public synchronized boolean contains(String from) {
        // Also true for a URI that only had its progress, path or state set, not just for cached
        // ones.
        return items.containsKey(from);
    }

    @Override
    public synchronized boolean isCached(String from) {
        CacheItem item = items.get(from);
        return item != null && item.cached;
    }

    @Override
    public synchronized CacheItem.CacheState getState(String from) {
        CacheItem item = items.get(from);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    @Override
    public synchronized String getPath(String from) {
        CacheItem item = items.get(from);
        return item != null ? item.path : "";
    }

    /**
     * The file name the URI suggests, led by the URI's hash so that two URIs ending in the same
     * name get different files.
     */
    @Override
    public String getName(String from) {
        // Example: a URI whose hash is 255 and whose file name is a.mp3 gives "ff_a.mp3". A
        // negative hash gives 8 hex digits, so -1 becomes "ffffffff".
        return Integer.toHexString(from.hashCode()) + "_" + URLUtil.guessFileName(from, null, null);
    }

    @Override
    public String createPath(String from) {
        return new File(getDirectory(), getName(from)).getPath();
    }

    /**
     * The index as stored in a cache file: {"items": [{"uri", "path", "cached", "state",
     * "progress"}, ...]}.
     */
    synchronized JSONObject toJson() throws JSONException {
        // State is written by its enum name. Renaming a CacheState constant makes existing files
        // fail to load in fromJson.
        JSONArray array = new JSONArray();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            JSONObject json = new JSONObject();
            json.put("uri", entry.getKey());
            json.put("path", item.path);
            json.put("cached", item.cached);
            json.put("state", item.state.name());
            json.put("progress", item.progress);
            array.put(json);
        }
        return new JSONObject().put("items", array);
    }

    /**
     * Not synchronized, because the map is new and not yet shared. A missing key or a wrong type
     * throws JSONException. A repeated uri reuses the same item, so the last entry's values win.
     */
    static AudioCacheMap fromJson(JSONObject json) throws JSONException {
        AudioCacheMap map = new AudioCacheMap();
        JSONArray array = json.getJSONArray("items");
        for (int i = 0; i < array.length(); i++) {
            JSONObject entry = array.getJSONObject(i);
            CacheItem item = map.obtain(entry.getString("uri"));
            item.path = entry.getString("path");
            item.cached = entry.getBoolean("cached");
            item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
            item.progress = entry.getInt("progress");
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public synchronized void writeToParcel(Parcel out, int flags) {
        // The count comes first, then five values per item. createFromParcel must read them in
        // exactly this order.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            out.writeString(entry.getKey());
            out.writeString(item.path);
            // Written as 1 when cached and 0 otherwise; any non-zero value reads back as true.
            out.writeInt(item.cached ? 1 : 0);
            out.writeString(item.state.name());
            out.writeInt(item.progress);
        }
    }

    public static final Parcelable.Creator<AudioCacheMap> CREATOR = new Parcelable.Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap();
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = map.obtain(in.readString());
                item.path = in.readString();
                item.cached = in.readInt() != 0;
                item.state = CacheItem.CacheState.valueOf(in.readString());
                item.progress = in.readInt();
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
