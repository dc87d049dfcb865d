package com.E.L.I.lab.dev3939.andapps073;

import android.content.Context;

/**
 * The application's display name, as the player screens put it in shared text.
 */
public final class AppInfo
{
    private AppInfo()
    {
    }

    public static int getNameRes(Context context)
    {
        // labelRes is 0 when the label is not a string resource; app_name is used then.
        int label = context.getApplicationInfo().labelRes;
        return label != 0 ? label : R.string.app_name;
    }

    public static String getName(Context context, int nameRes)
    {
        return context.getString(nameRes);
    }
}
