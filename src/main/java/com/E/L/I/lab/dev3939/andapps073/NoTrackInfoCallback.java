package com.E.L.I.lab.dev3939.andapps073;

// Stop the progress dialog and display basic information about
// the current item in a new TrackInfo dialog
final class NoTrackInfoCallback implements Runnable {

    private final Audio317392 audio;
    private final AudioItem audioItem;

    NoTrackInfoCallback( final Audio317392 audio, final AudioItem audioItem ) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        // Close the progress dialog if present
        audio.removeDialog( 3 );
        audio.hideRefreshAction(); // and the refresh spinner
        audio.clearTrackInfoRequest();
        // Set the specific content of the dialog for the
        // current item
        audio.trackInfoTitle = audioItem.title;
        audio.trackInfoArtist = "";  // none
        audio.trackInfoAlbum = "";   // none
        audio.trackInfoYear = "";   // none
        audio.trackInfoShoutcast = "";  // none
        audio.trackInfoDescription = audioItem.description;
        // Update and display it
        audio.refreshTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.showDialog( 2 );
    }
}
