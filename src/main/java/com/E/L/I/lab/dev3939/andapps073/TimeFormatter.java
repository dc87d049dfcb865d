package com.E.L.I.lab.dev3939.andapps073;

/**
 * Formats a playback time in milliseconds as minutes and seconds, "m:ss".
 */
public final class TimeFormatter
{
    private TimeFormatter()
    {
    }

    public static String format(int millis)
    {
        // Negative times show as "0:00", and minutes never roll into hours, e.g. 86,400,000 ms
        // gives "1440:00".
        int seconds = Math.max(0, millis) / 1000;
        return (seconds / 60) + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
    }
}
