package com.E.L.I.lab.dev3939.andapps073;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: it shows no ad and lets the screens' calls run.
 */
public final class AdHelper
{
    private AdHelper()
    {
    }

    public static void load(Activity activity, LinearLayout layout)
    {
    }

    public static void resume()
    {
    }

    public static void reload()
    {
    }
}
