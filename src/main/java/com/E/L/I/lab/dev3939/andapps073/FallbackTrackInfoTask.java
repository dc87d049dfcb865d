package com.E.L.I.lab.dev3939.andapps073;

/**
 * Task that shows the track info dialog with only the
 * item's title and description.
 */
final class FallbackTrackInfoTask
    implements Runnable {
  
  final Audio317809 owner;
  final AudioItem audioItem;

  FallbackTrackInfoTask(final Audio317809 owner, final AudioItem audioItem) {
    this.owner = owner;
    this.audioItem = audioItem;
  }

  @Override
  public void run() {

    // Cancel the dialog
    owner.removeDialog(3);

    owner.hideRefreshButton();
    owner.clearTrackInfoRequest();

    // Create the dialog data
    owner.trackInfoTitle = audioItem.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = audioItem.description;
    // Only the title and description are shown, from the dialog's top.
    owner.refreshTrackInfoFields();

    // Now show the dialog
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
