package com.E.L.I.lab.dev3939.andapps073;

/**
 * Listener for Shoutcast metadata that shows the
 * track info when it arrives and keeps the returned
 * text on some errors.
 */
final class TrackInfoListener
    implements RemoteMetadataTask.Listener {
  
  final Audio317809 owner;
  final AudioItem audioItem;

  TrackInfoListener(final Audio317809 owner, final AudioItem audioItem) {
    this.owner = owner;
    this.audioItem = audioItem;
  }

  /*
   * (non-Javadoc)
   * @see com.E.L.I.lab.dev3939.andapps073.RemoteMetadataTask.Listener#onInfoReceived(com.E.L.I.lab.dev3939.andapps073.ShoutcastInfo)
   */    
  @Override
  public void onInfoReceived(final ShoutcastInfo shoutcastInfo) {
    owner.showTrackInfo(audioItem, shoutcastInfo);
  }

  /*
   * (non-Javadoc)
   * @see com.E.L.I.lab.dev3939.andapps073.RemoteMetadataTask.Listener#onError(java.lang.String, int)
   */    
  @Override
  public void onError(final String html, final int errorCode) {
    // Only error codes -3 and -1 keep the returned HTML on the owner; every other code is ignored.
    switch (errorCode) {
      case -3:
      case -1: {
          // The last such response replaces any earlier one.
          owner.lastBadHtml = html;
          break;
      }
      default:
          break;
  }
  }
}
