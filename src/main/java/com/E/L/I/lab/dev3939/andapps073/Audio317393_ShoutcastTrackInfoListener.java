/*
 * Passes Shoutcast metadata results for one audio item to its Audio317393 owner, and stores the
 * returned HTML on the owner for two error codes.
 */
package com.E.L.I.lab.dev3939.andapps073;

final class Audio317393_ShoutcastTrackInfoListener
  implements RemoteMetadataTask.Listener
{
  final Audio317393 owner;
  final AudioItem item;

  Audio317393_ShoutcastTrackInfoListener(Audio317393 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onInfoReceived(ShoutcastInfo trackInfo)
  {
    this.owner.showTrackInfo(this.item, trackInfo);
  }

  @Override
  public final void onError(String html, int responseCode)
  {
    // Only response codes -3 and -1 fall through to store the html; every other code returns
    // without touching the owner.
    switch (responseCode)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.owner.lastBadHtml = html;
  }
}
