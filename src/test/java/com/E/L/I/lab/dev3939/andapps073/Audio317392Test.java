/*
 * Drives the Audio317392 screen through the launcher against HostFixture's web host and playback
 * service. It covers the expanded five-track list, play, pause, stop, previous and next, seeking,
 * shuffle and repeat kept in preferences, track info lookups that succeed or fail, and rotation.
 * Time moves only when a test calls run or host.await. run first runs the services the screen
 * started and then advances the main looper's clock. Each test starts the host before it runs, and
 * the host is stopped afterwards unless the test has already stopped it.
 */
package com.E.L.I.lab.dev3939.andapps073;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.support.v7.widget.ActionMenuView;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio317392Test
{
    /**
     * These are positions in the expanded list. Each test uses them both as the row to touch and
     * as the playlist index it expects to become current.
     */
    private static final int CHIME = 0, MORNING = 1, RADIO = 2;

    private final Application app = RuntimeEnvironment.getApplication();
    private final HostFixture host = new HostFixture();
    /**
     * Cleared by a test that stops the host itself, so stopHost does not stop it a second time.
     */
    private boolean hostUp;
    /**
     * Fetched from the host after each start; a test that restarts the host must fetch the new
     * player again.
     */
    private AudioService service;
    /**
     * Kept so that a test can pause, stop, destroy or recreate the screen that open() built.
     */
    private ActivityController<Audio317392> controller;

    @Before
    public void startHost() throws IOException
    {
        host.start();
        hostUp = true;
        service = host.player();
    }

    @After
    public void stopHost()
    {
        if (hostUp)
        {
            host.stop();
        }
    }

    /**
     * Taps the screen's title in the launcher and builds the activity it starts; the device binds it to the playback
     * service. Waits for the list, expanded by the playlist manager, to play.
     */
    private Audio317392 open()
    {
        // The intent comes from the launcher tap. setup then takes the activity through create,
        // start and resume and makes it visible.
        controller = Robolectric.buildActivity(Audio317392.class, host.launch(R.string.Audio317392_activity_title)).setup();
        // The first row exists only once the list is bound, and isPlaying holds only once the
        // service has started the first track. Both must hold before a test taps rows.
        host.await("the list does not play", () -> row(controller.get(), 0) != null && service.isPlaying());
        return controller.get();
    }

    /** The device's part: runs the services the screen started, then lets ms go by. */
    private void run(long ms)
    {
        // Services run first, so what they post is queued before the clock moves. With ms = 0,
        // only the tasks already due are run.
        host.runServices();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static String text(Audio317392 screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shows(Audio317392 screen, int id)
    {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static View row(Audio317392 screen, int index)
    {
        // getChildAt counts the attached child views, not adapter positions. The index therefore
        // names a track only while the list shows its top, and the tests touch only rows 0 to 2.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).getChildAt(index);
    }

    /** The options menu as the action bar holds it. */
    private static Menu menu(View view)
    {
        if (view instanceof ActionMenuView)
        {
            return ((ActionMenuView) view).getMenu();
        }
        // The loop condition fails at once for a view that is not a group, so a leaf view that is
        // not an ActionMenuView yields null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
        {
            Menu menu = menu(((ViewGroup) view).getChildAt(i));
            if (menu != null)
            {
                return menu;
            }
        }
        return null;
    }

    /** Long-presses the row, chooses "Track info" and waits (bounded) for the lookup to end in a dialog. */
    private Dialog trackInfo(Audio317392 screen, int index)
    {
        assertTrue(row(screen, index).performLongClick());
        // The long press opens a platform AlertDialog as the context menu, and its first entry
        // must be Track info.
        ListView items = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals("Track info", items.getItemAtPosition(0).toString());
        shadowOf(items).performItemClick(0);
        // A ProgressDialog shows while the lookup runs. The wait ends once the latest dialog is no
        // longer a showing ProgressDialog, whether the lookup succeeded or failed.
        host.await("the lookup did not end",
                () -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
        Dialog info = ShadowDialog.getLatestDialog();
        // The info dialog is a support-library AlertDialog, which tells it apart from the platform
        // dialog used for the context menu.
        assertTrue(info instanceof android.support.v7.app.AlertDialog && info.isShowing());
        return info;
    }

    private static String field(Dialog info, int id)
    {
        View view = info.findViewById(id);
        // A hidden field gives null, so assertNull checks that the dialog left that section out
        // rather than showing it empty.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** Closes the info dialog with OK. Robolectric prepares a dialog only when it first builds it (a device on every show), so it is dropped to be built afresh. */
    private static void close(Audio317392 screen, Dialog info)
    {
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle lets the dismissal posted by the click run before showingTrackInfo is read.
        shadowOf(getMainLooper()).idle();
        assertFalse(screen.showingTrackInfo);
        // 2 is the info dialog's id. Without removing it, the next lookup in the same test would
        // show a dialog that was not prepared again for the new track.
        screen.removeDialog(2);
    }

    @Test
    public void opensFromTheLauncherWithItsExpandedListPlaysTheFirstTrackAndRefreshExpandsItAgain()
    {
        Audio317392 screen = open();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The adapter must hold five entries. The URI checked at index 4 is the second podcast
        // episode, which shows that the feed was expanded into the list.
        assertEquals(5, list.getAdapter().getItemCount());
        String[] titles = { "Chime", "Morning", "Loopback Radio", "Episode One", "Episode Two" };
        for (int i = 0; i < titles.length; i++)
        {
            assertEquals(titles[i], ((AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(i)).title);
        }
        assertEquals("Chime", ((TextView) row(screen, 0).findViewById(R.id.row_title)).getText().toString());
        assertEquals(host.url("podcast/episode2.wav"), service.getPlaylist().getUri(4));
        // The expanded list must already have been saved by the time playback has started.
        assertEquals(PlaylistStatus.SAVED, Audio317392_PlaylistManager.getStatus(screen));
        assertTrue(service.isPlaying());
        assertEquals("Chime", service.getCurrentItem().title);
        assertEquals("Chime", text(screen, R.id.track_title));
        assertTrue(shows(screen, R.id.pause) && !shows(screen, R.id.play));
        Menu menu = menu(screen.getWindow().getDecorView());
        assertTrue(menu.findItem(R.id.stop) != null && menu.findItem(R.id.repeat_mode) != null);

        Playlist before = service.getPlaylist();
        // Refresh expands its action view while it works and collapses it when it is done. The
        // collapse is the test's signal that the new playlist is in place.
        assertTrue(menu.performIdentifierAction(R.id.refresh, 0));
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        host.await("still refreshing", () -> !menu.findItem(R.id.refresh).isActionViewExpanded());
        // The service holds a new Playlist object afterwards, yet it still has five entries and
        // plays from index 0.
        assertNotSame(before, service.getPlaylist());
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals(0, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void aTappedRowPlaysAndPauseAndPlayHoldAndResumeIt()
    {
        Audio317392 screen = open();
        row(screen, RADIO).performClick();
        // After 3 s of playback, the position held at pause is at least 3000 ms. The further 2 s
        // spent paused must not move it.
        run(3000);
        assertEquals("Loopback Radio", text(screen, R.id.track_title));
        assertEquals(RADIO, service.getPlaylist().getCurrentIndex());
        screen.findViewById(R.id.pause).performClick();
        run(2000);
        assertTrue(service.isPaused());
        assertTrue(shows(screen, R.id.play) && !shows(screen, R.id.pause));
        int held = service.getCurrentPosition();
        assertTrue(held >= 3000);
        screen.findViewById(R.id.play).performClick();
        run(0);
        assertTrue(service.isPlaying());
        assertTrue("resumed, not started again", service.getCurrentPosition() - held < 100);
        assertTrue(shows(screen, R.id.pause) && !shows(screen, R.id.play));
    }

    @Test
    public void stopFromTheMenuStopsPlaybackAndClearsTheControls()
    {
        Audio317392 screen = open();
        row(screen, RADIO).performClick();
        run(2000);
        assertTrue(menu(screen.getWindow().getDecorView()).performIdentifierAction(R.id.stop, 0));
        run(0);
        assertTrue(service.isStopped());
        // After a stop, the title shows the no-track text and the current time is reset to 0:00.
        assertEquals("No track", text(screen, R.id.track_title));
        assertEquals("0:00", text(screen, R.id.time_current));
        assertTrue(shows(screen, R.id.play) && !shows(screen, R.id.pause));
    }

    @Test
    public void previousAndNextPlayTheNeighbouringTracks()
    {
        Audio317392 screen = open();
        row(screen, MORNING).performClick();
        run(0);
        screen.findViewById(R.id.next).performClick();
        run(0);
        // next moves from Morning (index 1) to Loopback Radio (index 2), and prev then returns to
        // index 1.
        assertEquals("Loopback Radio", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        run(0);
        assertEquals("Morning", text(screen, R.id.track_title));
        assertEquals(MORNING, service.getPlaylist().getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void theSeekBarSeeksAndTheTimesFollowPlayback()
    {
        Audio317392 screen = open();
        row(screen, RADIO).performClick();
        run(2100);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        // The live stream reports a day-long duration: 24 * 3600 * 1000 = 86,400,000 ms.
        // TimeFormatter shows that as 1440:00, since 86,400 s / 60 is 1440 minutes with 0 seconds
        // left over.
        assertEquals(24 * 3600 * 1000, bar.getMax());
        assertEquals("1440:00", text(screen, R.id.time_total));
        // run(2100) gives 2100 ms of playback. TimeFormatter shows it as 0:02 because it drops the
        // part below a whole second.
        assertEquals("0:02", text(screen, R.id.time_current));
        // The listener is called directly with fromUser set to true, as a drag would call it.
        // 95000 ms is 95 s, shown as 1:35 before the player reports back.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 95000, true);
        assertEquals("1:35", text(screen, R.id.time_current));
        run(1000);
        // A second later, both the player and the bar must be at or past the seek target.
        assertTrue(service.getCurrentPosition() >= 95000 && bar.getProgress() >= 95000);
    }

    @Test
    public void shuffleAndRepeatFromTheIndicatorsAndTheMenuAreKeptInPreferences() throws IOException
    {
        Audio317392 screen = open();
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        ImageView play = (ImageView) screen.findViewById(R.id.play);
        // Before the tap, the shuffle indicator's tint differs from the play button's active tint.
        // Afterwards it matches it.
        assertNotEquals("inactive", play.getColorFilter(), shuffle.getColorFilter());
        shuffle.performClick();
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("active", play.getColorFilter(), shuffle.getColorFilter());
        // Two taps on repeat must end in ALL_TRACKS, the mode the latest toast names.
        repeat.performClick();
        repeat.performClick();
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());

        Menu menu = menu(screen.getWindow().getDecorView());
        // The menu is prepared by hand so that its check marks reflect the modes changed from the
        // indicators.
        screen.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked() && menu.findItem(R.id.repeat_mode_all).isChecked());
        menu.performIdentifierAction(R.id.repeat_mode_single, 0);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        // Both modes are stored under their enum names in the preferences file named after
        // AudioActivity.
        SharedPreferences prefs = app.getSharedPreferences("com.E.L.I.lab.dev3939.andapps073.AudioActivity", 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));

        // Opened again, with a fresh player, the screen builds its list in the kept modes and shows them.
        controller.pause().stop().destroy();
        // Restarting the host gives a fresh player. The modes it shows after the screen opens
        // again can then come only from the kept preferences.
        host.stop();
        host.start();
        service = host.player();
        Audio317392 again = open();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        ImageView shown = (ImageView) again.findViewById(R.id.indicator_repeat);
        // The reopened screen must show the one-track repeat icon, tinted like the play button,
        // which marks it as active.
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(shown.getDrawable()).getCreatedFromResId());
        assertEquals(((ImageView) again.findViewById(R.id.play)).getColorFilter(), shown.getColorFilter());
    }

    @Test
    public void trackInfoShowsEachKindOfTrack()
    {
        Audio317392 screen = open();
        Dialog info = trackInfo(screen, CHIME);
        // The title field holds the title, a blank line, and then the artist, title, album and
        // year tags joined by " - ".
        assertEquals("Chime\n\nThe House Band - Chime - Screen Sounds - 2021", field(info, R.id.title_text));
        assertTrue(field(info, R.id.shoutcast_text).endsWith("Bitrate: 64 kbps"));
        assertEquals("A short chime that ships with the app", field(info, R.id.description_text));
        // The artist field stays hidden; the tags appear only inside the title field.
        assertNull(field(info, R.id.artist_text));
        close(screen, info);

        info = trackInfo(screen, MORNING);
        assertEquals("Morning\n\nLoopback Strings - Morning - Hours of the Day - 2019", field(info, R.id.title_text));
        close(screen, info);

        info = trackInfo(screen, RADIO);
        // For the stream, the line after the blank one holds the station's name and song title in
        // place of file tags.
        assertEquals("Loopback Radio\n\nLoopback Radio - On Air", field(info, R.id.title_text));
        assertTrue(field(info, R.id.shoutcast_text).contains("Maximum listeners: 32"));
        assertEquals("The station's live stream", field(info, R.id.description_text));
    }

    @Test
    public void aFailedLookupStillEndsInTheInfoDialog()
    {
        Audio317392 screen = open();
        // Robolectric's retriever will throw for Morning's URL, so its tag lookup fails. The
        // dialog still opens, with only the plain title and the description.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(host.url("tracks/morning.wav")), new IllegalArgumentException());
        Dialog info = trackInfo(screen, MORNING);
        assertEquals("Morning", field(info, R.id.title_text));
        assertNull(field(info, R.id.shoutcast_text));
        assertEquals("A track from the web host", field(info, R.id.description_text));
        close(screen, info);

        // The station cannot be reached: its stream is then not asked again.
        host.stop();
        hostUp = false;
        info = trackInfo(screen, RADIO);
        assertEquals("Loopback Radio", field(info, R.id.title_text));
        close(screen, info);
        assertTrue(row(screen, RADIO).performLongClick());
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
        // On the second request for the unreachable station, no lookup task is started. The info
        // dialog then appears once the looper has run.
        assertNull("no lookup", screen.infoTask);
        shadowOf(getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void rotationKeepsPlaybackAndTheTrackInfo()
    {
        Audio317392 screen = open();
        row(screen, RADIO).performClick();
        run(2000);
        trackInfo(screen, CHIME);
        // recreate destroys the activity and builds a new instance, while the bound service goes
        // on playing.
        controller.recreate();
        host.await("no list", () -> row(controller.get(), 0) != null);
        run(1000);
        Audio317392 turned = controller.get();
        assertTrue(turned != screen);
        // 2000 ms before the rebuild plus 1000 ms after it gives at least 3000 ms, shown as 0:03.
        // This shows the stream was not restarted.
        assertTrue("not started again", service.isPlaying() && service.getCurrentPosition() >= 3000);
        assertEquals("Loopback Radio", text(turned, R.id.track_title));
        assertEquals("0:03", text(turned, R.id.time_current));
        assertTrue(shows(turned, R.id.pause) && ((SeekBar) turned.findViewById(R.id.seekbar)).isEnabled());
        // The new instance still reports the info dialog as showing and holds the Chime title
        // worked out before the rotation.
        assertTrue(turned.showingTrackInfo);
        assertEquals("Chime\n\nThe House Band - Chime - Screen Sounds - 2021", turned.trackInfoTitle);
    }
}
