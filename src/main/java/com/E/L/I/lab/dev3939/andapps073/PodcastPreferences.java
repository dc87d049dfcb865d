package com.E.L.I.lab.dev3939.andapps073;

import android.content.Context;

/**
 * The player settings the screens read when they start.
 */
public final class PodcastPreferences
{
    /**
     * Never instantiated; settings are read only through static methods.
     */
    private PodcastPreferences()
    {
    }

    public static PlayerType getPlayerType(Context context)
    {
        // Streaming is the only way this app plays.
        return PlayerType.STREAM;
    }
}
