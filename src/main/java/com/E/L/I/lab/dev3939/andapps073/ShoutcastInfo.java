package com.E.L.I.lab.dev3939.andapps073;

/**
 * What a track-info lookup found: a Shoutcast station's figures and song title, or a file's tags
 * (its song title and bitrate). empty() is the one result with nothing to show.
 */
public final class ShoutcastInfo {

    /**
     * The one shared result empty() hands out: every figure 0 and a title of "", so a failed or
     * blank lookup still gives callers an object, never null.
     */
    private static final ShoutcastInfo EMPTY = new ShoutcastInfo(0, 0, 0, 0, 0, 0, "");

    public final int currentListeners;
    // 1 while the station is on the air (a source is connected), 0 otherwise.
    public final int status;
    public final int peakListeners;
    public final int maxListeners;
    public final int uniqueListeners;
    // In kbit/s.
    public final int bitrate;
    private final String songTitle;

    /**
     * Values are stored as passed; getSongTitle's promise of never null holds only if songTitle is
     * never null here.
     */
    ShoutcastInfo(int currentListeners, int status, int peakListeners, int maxListeners, int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.status = status;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    public static ShoutcastInfo empty() {
        return EMPTY;
    }

    // Never null; "" when there is no title.
    public String getSongTitle() {
        return songTitle;
    }
}
