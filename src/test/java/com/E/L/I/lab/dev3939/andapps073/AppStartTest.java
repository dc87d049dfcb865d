/*
 * Checks that the launcher lists exactly four screens and that tapping each entry starts the
 * screen class of the same name. It also checks that a screen started from the launcher's intent
 * goes back to MainActivity through the home item. The second test stops the host in a finally
 * block, so a failed assertion still stops it.
 */
package com.E.L.I.lab.dev3939.andapps073;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest
{
    @Test
    public void launcherOpensTheScreenNamedByTheTappedTitle()
    {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) main.findViewById(android.R.id.list);
        String[] screens = { "Audio317392", "Audio317393", "Audio317396", "Audio317809" };
        assertEquals(screens.length, list.getAdapter().getCount());
        for (int i = 0; i < screens.length; i++)
        {
            // Each label, with its spaces removed, must equal a screen class name. One array entry
            // therefore checks both the label shown and the component the tap starts.
            assertEquals(screens[i], ((String) list.getAdapter().getItem(i)).replace(" ", ""));
            list.performItemClick(null, i, i);
            // getNextStartedActivity consumes the intent it returns, so each pass of the loop sees
            // only the start caused by its own click.
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(MainActivity.class.getPackage().getName() + "." + screens[i], started.getComponent().getClassName());
        }
    }

    @Test
    public void aScreenOpenedFromTheLauncherGoesUpToIt() throws IOException
    {
        HostFixture host = new HostFixture();
        host.start();
        try
        {
            Audio317396 screen = Robolectric.buildActivity(Audio317396.class,
                    host.launch(R.string.Audio317396_activity_title)).setup().get();
            // clickMenuItem returns whether the activity handled the home item. The screen must
            // then both start MainActivity and finish itself.
            assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
            assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
            assertTrue(screen.isFinishing());
        }
        finally
        {
            host.stop();
        }
    }
}
