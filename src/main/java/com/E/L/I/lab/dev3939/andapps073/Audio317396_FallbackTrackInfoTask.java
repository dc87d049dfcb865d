/*
 * Runnable that fills the owner's track-info fields from the item alone, leaving artist, album,
 * year and shoutcast blank, then removes dialog 3 and shows dialog 2.
 */
package com.E.L.I.lab.dev3939.andapps073;

final class Audio317396_FallbackTrackInfoTask
  implements Runnable
{
  final Audio317396 owner;
  final AudioItem item;

  Audio317396_FallbackTrackInfoTask(Audio317396 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.hideRefreshAction();
    this.owner.clearTrackInfoRequest();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    // Runs only after every field above is set, so the refresh picks up the new values.
    this.owner.refreshTrackInfoFields();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
