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

    /**
     * Gives 0 (fully transparent) when the theme lacks the attribute or it is no colour; the
     * TypedArray is recycled even if reading it throws.
     */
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
        // Gives 0 when the theme does not resolve the attribute; true makes references resolve
        // through to the final resource.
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
        // Without a disabledAlpha in the theme half the alpha is kept, e.g. an opaque 255 times
        // 0.5 rounds to 128.
        float alpha = themed.getTheme().resolveAttribute(android.R.attr.disabledAlpha, value, true) ? value.getFloat() : 0.5f;
        return Color.argb(Math.round(Color.alpha(active) * alpha), Color.red(active), Color.green(active), Color.blue(active));
    }

    /**
     * The colorPrimary of the given theme (an overlay falls back to the context's own theme).
     */
    public static int getThemePrimaryColor(Context context, int theme)
    {
        return getColor(getThemedContext(context, theme), R.attr.colorPrimary);
    }

    /**
     * White on a dark colour, black on a light one.
     */
    public static int getContrastColor(int color)
    {
        // Weighted luminance from 0 to 1, e.g. pure red gives 0.299, under 0.5, so white text.
        double luminance = (0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color)) / 255;
        return luminance < 0.5 ? Color.WHITE : Color.BLACK;
    }

    /**
     * The active colour half-way blended into the background it stands on.
     */
    public static int getInactiveColor(int background, int active)
    {
        // Channels are averaged with truncation and alpha comes from active only, e.g. red 255
        // over 0 gives 127.
        return Color.argb(Color.alpha(active),
                (Color.red(active) + Color.red(background)) / 2,
                (Color.green(active) + Color.green(background)) / 2,
                (Color.blue(active) + Color.blue(background)) / 2);
    }
}
