package com.E.L.I.lab.dev3939.andapps073;

/**
 * Stand-in for the ad service's interstitial states, as InterstitialHelperBase compares them.
 */
public final class InterstitialState
{
    public static final int UNLOADED = 0;
    public static final int LOADED = 1;
    public static final int SHOWING = 2;
    public static final int FAILED = 3;

    private InterstitialState()
    {
    }
}
