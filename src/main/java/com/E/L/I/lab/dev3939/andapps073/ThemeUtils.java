package com.E.L.I.lab.dev3939.andapps073;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/**
 * Reads colours and resources from the current theme for tinting the player controls.
 */
public final class ThemeUtils
{
    private ThemeUtils()
    {
    }

    public static int getColor(Context context, int attr)
    {
        TypedArray a = context.obtainStyledAttributes(new int[] { attr });
        try
        {
            return a.getColor(0, 0);
        }
        finally
        {
            a.recycle();
        }
    }

    public static int getResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int theme)
    {
        return new ContextThemeWrapper(context, theme);
    }

    public static int getTextColor(Context themed)
    {
        return getColor(themed, android.R.attr.textColorPrimary);
    }

    public static int getInactiveColor(Context themed, int active)
    {
        TypedValue value = new TypedValue();
        float alpha = themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
        return Color.argb(Math.round(Color.alpha(active) * alpha), Color.red(active), Color.green(active), Color.blue(active));
    }
}
