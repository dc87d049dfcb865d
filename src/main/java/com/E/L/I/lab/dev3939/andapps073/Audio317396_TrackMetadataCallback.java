/*
 * Callback for finished metadata loading: it removes dialog 3, fills the owner's track-info fields
 * from the item and the loaded metadata, and then shows dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps073;

final class Audio317396_TrackMetadataCallback
  implements MetadataCallback
{
  final Audio317396 owner;
  final AudioItem item;

  Audio317396_TrackMetadataCallback(Audio317396 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadataLoaded(TrackMetadata trackMetadata)
  {
    this.owner.removeDialog(3);
    this.owner.hideRefreshAction();
    this.owner.trackInfoTitle = this.item.title;
    // With no metadata, artist, album and year become empty strings, as in the fallback task. The
    // title and description always come from the item.
    if (trackMetadata != null)
    {
      this.owner.trackInfoArtist = trackMetadata.artist;
      this.owner.trackInfoAlbum = trackMetadata.album;
      this.owner.trackInfoYear = trackMetadata.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshTrackInfoFields();
    this.owner.showingTrackInfo = true;
    this.owner.clearTrackInfoRequest();
    this.owner.showDialog(2);
  }
}
