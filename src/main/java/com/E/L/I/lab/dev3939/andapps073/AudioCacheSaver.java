/*
 * Writes the parcelled cache map to a private app file as UTF-8 JSON, then broadcasts SAVED or
 * ERROR with the filename.
 */
package com.E.L.I.lab.dev3939.andapps073;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import org.json.JSONException;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Background service that writes a download cache index (the AUDIO_CACHE extra) to the app's file
 * named by FILENAME, and answers SAVED or ERROR with that FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.E.L.I.lab.dev3939.andapps073.extra.FILENAME");
        AudioCacheMap cache = intent.getParcelableExtra("com.E.L.I.lab.dev3939.andapps073.extra.AUDIO_CACHE");
        // ERROR is the default and only a finished write switches the reply to SAVED. A missing
        // filename, a missing map, or a JSON or I/O failure all answer ERROR.
        String reply = "com.E.L.I.lab.dev3939.andapps073.AudioCacheSaver.broadcast.ERROR";
        if (filename != null && filename.length() > 0 && cache != null) {
            try {
                // The JSON is built before the file is opened, so a JSON failure leaves any
                // existing file untouched. MODE_PRIVATE without append replaces the old contents.
                byte[] data = cache.toJson().toString().getBytes("UTF-8");
                OutputStream out = openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                reply = "com.E.L.I.lab.dev3939.andapps073.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException | JSONException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent(reply);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename is sent back even when it is null or empty, so a receiver can match the
        // reply to its request.
        broadcast.putExtra("com.E.L.I.lab.dev3939.andapps073.extra.FILENAME", filename);
        sendBroadcast(broadcast);
    }
}
