package com.E.L.I.lab.dev3939.andapps073;

/**
 * Where an InfoLoadTask reports on the main thread: the info it found, a failure, or that it was
 * cancelled. Exactly one of the three is called.
 */
public interface RemoteInfoCallback {

    /**
     * Receives what the task found, only when it neither failed nor was cancelled.
     */
    void onInfoLoaded(ShoutcastInfo info);

    // errorCode: -1 the station's page could not be parsed, -2 nothing could be read (no
    // connection, unreadable file), -3 the station answered with an error page.
    void onFailed(int errorCode);

    void onInterrupted();
}
