package com.E.L.I.lab.dev3939.andapps073;

/**
 * Callback for a local metadata lookup; fills the track info fields from the result, or blanks
 * them on null, and opens dialog 2.
 */
final class Audio317396$17
  implements MetadataCallback
{
  final Audio317396 this$0;
  final AudioItem item;

  Audio317396$17(Audio317396 paramAudio317396, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio317396;
    this.item = paramAudioItem;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata paramTrackMetadata)
  {
    // Dialog 3 is removed before dialog 2 is shown, so both are never up at once.
    this.this$0.removeDialog(3);
    this.this$0.hideRefreshAction();
    this.this$0.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with artist, album and year set to empty strings
    // instead of null.
    if (paramTrackMetadata != null)
    {
      this.this$0.trackInfoArtist = paramTrackMetadata.artist;
      this.this$0.trackInfoAlbum = paramTrackMetadata.album;
      this.this$0.trackInfoYear = paramTrackMetadata.year;
    }
    else
    {
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
    }
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    // The fields are assigned before this refresh so it reads the new values.
    this.this$0.refreshTrackInfoFields();
    this.this$0.showingTrackInfo = true;
    this.this$0.updateTrackInfoButtons();
    this.this$0.showDialog(2);
  }
}
