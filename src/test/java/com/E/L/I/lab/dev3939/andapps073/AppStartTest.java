package com.E.L.I.lab.dev3939.andapps073;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
            assertEquals(screens[i], ((String) list.getAdapter().getItem(i)).replace(" ", ""));
            list.performItemClick(null, i, i);
            Intent started = shadowOf(main).getNextStartedActivity();
            assertEquals(MainActivity.class.getPackage().getName() + "." + screens[i], started.getComponent().getClassName());
        }
    }

    /** A screen as the player screens are: content from the hook, controls added after super.onCreate. */
    public static class Screen extends AndromoActivity
    {
        String swatch;

        @Override
        protected void setContentView()
        {
            setContentView(new FrameLayout(this));
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            LinearLayout controls = new LinearLayout(this);
            controls.setId(R.id.music_controls);
            ((FrameLayout) findViewById(android.R.id.content)).addView(controls);
        }

        @Override
        protected void onToolbarSwatchReady(int backgroundColor, int textColor)
        {
            swatch = backgroundColor + "," + textColor + "," + (findViewById(R.id.music_controls) instanceof LinearLayout);
        }

        @Override
        public String[] getParentClassNamesArray()
        {
            return getResources().getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isParentReachable()
        {
            return new ThemeHelper().usesTheme(this, "material");
        }
    }

    @Test
    public void screenGetsTheSwatchAfterItsControlsAndGoesUpToTheLauncher()
    {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        assertEquals("-1,-1,true", screen.swatch);
        assertTrue(shadowOf(screen).clickMenuItem(android.R.id.home));
        assertEquals(MainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
