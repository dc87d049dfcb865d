package com.E.L.I.lab.dev3939.andapps073;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Background service that reads the download cache index from the app's file named by FILENAME
 * and answers LOADED with the map (AUDIO_CACHE) or ERROR, both with that FILENAME. A file not
 * written yet loads as an empty index.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        // The name is given to the IntentService worker thread.
        super("AudioCacheLoader");
    }

    private AudioCacheMap load(String filename) throws IOException, JSONException {
        InputStream in;
        try {
            in = openFileInput(filename);
        } catch (FileNotFoundException e) {
            // Nothing saved under this name yet: the cache starts empty.
            return new AudioCacheMap();
        }
        // The whole file is read into memory and decoded as UTF-8, the encoding AudioCacheSaver
        // writes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            // Closed even when a read fails; that IOException still reaches onHandleIntent and the
            // reply is ERROR.
            in.close();
        }
        return AudioCacheMap.fromJson(new JSONObject(bytes.toString("UTF-8")));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.extra.FILENAME");
        // The reply starts as ERROR and becomes LOADED only after the file is read and parsed. A
        // null or empty name, bad JSON or a read failure all leave ERROR.
        Intent broadcast = new Intent("com.E.L.I.lab.dev3939.andapps073.AudioCacheLoader.broadcast.ERROR");
        if (filename != null && filename.length() > 0) {
            try {
                AudioCacheMap cache = load(filename);
                broadcast.setAction("com.E.L.I.lab.dev3939.andapps073.AudioCacheLoader.broadcast.LOADED");
                broadcast.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.AUDIO_CACHE", cache);
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // FILENAME is echoed on every reply, null included, so a receiver can tell which file the
        // answer is for.
        broadcast.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
