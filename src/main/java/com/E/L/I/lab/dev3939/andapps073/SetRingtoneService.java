/*
 * Runs one request per intent on the IntentService's worker thread: onHandleIntent reads the three
 * extras, maps the sound type to a public media directory, and hands both to addToMediaStore. That
 * method opens the source with openTrack, streams it through copy, and returns the new MediaStore
 * row's uri. Only a non-null uri is made the default and answered with RINGTONE_SET. Every other
 * outcome, including an IOException or SecurityException, sends ERROR.
 */
package com.E.L.I.lab.dev3939.andapps073;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the phone's ringtone, notification sound or alarm sound: copies the track (an
 * asset of the playlist's folder, or the file at its address) into the public media folder of
 * that sound type, adds it to the MediaStore and sets it as the default. Reports RINGTONE_SET or
 * ERROR as a broadcast.
 */
public class SetRingtoneService extends IntentService
{
    static final String EXTRA_AUDIO_ITEM = "com.E.L.I.lab.dev3939.andapps073.SetRingtoneService.AUDIO_ITEM";
    /**
     * Asset folder that an asset track's uri is relative to; it is ignored for tracks that are not
     * assets.
     */
    static final String EXTRA_AUDIO_FOLDER = "com.E.L.I.lab.dev3939.andapps073.SetRingtoneService.AUDIO_FOLDER";
    /** RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    static final String EXTRA_RINGTONE_TYPE = "com.E.L.I.lab.dev3939.andapps073.SetRingtoneService.RINGTONE_TYPE";
    /**
     * Both broadcasts carry no extras, so a receiver learns only the outcome and not which track
     * was set.
     */
    static final String BROADCAST_RINGTONE_SET = "com.E.L.I.lab.dev3939.andapps073.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.E.L.I.lab.dev3939.andapps073.SetRingtoneService.ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type counts as a ringtone. Any value other than the three handled ones leaves
        // directory null and ends in ERROR below.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String directory;
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                break;
            default:
                directory = null;
                break;
        }
        // A missing item or an unsupported type fails before anything is opened or written.
        if (item == null || directory == null)
        {
            sendBroadcast(BROADCAST_ERROR);
            return;
        }
        try
        {
            Uri uri = addToMediaStore(item, folder, type, directory);
            if (uri == null)
            {
                sendBroadcast(BROADCAST_ERROR);
                return;
            }
            // Writing the system default can throw SecurityException, which the catch below turns
            // into ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            sendBroadcast(BROADCAST_RINGTONE_SET);
        }
        catch (IOException | SecurityException e)
        {
            e.printStackTrace();
            sendBroadcast(BROADCAST_ERROR);
        }
    }

    /**
     * Copies the track into the directory and adds it to the MediaStore as a sound of the type;
     * returns its content uri, or null when the MediaStore refuses it.
     */
    private Uri addToMediaStore(AudioItem item, String folder, int type, String directory) throws IOException
    {
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (TextUtils.isEmpty(name))
        {
            name = item.title;
        }
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
        // Exactly one of the three flags is true, matching the type that was validated in
        // onHandleIntent.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        // Opened before the version branch so the finally closes it on both paths; copy closes
        // only the output.
        InputStream in = openTrack(item, folder);
        try
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                // Scoped storage: the MediaStore makes the file, which stays hidden until written.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory + "/");
                // The row stays pending (1) until the copy finishes and the update at 334 sets it
                // to 0.
                values.put(MediaStore.MediaColumns.IS_PENDING, 1);
                Uri uri = resolver.insert(collection, values);
                if (uri == null)
                {
                    return null;
                }
                OutputStream out = resolver.openOutputStream(uri);
                if (out == null)
                {
                    throw new IOException("Cannot write " + uri);
                }
                copy(in, out);
                values.clear();
                values.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, values, null, null);
                return uri;
            }
            // Before Q the file is written straight into the public directory, and a file of the
            // same name is overwritten.
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            dir.mkdirs();
            File file = new File(dir, name);
            copy(in, new FileOutputStream(file));
            // The MediaStore row on this path points at the written file by absolute path and
            // records its final length.
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            // A file set before is replaced: its old row would block the new one.
            resolver.delete(collection, MediaStore.MediaColumns.DATA + "=?", new String[] { file.getAbsolutePath() });
            return resolver.insert(collection, values);
        }
        finally
        {
            in.close();
        }
    }

    private InputStream openTrack(AudioItem item, String folder) throws IOException
    {
        if (item.isAsset())
        {
            // Folder "music" and uri "a.mp3" open the asset "music/a.mp3".
            return getAssets().open(folder + "/" + item.uri);
        }
        // A remote track is read from its address (a downloaded one from its file: address).
        URLConnection connection = new URL(item.uri).openConnection();
        // A connection has 30 seconds to open, and each read may wait up to 60 seconds.
        connection.setConnectTimeout(30000);
        connection.setReadTimeout(60000);
        return connection.getInputStream();
    }

    /**
     * Copies in 8 KB chunks until end of stream, then closes the output even on failure; the input
     * is left for the caller to close.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException
    {
        try
        {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, count);
            }
        }
        finally
        {
            out.close();
        }
    }

    private void sendBroadcast(String action)
    {
        Intent broadcast = new Intent(action);
        // Sent with CATEGORY_DEFAULT, so a receiver's filter must accept that category as well as
        // the action.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(broadcast);
    }
}
