/*
 * Each test builds the screen with open(), which starts the activity from the launcher intent
 * HostFixture gives and waits until the adapter holds the five expanded rows. Time moves only
 * through play(), which advances the main looper's clock and then lets the services run, so every
 * time check depends on the milliseconds passed. The helpers read and press views by id. trackInfo
 * goes long click, first context item, then waits until managed dialog 3 is gone and dialog 2
 * shows; it reads dialog 2, closes it and removes it so the next lookup prepares a new one.
 */
package com.E.L.I.lab.dev3939.andapps073;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

/**
 * The Audio317809 screen's jobs, each driven through the screen as the launcher opens it; the web
 * host, the player and the services are HostFixture's. The shipped list expands its podcast entry:
 * Bell (asset), Evening (host file), Loopback Radio (live), Episode One and Two (podcast).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio317809Test {

    /**
     * Index of the live stream row; tests that need a running position or a next and previous
     * track start from it.
     */
    private static final int RADIO = 2;

    /**
     * JUnit makes a new test instance per test, so each test gets its own fixture.
     */
    private final HostFixture host = new HostFixture();
    /**
     * Kept so the rotation test can recreate the activity; screen must be read again from it after
     * each open or recreate.
     */
    private ActivityController<Audio317809> controller;
    private Audio317809 screen;

    @Before
    public void startHost() throws IOException {
        // Runs before open(), since the launch intent and the list both come from the host.
        host.start();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    /** Taps the screen's title in the launcher, builds what it starts and waits for the list. */
    private void open() {
        // setup() takes the activity through creation, start and resume, so its menu and list are
        // live before any tap.
        controller = Robolectric.buildActivity(Audio317809.class, host.launch(R.string.Audio317809_activity_title)).setup();
        screen = controller.get();
        // Waits for exactly five items rather than just an adapter, so every test can index rows 0
        // to 4 of the expanded list.
        host.await("no list", () -> list().getAdapter() != null && list().getAdapter().getItemCount() == 5);
    }

    /** Lets the clock run, so tracks play on and the screen's timers fire. */
    private void play(int millis) {
        // idleFor moves the clock and runs every main-looper task due in that span, such as the
        // screen's timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        // The services then act on what the screen sent them in that span.
        host.runServices();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int index) {
        // Scrolls and idles first so a layout pass binds the row's holder; without it an
        // off-screen row has no holder here.
        list().scrollToPosition(index);
        shadowOf(Looper.getMainLooper()).idle();
        return list().findViewHolderForAdapterPosition(index).itemView;
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void tap(int id) {
        screen.findViewById(id).performClick();
        // Runs the services so the command the click sent is acted on before the caller checks.
        host.runServices();
    }

    /** Starts the track at index by a tap on its row and waits until it plays. */
    private void playRow(int index, String title) {
        row(index).performClick();
        // Both must hold: the title alone, with the play button still shown, does not count as
        // playing.
        host.await(title + " does not play", () -> text(R.id.track_title).equals(title) && shown(R.id.pause));
    }

    @Test
    public void openFromTheLauncherShowsTheExpandedListAndPlaysItsFirstTrack() throws Exception {
        open();
        String[] titles = { "Bell", "Evening", "Loopback Radio", "Episode One", "Episode Two" };
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], ((AudioItem) ((AudioListAdapter) list().getAdapter()).getItem(i)).title);
        }
        // First start: the stopped service is handed the list and plays track 0.
        host.await("Bell does not play", () -> text(R.id.track_title).equals("Bell") && shown(R.id.pause) && !shown(R.id.play));
    }

    @Test
    public void pauseAndPlayResumeTheTrackAndMenuStopEndsIt() throws Exception {
        open();
        playRow(RADIO, "Loopback Radio");
        // Worked times: 3000 ms played, then 5000 ms paused leaves 0:03, and 1000 ms after
        // resuming gives 0:04.
        play(3000);
        tap(R.id.pause);
        host.await("not paused", () -> shown(R.id.play) && !shown(R.id.pause));
        play(5000);
        assertEquals("0:03", text(R.id.time_current));
        tap(R.id.play);
        host.await("not playing", () -> shown(R.id.pause));
        play(1000);
        assertEquals("0:04", text(R.id.time_current));

        // clickMenuItem is true only when the screen handled the item.
        assertTrue(shadowOf(screen).clickMenuItem(R.id.stop));
        host.await("not stopped", () -> shown(R.id.play) && text(R.id.track_title).equals(screen.getString(R.string.no_track)));
        // Stopping also resets the shown position.
        assertEquals("0:00", text(R.id.time_current));
        // Play starts the list's current track again.
        tap(R.id.play);
        host.await("not playing again", () -> text(R.id.track_title).equals("Loopback Radio") && shown(R.id.pause));
    }

    @Test
    public void nextAndPreviousMoveThroughTheList() throws Exception {
        open();
        playRow(RADIO, "Loopback Radio");
        tap(R.id.next);
        host.await("not on Episode One", () -> text(R.id.track_title).equals("Episode One"));
        tap(R.id.prev);
        host.await("not back on Loopback Radio", () -> text(R.id.track_title).equals("Loopback Radio"));
    }

    @Test
    public void timeShowsThePlayingPositionAndTheSeekBarMovesIt() throws Exception {
        open();
        playRow(RADIO, "Loopback Radio");
        // Waits for the total time so the position read next belongs to the loaded track.
        host.await("no total time", () -> text(R.id.time_total).equals("1440:00"));
        play(2000);
        assertEquals("0:02", text(R.id.time_current));
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true and a progress in milliseconds: 60000
        // shows as 1:00.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
        assertEquals("1:00", text(R.id.time_current));
        // The player plays on from there (its seek takes a moment).
        play(2000);
        // Sixty seconds plus about one of the two played, as the seek delays the restart.
        assertEquals("1:01", text(R.id.time_current));
    }

    /**
     * Samples the time view six times 250 ms apart, 1.5 s in all; the set keeps distinct values,
     * so a blink yields both VISIBLE and INVISIBLE.
     */
    private Set<Integer> timeVisibilities() {
        Set<Integer> seen = new HashSet<Integer>();
        for (int i = 0; i < 6; i++) {
            play(250);
            seen.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        return seen;
    }

    @Test
    public void timeBlinksWhilePausedOnly() throws Exception {
        open();
        playRow(RADIO, "Loopback Radio");
        assertEquals(Set.of(View.VISIBLE), timeVisibilities());
        tap(R.id.pause);
        host.await("not paused", () -> shown(R.id.play));
        assertEquals(Set.of(View.VISIBLE, View.INVISIBLE), timeVisibilities());
        tap(R.id.play);
        host.await("not playing", () -> shown(R.id.pause));
        assertEquals(Set.of(View.VISIBLE), timeVisibilities());
    }

    /** Whether an indicator has the controls' active colour (that of the play button). */
    private boolean active(int indicator) {
        // Compares the indicator's colour filter with the play button's.
        return ((ImageView) screen.findViewById(indicator)).getColorFilter()
                .equals(((ImageView) screen.findViewById(R.id.play)).getColorFilter());
    }

    private int repeatIcon() {
        // The resource the repeat icon was created from tells repeat-one and repeat-all apart.
        return shadowOf(((ImageView) screen.findViewById(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void shuffleAndRepeatAreSetByIndicatorsAndMenuAndKept() throws Exception {
        open();
        assertFalse(active(R.id.indicator_shuffle));
        assertFalse(active(R.id.indicator_repeat));
        // One tap on the repeat indicator from off gives repeat-one, with its toast and icon.
        tap(R.id.indicator_repeat);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, repeatIcon());
        assertTrue(active(R.id.indicator_repeat));
        // The menu sets repeat-all directly, changing the icon but not the active colour.
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        assertTrue(active(R.id.indicator_repeat));
        tap(R.id.indicator_shuffle);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertTrue(active(R.id.indicator_shuffle));

        // Kept in the preferences: the screen opened again shows them.
        open();
        // Waits because the new screen may show the kept modes only after it has been created.
        host.await("modes not shown", () -> active(R.id.indicator_shuffle) && active(R.id.indicator_repeat));
        assertEquals(R.drawable.ic_repeat_black_24dp, repeatIcon());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_off);
        assertFalse(active(R.id.indicator_shuffle));
        assertFalse(active(R.id.indicator_repeat));
    }

    /**
     * Asks for the row's track info from its context menu, waits for the info dialog and returns
     * its texts, joined: title, Shoutcast section, description.
     */
    private String trackInfo(int index) {
        // The long press shows the context menu as a dialog; its item 0 is the track info entry.
        row(index).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // Dialog 3 is the lookup's progress dialog and dialog 2 the info dialog; both conditions
        // mark a finished lookup.
        host.await("no info dialog", () -> shadowOf(screen).getDialogById(3) == null
                && shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing());
        Dialog info = shadowOf(screen).getDialogById(2);
        String texts = "";
        for (int id : new int[] { R.id.title_text, R.id.shoutcast_text, R.id.description_text }) {
            TextView view = (TextView) info.findViewById(id);
            // A hidden view still adds its separator, so a missing section shows as an empty
            // field, as in Evening||A track from the web host|.
            texts += view.getVisibility() == View.VISIBLE ? view.getText() + "|" : "|";
        }
        ((android.support.v7.app.AlertDialog) info).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Robolectric prepares a managed dialog only when it creates it (a device does so at
        // each showDialog): removed, the next one is created and prepared afresh.
        screen.removeDialog(2);
        // Newlines become spaces, so a title text of Bell, a blank line and The House Band - Bell
        // reads Bell  The House Band with two spaces.
        return texts.replace("\n", " ");
    }

    @Test
    public void trackInfoShowsEachKindOfTrack() throws Exception {
        open();
        // The asset row shows a Shoutcast section whose figures are all zero.
        assertEquals("Bell  The House Band - Bell - Screen Sounds - 2023|Station is online Listeners: 0 (0 unique)"
                + " Peak listeners: 0 Maximum listeners: 0 Bitrate: 64 kbps|A bell that ships with the app|", trackInfo(0));
        assertTrue(trackInfo(1).startsWith("Evening  Loopback Strings - Evening"));
        // Only the fixed part of the live figures is matched; Maximum listeners is pinned at 32.
        assertTrue(trackInfo(RADIO).matches("Loopback Radio  Loopback Radio - On Air\\|Station is online .*Maximum listeners: 32.*"));
        assertTrue(trackInfo(3).startsWith("Episode One  The Tone Show - Episode One"));
    }

    @Test
    public void failedTrackInfoLookupStillEndsInTheInfoDialog() throws Exception {
        open();
        // Robolectric's metadata retriever throws for that URL, so reading the file's tags fails.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(host.url("tracks/evening.wav")),
                new IllegalArgumentException("not a media file"));
        // The title and description still show; only the Shoutcast section is empty.
        assertEquals("Evening||A track from the web host|", trackInfo(1));
    }

    /** Whether the refresh action's spinner is on the window. */
    private static boolean spinning(View view) {
        // Exact class match, so subclasses of ProgressBar are not counted; isShown also needs
        // every ancestor visible.
        if (view.getClass() == ProgressBar.class) {
            return view.isShown();
        }
        // Walks the view tree depth first; a view that is not a group ends the loop at once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (spinning(((ViewGroup) view).getChildAt(i))) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void refreshExpandsTheListAgain() throws Exception {
        open();
        // Kept to prove by identity that refresh builds new items.
        Object before = ((AudioListAdapter) list().getAdapter()).getItem(0);
        View window = screen.getWindow().getDecorView();
        assertFalse(spinning(window));
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        // The spinner is up at once after the click, before the host has answered.
        assertTrue(spinning(window));
        host.await("still refreshing", () -> !spinning(window));
        assertEquals(5, list().getAdapter().getItemCount());
        assertNotSame(before, ((AudioListAdapter) list().getAdapter()).getItem(0));
    }

    @Test
    public void rotationKeepsTheTrackPlayingAndTheControls() throws Exception {
        open();
        playRow(RADIO, "Loopback Radio");
        play(2000);
        // Recreate destroys this activity and builds a new one, so screen must be reassigned.
        controller.recreate();
        screen = controller.get();
        host.await("not restored", () -> text(R.id.track_title).equals("Loopback Radio") && shown(R.id.pause)
                && list().getAdapter() != null && list().getAdapter().getItemCount() == 5);
        play(1000);
        // 2000 ms before the turn plus 1000 ms after gives 0:03, so the position survived the
        // recreate.
        assertEquals("0:03", text(R.id.time_current));

        // Turned while an asset's info is looked up: the platform restores the progress dialog
        // before the list is loaded again (Robolectric does not, so the test shows it).
        row(0).performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        controller.recreate();
        screen = controller.get();
        screen.showDialog(3);
        host.await("no info dialog", () -> shadowOf(screen).getDialogById(2) != null && shadowOf(screen).getDialogById(2).isShowing());
        // The lookup begun before the turn still ends in the info dialog of row 0.
        assertEquals("Bell", ((TextView) shadowOf(screen).getDialogById(2).findViewById(R.id.title_text)).getText().toString());
    }
}
