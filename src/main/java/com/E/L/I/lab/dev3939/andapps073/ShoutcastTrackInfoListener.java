package com.E.L.I.lab.dev3939.andapps073;

// Handle ShoutcastInfo objects from the track info task
final class ShoutcastTrackInfoListener implements RemoteMetadataTask.Listener {

    private final Audio317392 audio;
    private final AudioItem audioItem;

    ShoutcastTrackInfoListener( final Audio317392 audio, final AudioItem audioItem ) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    // Got ShoutcastInfo from the task
    @Override
    public final void onInfoReceived( final ShoutcastInfo trackInfo ) {
        audio.showTrackInfo( audioItem, trackInfo );
    }

    // Keep the received text for the error codes -1 and -3
    @Override
    public final void onError( final String html, final int responseCode ) {
        // Other response codes are ignored, and nothing here informs the user.
        switch ( responseCode ) {
            case -3:
            case -1:
                audio.lastHtml = html;
                break;
            default:
                break;
        }
    }
}
