/*
 * Runs SetRingtoneService on an asset track for the alarm ringtone type against a small content
 * provider registered for the media store authority. It then checks which broadcasts the
 * registered receiver saw, the bytes written to the inserted row's stream, the row's column values
 * and the system's default alarm URI. Each test first builds the provider, the output stream and
 * the receiver in setUp.
 */
package com.E.L.I.lab.dev3939.andapps073;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest
{
    /** The device's media store: keeps one inserted row. */
    public static class MediaStoreProvider extends ContentProvider
    {
        /**
         * Static, so the test reads the row the service inserted without holding the provider.
         * Each insert replaces it.
         */
        static ContentValues row;

        @Override public boolean onCreate() { return true; }
        /**
         * Copies the values and always answers with row id 7, which is the inserted URI the output
         * stream is registered under.
         */
        @Override public Uri insert(Uri uri, ContentValues values) { row = new ContentValues(values); return ContentUris.withAppendedId(uri, 7); }
        /**
         * Merges into the stored row, so a later update such as clearing IS_PENDING shows in row.
         */
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { row.putAll(values); return 1; }
        /**
         * Answers with the MIME type stored on the inserted row.
         */
        @Override public String getType(Uri uri) { return row.getAsString(MediaStore.MediaColumns.MIME_TYPE); }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> reports = new ArrayList<>();
    /**
     * Must match the id 7 returned by insert, or the bytes the service writes would not reach
     * written.
     */
    private final Uri inserted = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 7);
    private final ByteArrayOutputStream written = new ByteArrayOutputStream();

    @Before
    public void setUp()
    {
        MediaStoreProvider provider = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        // RingtoneManager names the user in the uri; the device's resolver drops that part.
        ShadowContentResolver.registerProviderInternal("0@" + MediaStore.AUTHORITY, provider);
        // Bytes the service writes to the inserted URI collect in written for comparison with the
        // asset.
        shadowOf(context.getContentResolver()).registerOutputStream(inserted, written);
        // Registered as the screens' SetRingtoneReceiver is.
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        context.registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context c, Intent intent)
            {
                reports.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * The service is created and then handled directly on the test thread. Idling the main looper
     * afterwards delivers its broadcasts to the receiver before the assertions run.
     */
    private void setAlarm(String asset)
    {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, new AudioItem(asset, "Chime", "", AudioItem.Type.ASSET));
        // The folder names the asset directory: "chime.wav" is read as "Audio317392/chime.wav", as
        // the first test opens it.
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio317392");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM);
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void assetTrackBecomesTheAlarmSound() throws Exception
    {
        setAlarm("chime.wav");
        // Exactly one report, the success broadcast, and no error.
        assertEquals(List.of(SetRingtoneService.BROADCAST_RINGTONE_SET), reports);
        ByteArrayOutputStream asset = new ByteArrayOutputStream();
        try (InputStream in = context.getAssets().open("Audio317392/chime.wav"))
        {
            in.transferTo(asset);
        }
        assertArrayEquals(asset.toByteArray(), written.toByteArray());
        ContentValues row = MediaStoreProvider.row;
        // The row is flagged as an alarm under "Alarms/", and IS_PENDING ends at 0 through the
        // provider's update.
        assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_ALARM));
        assertEquals("Alarms/", row.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertEquals(0, (int) row.getAsInteger(MediaStore.MediaColumns.IS_PENDING));
        Uri set = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        // The default alarm URI names the user, so the user part is stripped before it is compared
        // with the inserted URI.
        assertEquals(inserted, ContentProvider.getUriWithoutUserId(set));
    }

    @Test
    public void missingAssetIsReportedAsError()
    {
        setAlarm("missing.wav");
        assertEquals(List.of(SetRingtoneService.BROADCAST_ERROR), reports);
        // A failed copy sends only the error broadcast and leaves the default alarm unset.
        assertEquals(null, RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM));
    }
}
