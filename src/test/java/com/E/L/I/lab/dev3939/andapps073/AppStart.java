package com.E.L.I.lab.dev3939.andapps073;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The app's start on Robolectric, run by hand (surefire's test patterns leave it out):
 * mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false [-Dscreen=Audio317393]
 * With the web host up (HostFixture), it opens the launcher and, given -Dscreen, taps that
 * screen's title in it; then prints every text shown on the window and draws the window to
 * target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
    @Test
    public void start() throws Exception
    {
        // The host must be up before any screen opens; the finally below stops it even when a step
        // throws.
        HostFixture host = new HostFixture();
        host.start();
        try
        {
            System.out.println("Web host: " + host.getBaseUrl());
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            String screen = System.getProperty("screen", "");
            // The default "" keeps the launcher as the screen shown.
            Activity shown = screen.isEmpty() ? main : open(host, main, screen);
            // The screen's services run as the device would run them, some on their own threads.
            for (int i = 0; i < 30; i++)
            {
                host.runServices();
                // Each round moves the main looper's clock 100 ms, so the 30 rounds give the
                // screen 3 s of device time.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                // Real time, so work on the services' own threads gets on; idling the looper only
                // moves simulated time.
                Thread.sleep(50);
            }

            View window = shown.getWindow().getDecorView();
            System.out.println("Texts on " + shown.getClass().getSimpleName() + ":");
            printTexts(window);
            // createBitmap throws on a zero width or height, so the decor view must already be
            // laid out.
            Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(picture));
            File png = new File("target", "screen.png");
            try (OutputStream out = new FileOutputStream(png))
            {
                // PNG is lossless, so the quality argument of 100 has no effect.
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture of the window (" + window.getWidth() + "x" + window.getHeight() + "): " + png);
        }
        finally
        {
            host.stop();
        }
    }

    /** Taps the screen's title in the launcher and starts the activity it asks for; else stays on the launcher. */
    private static Activity open(HostFixture host, MainActivity main, String screen) throws ClassNotFoundException
    {
        // 0 when no "<screen>_activity_title" string exists, e.g. for a misspelt -Dscreen.
        int title = main.getResources().getIdentifier(screen + "_activity_title", "string", main.getPackageName());
        // An unknown name and a tap that starts nothing both fall back to the launcher.
        Intent started = title != 0 ? host.launch(title) : null;
        if (started == null)
        {
            System.out.println("The launcher lists no screen named " + screen + "; showing the launcher.");
            return main;
        }
        // Robolectric only records the Intent a tap starts, so the named activity is built here
        // from that Intent.
        Class<? extends Activity> type = Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, started).setup().get();
    }

    private static void printTexts(View view)
    {
        // isShown is false when the view or any ancestor is hidden, so a hidden subtree is skipped
        // whole.
        if (!view.isShown())
        {
            return;
        }
        // Empty texts are left out of the listing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
        {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup)
        {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
