package com.E.L.I.lab.dev3939.andapps073;

/**
 * Metadata callback that shows the returned metadata in the
 * track info dialog, or empty values if it is null.
 */
final class TrackMetadataCallback implements MetadataCallback {
  
  final Audio317809 owner;
  final AudioItem audioItem;

  TrackMetadataCallback(final Audio317809 owner, final AudioItem audioItem) {
    this.owner = owner;
    this.audioItem = audioItem;
  }

  @Override
  public void onMetadataLoaded(final TrackMetadata trackMetadata) {

    // Cancel the dialog
    owner.removeDialog(3);

    owner.hideRefreshButton();

    // Create the dialog data
    owner.trackInfoTitle = audioItem.title;
    // A null metadata result still shows the dialog, with empty artist, album and year fields.
    if (trackMetadata != null) {
        owner.trackInfoArtist = trackMetadata.artist;
        owner.trackInfoAlbum = trackMetadata.album;
        owner.trackInfoYear = trackMetadata.year;
    }
    else {
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = audioItem.description;
    // The dialog shows these fields from its top.
    owner.refreshTrackInfoFields();

    // Now show the dialog
    owner.showingTrackInfo = true;
    owner.clearTrackInfoRequest();
    owner.showDialog(2);
  }
}
