package com.E.L.I.lab.dev3939.andapps073;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.ActionMenuItemView;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio317396 screen as the launcher opens it: its list through its playlist manager and
 * Refresh, play by tap, track info of a stream and of a file, and a lookup that fails.
 * Robolectric's activity keeps its own managed dialogs: removeDialog only forgets a dialog, and
 * onPrepareDialog runs when it is created, so each info dialog is looked at on a fresh screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio317396Test
{
    private final HostFixture host = new HostFixture();
    private Audio317396 screen;

    @Before
    public void setUp() throws Exception
    {
        host.start();
        screen = open();
    }

    @After
    public void tearDown()
    {
        host.stop();
        // The current playlist is set on the manager class, not on the screen, so it outlives the
        // activity; it is cleared so the next test does not start with this one's playlist.
        Audio317396_PlaylistManager.setCurrentPlaylist(null);
    }

    /** Taps the screen's title in the launcher and opens what it starts, until its list is shown. */
    private Audio317396 open()
    {
        Audio317396 opened = Robolectric.buildActivity(Audio317396.class, host.launch(R.string.Audio317396_activity_title)).setup().get();
        RecyclerView list = (RecyclerView) opened.findViewById(R.id.recycler);
        host.await("no list", () -> list.getAdapter() != null);
        // Nothing draws under Robolectric, so the list is measured and laid out by hand. Without a
        // layout it has no view holders, and row() would fail.
        list.measure(0, 0);
        list.layout(0, 0, 480, 2000);
        return opened;
    }

    private View row(int index)
    {
        // Nothing scrolls here, so only rows laid out within the 2000-pixel height have a holder.
        return ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(index).itemView;
    }

    /** Long-presses the row, picks Track info, and waits (bounded) for the lookup to end. */
    private void trackInfo(int index)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(index).createContextMenu(menu);
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), menu.getItem(0).getTitle());
        screen.onContextItemSelected(menu.getItem(0));
        // Dialog 3 is the lookup's progress dialog, shown as soon as Track info is picked.
        assertTrue(shadowOf(screen).getDialogById(3) instanceof ProgressDialog);
        host.await("the lookup did not end", () -> screen.pendingTrack == null);
        // Idling the main looper runs what the lookup left there before the progress dialog is
        // checked gone.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(screen).getDialogById(3));
    }

    private String infoText(int id)
    {
        View view = shadowOf(screen).getDialogById(2).findViewById(id);
        // A hidden field reads as "", so a test can tell an absent section from a present one.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
    }

    @Test
    public void opensFromTheLauncherWithTheListTheManagerExpandsAndRefreshes() throws Exception
    {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        // The podcast feed entry became its two episodes.
        assertEquals(5, list.getAdapter().getItemCount());
        assertEquals("Welcome", ((TextView) row(0).findViewById(R.id.row_title)).getText());
        // The first expansion is awaited to the saved state before Refresh starts a second one.
        host.await("not saved", () -> Audio317396_PlaylistManager.readStatus(screen) == PlaylistStatus.SAVED);

        // Refresh expands the list again, its spinner up until the manager is done.
        Playlist shown = Audio317396_PlaylistManager.getCurrentPlaylist();
        View refreshView = screen.findViewById(R.id.refresh);
        MenuItem refresh = ((ActionMenuItemView) refreshView).getItemData();
        refreshView.performClick();
        // The refresh item's action view is its spinner: expanded while the manager works,
        // collapsed when it is done.
        assertTrue(refresh.isActionViewExpanded());
        host.await("still refreshing", () -> !refresh.isActionViewExpanded());
        // A new playlist object shows the list was rebuilt, not kept.
        assertNotSame(shown, Audio317396_PlaylistManager.getCurrentPlaylist());
        assertEquals(5, list.getAdapter().getItemCount());
    }

    @Test
    public void aTappedTrackPlaysThroughTheService() throws Exception
    {
        row(1).performClick();
        // Runs the started service so it acts on the play request and sends its broadcasts.
        host.runServices();
        Intent state = null;
        // The last STATE_CHANGED broadcast wins. If none was sent, state stays null and the next
        // line fails.
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
        {
            state = sent.getAction().endsWith("broadcast.STATE_CHANGED") ? sent : state;
        }
        assertEquals("Playing", state.getStringExtra("com.E.L.I.lab.dev3939.andapps073.extra.STATE"));
        assertEquals("Night", ((AudioItem) state.getParcelableExtra("com.E.L.I.lab.dev3939.andapps073.extra.CURRENT_ITEM")).title);
    }

    @Test
    public void trackInfoOfAStreamShowsTheStationsFiguresAndAFailedLookupSaysSo() throws Exception
    {
        trackInfo(2);
        assertEquals("Loopback Radio\n\nLoopback Radio - On Air", infoText(R.id.title_text));
        assertTrue(infoText(R.id.shoutcast_text).contains("64"));
        assertEquals("", infoText(R.id.artist_text));

        // With the station gone the lookup fails: the wait ends with a message.
        host.stop();
        trackInfo(2);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAFileShowsItsTags() throws Exception
    {
        trackInfo(1);
        Dialog info = shadowOf(screen).getDialogById(2);
        assertTrue(info.isShowing());
        assertEquals("Night", infoText(R.id.title_text));
        assertEquals("Loopback Strings", infoText(R.id.artist_text));
        assertEquals("2020", infoText(R.id.year_text));
        assertEquals("", infoText(R.id.shoutcast_text));
        assertEquals("A track from the web host", infoText(R.id.description_text));
    }
}
