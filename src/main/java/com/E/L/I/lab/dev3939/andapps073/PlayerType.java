package com.E.L.I.lab.dev3939.andapps073;

/**
 * How the player screens hand their tracks to the playback service.
 */
public enum PlayerType
{
    /**
     * The only value, so every screen uses it.
     */
    STREAM
}
