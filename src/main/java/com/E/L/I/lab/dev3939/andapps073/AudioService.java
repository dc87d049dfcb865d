package com.E.L.I.lab.dev3939.andapps073;

/**
 * Playback service. For now only its playback states, which a playlist records; the service
 * itself is written separately.
 */
public class AudioService {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }
}
