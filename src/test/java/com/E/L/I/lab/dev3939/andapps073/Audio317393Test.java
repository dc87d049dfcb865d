/*
 * Each test opens the screen through the launcher intent, waits with host.await until its list
 * plays, and then works on rows, buttons, the toolbar menu and dialogs, advancing the main looper
 * with idle. setUp starts the host and takes its player. tearDown stops the host and clears the
 * playlist manager's static current playlist, so one test's list does not carry over to the next.
 * The helpers row, menu and info lay out the list, prepare the menu again, or walk through the
 * dialogs first. What they return then matches what the screen would show.
 */
package com.E.L.I.lab.dev3939.andapps073;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageButton;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

/**
 * The Audio317393 screen's jobs, each through the screen as the launcher opens it, with the
 * shipped tracks on the stand-in web host (HostFixture). Its list is expandable (a podcast feed):
 * Intro, Outro (assets), Noon (remote file), Loopback Radio (live stream), Episode One and Two.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio317393Test
{
    private final Application app = RuntimeEnvironment.getApplication();
    private final HostFixture host = new HostFixture();
    /**
     * open() replaces this controller, and the helpers read the activity from it each time, so
     * they follow a recreate.
     */
    private ActivityController<Audio317393> screen;
    private AudioService player;

    @Before
    public void setUp() throws IOException
    {
        host.start();
        // The test's own look at the playback service the screen binds to.
        player = host.player();
    }

    @After
    public void tearDown()
    {
        host.stop();
        // setCurrentPlaylist is called statically, so the playlist it holds outlives the screen
        // unless it is reset here.
        Audio317393_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Taps the screen's title in the launcher, starts the screen and waits for its list to play. */
    private Audio317393 open()
    {
        screen = Robolectric.buildActivity(Audio317393.class, host.launch(R.string.Audio317393_activity_title)).setup();
        // The adapter is set only once the list is built, and isPlaying waits on top of that for
        // the first track to start.
        host.await("the list does not play", () -> rows().getAdapter() != null && player.isPlaying());
        return screen.get();
    }

    private RecyclerView rows()
    {
        return (RecyclerView) screen.get().findViewById(R.id.recycler);
    }

    /** The list's row for a track, scrolled into view. */
    private View row(int index)
    {
        RecyclerView list = rows();
        // A row off screen has no view holder. Scrolling, then measuring and laying out at the
        // list's current size, binds the target row without waiting for a frame.
        list.scrollToPosition(index);
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        // This lookup goes by adapter position, so any of the six rows can be reached once it is
        // laid out.
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private String text(int id)
    {
        return ((TextView) screen.get().findViewById(id)).getText().toString();
    }

    private void click(int id)
    {
        screen.get().findViewById(id).performClick();
    }

    /** The options menu as the action bar holds it, prepared anew. */
    private Menu menu()
    {
        // Invalidating and then idling for 100 ms lets the screen rebuild and prepare the menu, so
        // its check marks reflect the current modes.
        screen.get().supportInvalidateOptionsMenu();
        idle(100);
        // The menu is read from the toolbar that AppCompat places under its action_bar id.
        return ((Toolbar) screen.get().findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
    }

    private void idle(long millis)
    {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Asks for a track's info from its row's context menu: dialog 3 (progress) while it is looked
     * up, then dialog 2 (info) with dialog 3 gone. Returns the title, then the other texts shown.
     * Robolectric prepares a managed dialog only when it creates it: one lookup per screen.
     */
    private String info(int index)
    {
        row(index).performLongClick();
        // idle lets the work posted by the long press show the context menu before it is read.
        idle(0);
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.audio_context_menu_track_info), menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        // The progress dialog must already be the latest dialog straight after the tap.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.await("no info dialog", () -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        // Robolectric's removeDialog forgets the dialog without dismissing it.
        assertNull(shadowOf(screen.get()).getDialogById(3));
        String texts = ((TextView) shown.findViewById(R.id.title_text)).getText().toString();
        for (int id : new int[] {R.id.shoutcast_text, R.id.description_text})
        {
            TextView text = (TextView) shown.findViewById(id);
            // Hidden sections are skipped, so a failed lookup yields only the title and the
            // description.
            texts += text.getVisibility() == View.VISIBLE ? " | " + text.getText() : "";
        }
        // Line breaks become "/". A title followed by a blank line and the tags therefore reads
        // "Title//tags".
        return texts.replace(System.getProperty("line.separator"), "/");
    }

    @Test
    public void opensWithItsExpandedListAndPlaysTheFirstTrack()
    {
        Audio317393 audio = open();
        // Six items must be shown, and index 5's URI is the second feed episode, so the feed was
        // expanded into the list.
        assertEquals(6, rows().getAdapter().getItemCount());
        String titles = "";
        for (int i = 0; i < 6; i++)
        {
            titles += ((TextView) row(i).findViewById(R.id.row_title)).getText() + ",";
        }
        assertEquals("Intro,Outro,Noon,Loopback Radio,Episode One,Episode Two,", titles);
        assertEquals(host.url("podcast/episode2.wav"), player.getPlaylist().getUri(5));
        // readStatus must already report SAVED by the time the first track plays.
        assertEquals(PlaylistStatus.SAVED, Audio317393_PlaylistManager.readStatus(audio));
        assertEquals(0, player.getPlaylist().getCurrentIndex());
        // Row 0 is marked activated as the playing track, and the refresh view starts collapsed,
        // so no refresh is running.
        assertTrue(row(0).isActivated());
        assertFalse(menu().findItem(R.id.refresh).isActionViewExpanded());
    }

    @Test
    public void tapPlaysTheTappedTrack()
    {
        open();
        row(1).performClick();
        host.await("track 1 does not play", () -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == 1);
        assertEquals("Outro", text(R.id.track_title));
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
    }

    @Test
    public void pauseThenPlayResumesTheTrack()
    {
        open();
        click(R.id.pause);
        host.await("not paused", () -> player.isPaused());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.play).getVisibility());
        assertEquals(View.GONE, screen.get().findViewById(R.id.pause).getVisibility());
        // The paused time blinks.
        assertEquals(View.INVISIBLE, screen.get().findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        host.await("not playing", () -> player.isPlaying());
        assertEquals(0, player.getPlaylist().getCurrentIndex());
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.pause).getVisibility());
        // After play, the current time is VISIBLE again, so the blinking has ended.
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.time_current).getVisibility());
    }

    @Test
    public void stopMenuStopsPlayback()
    {
        open();
        menu().performIdentifierAction(R.id.stop, 0);
        host.await("not stopped", () -> player.isStopped());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, screen.get().findViewById(R.id.play).getVisibility());
    }

    @Test
    public void nextAndPreviousStepThroughTheList()
    {
        open();
        click(R.id.next);
        host.await("track 1 does not play", () -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == 1);
        assertEquals("Outro", text(R.id.track_title));
        click(R.id.prev);
        // Two presses of prev from index 1 reach 0 and then wrap to 5, the last of the six
        // entries.
        click(R.id.prev);
        host.await("track 5 does not play", () -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == 5);
        assertEquals("Episode Two", text(R.id.track_title));
    }

    @Test
    public void timeAndTitleFollowThePlayingTrack()
    {
        open();
        row(3).performClick();
        host.await("track 3 does not play", () -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == 3);
        assertEquals("Loopback Radio", text(R.id.track_title));
        // The stream stands in as a day-long track.
        assertEquals("1440:00", text(R.id.time_total));
        // This advances the main looper by 61 s. The bar must be past 60000 ms and trail the
        // player by less than a second.
        idle(61000);
        // The time is updated every second from the player's position.
        int shown = ((SeekBar) screen.get().findViewById(R.id.seekbar)).getProgress();
        assertTrue(shown > 60000 && player.getCurrentPosition() - shown < 1000);
        // The time text must be TimeFormatter's m:ss of the bar's own progress, so the text and
        // the bar agree.
        assertEquals(TimeFormatter.format(shown), text(R.id.time_current));
    }

    @Test
    public void seekBarSeeksThePlayer()
    {
        open();
        row(3).performClick();
        host.await("track 3 does not play", () -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == 3);
        SeekBar bar = (SeekBar) screen.get().findViewById(R.id.seekbar);
        assertTrue(bar.isEnabled());
        // The listener is called directly, as a drag would call it. 90000 ms is 90 s, which must
        // show as 1:30 and move the player to second 90.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 90000, true);
        idle(0);
        assertEquals(90, player.getCurrentPosition() / 1000);
        assertEquals(90000, bar.getProgress());
        assertEquals("1:30", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenuAreKept()
    {
        Audio317393 audio = open();
        // From the modes in force when the screen opens, one tap on repeat must reach ONE_TRACK
        // and one tap on shuffle must reach SHUFFLE.
        click(R.id.indicator_repeat);
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player.getShuffleMode());
        ImageButton repeat = (ImageButton) audio.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        ImageButton shuffle = (ImageButton) audio.findViewById(R.id.indicator_shuffle);
        // An active indicator shares the play button's colour filter. Once shuffle is turned off
        // from the menu, its filter must differ again.
        assertEquals(((ImageButton) audio.findViewById(R.id.play)).getColorFilter(), shuffle.getColorFilter());
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());

        menu.performIdentifierAction(R.id.repeat_mode_all, 0);
        menu.performIdentifierAction(R.id.shuffle_mode_off, 0);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.getShuffleMode());
        assertFalse(shuffle.getColorFilter().equals(((ImageButton) audio.findViewById(R.id.play)).getColorFilter()));
        SharedPreferences preferences = app.getSharedPreferences("com.E.L.I.lab.dev3939.andapps073.AudioActivity", 0);
        // Both preferences hold enum names, read here together as one string.
        assertEquals("ALL_TRACKS SEQUENTIAL", preferences.getString("REPEAT_MODE", null) + " " + preferences.getString("PLAYLIST_MODE", null));

        // The screen is destroyed and opened again with the same host and player, and the freshly
        // prepared menu must check the kept modes.
        screen.pause().stop().destroy();
        open();
        menu = menu();
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getRepeatMode());
    }

    @Test
    public void trackInfoForAnAsset()
    {
        open();
        // Even an asset shows the station section, with zero listener figures and its bitrate of
        // 64 kbps.
        assertEquals("Intro//The House Band - Intro - Screen Sounds - 2022 | Station is online/Listeners: 0 (0 unique)/Peak listeners: 0/Maximum listeners: 0/Bitrate: 64 kbps | The opening tone", info(0));
    }

    @Test
    public void trackInfoForARemoteFile()
    {
        open();
        assertEquals("Noon//Loopback Strings - Noon - Hours of the Day - 2019 | Station is online/Listeners: 0 (0 unique)/Peak listeners: 0/Maximum listeners: 0/Bitrate: 64 kbps | A track from the web host", info(2));
    }

    @Test
    public void trackInfoForALiveStream()
    {
        open();
        // The station's status page, as read by the stream lookup.
        assertEquals("Loopback Radio//Loopback Radio - On Air | Station is online/Listeners: 0 (0 unique)/Peak listeners: 0/Maximum listeners: 32/Bitrate: 64 kbps | The station's live stream", info(3));
    }

    @Test
    public void failedLookupStillEndsInTheInfoDialog()
    {
        open();
        // The retriever will throw for Noon's URL, so the station section and the tags are left
        // out. The title and description remain.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(host.url("tracks/noon.wav")), new IllegalArgumentException());
        assertEquals("Noon | A track from the web host", info(2));
    }

    @Test
    public void refreshExpandsTheListAgainKeepingTheTrack()
    {
        Audio317393 audio = open();
        row(1).performClick();
        host.await("track 1 does not play", () -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == 1);
        Playlist before = player.getPlaylist();
        Menu menu = menu();
        // Running the refresh item expands its action view, which stays expanded until the new
        // list is in place.
        menu.performIdentifierAction(R.id.refresh, 0);
        assertTrue(menu.findItem(R.id.refresh).isActionViewExpanded());
        host.await("still refreshing", () -> !menu.findItem(R.id.refresh).isActionViewExpanded());
        assertNotSame(before, player.getPlaylist());
        assertEquals(6, rows().getAdapter().getItemCount());
        // The playing index 1 carries over into the new playlist, and its row stays activated.
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertTrue(player.isPlaying() && row(1).isActivated());
        // Saving may finish after the refresh view collapses, so the status is awaited rather than
        // asserted at once.
        host.await("not saved", () -> Audio317393_PlaylistManager.readStatus(audio) == PlaylistStatus.SAVED);
    }

    @Test
    public void rotationKeepsListPlaybackTitleAndTrackInfo()
    {
        open();
        row(1).performClick();
        host.await("track 1 does not play", () -> player.isPlaying() && player.getPlaylist().getCurrentIndex() == 1);
        // The info for row 0 is opened while row 1 plays, so dialog 2 is showing when the screen
        // is recreated.
        String shown = info(0);

        screen.recreate();
        // The rebuilt screen must bind all six rows again while track 1 goes on playing.
        host.await("no list", () -> rows().getAdapter() != null && rows().getAdapter().getItemCount() == 6);
        assertEquals("Outro", text(R.id.track_title));
        assertTrue(player.isPlaying());
        assertEquals(1, player.getPlaylist().getCurrentIndex());
        assertTrue(row(1).isActivated());
        // Robolectric keeps no managed dialogs across recreate; the platform shows dialog 2 again.
        assertTrue(screen.get().showingTrackInfo);
        // Dialog 2 is shown by hand, as the platform would show it after a recreate. Its title
        // must match the part of info()'s result before the first " | ".
        screen.get().showDialog(2);
        Dialog again = ShadowDialog.getLatestDialog();
        assertEquals(shown.substring(0, shown.indexOf(" | ")), ((TextView) again.findViewById(R.id.title_text)).getText().toString()
                .replace(System.getProperty("line.separator"), "/"));
    }
}
