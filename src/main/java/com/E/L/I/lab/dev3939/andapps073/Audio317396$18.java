package com.E.L.I.lab.dev3939.andapps073;

/**
 * Runnable that shows dialog 2 with only the item's title and description, all other track fields
 * empty.
 */
final class Audio317396$18
  implements Runnable
{
  final Audio317396 this$0;
  final AudioItem item;

  Audio317396$18(Audio317396 paramAudio317396, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio317396;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    this.this$0.hideRefreshAction();
    // Here buttons update before showingTrackInfo is set, unlike the metadata callback, so they
    // see its previous value.
    this.this$0.updateTrackInfoButtons();
    this.this$0.trackInfoTitle = this.item.title;
    this.this$0.trackInfoArtist = "";
    this.this$0.trackInfoAlbum = "";
    this.this$0.trackInfoYear = "";
    this.this$0.trackInfoShoutcast = "";
    this.this$0.trackInfoDescription = this.item.description;
    this.this$0.refreshTrackInfoFields();
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
