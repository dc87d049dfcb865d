/*
 * Fills the activity's track-info fields from loaded technical metadata, with blanks when none
 * arrived, keeps the item's own title and description, then refreshes the fields and shows the
 * track-info dialog.
 */
package com.E.L.I.lab.dev3939.andapps073;

// Technical metadata (non-ShoutCast)
final class TechnicalMetadataListener implements MetadataCallback {

    private final Audio317392 audio;
    private final AudioItem audioItem;

    TechnicalMetadataListener( final Audio317392 audio, final AudioItem audioItem ) {
        this.audio = audio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onMetadataLoaded( final TrackMetadata meta ) {
        audio.removeDialog( 3 );
        audio.hideRefreshAction();
        audio.trackInfoTitle = audioItem.title;
        // A null result still shows the dialog, with empty artist, album and year.
        if ( meta != null ) {
            audio.trackInfoArtist = meta.artist;
            audio.trackInfoAlbum = meta.album;
            audio.trackInfoYear = meta.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = audioItem.description;
        // Refresh the dialog
        audio.refreshTrackInfoFields();
        audio.showingTrackInfo = true;
        audio.clearTrackInfoRequest();
        // And display it
        audio.showDialog( 2 );
    }

}
