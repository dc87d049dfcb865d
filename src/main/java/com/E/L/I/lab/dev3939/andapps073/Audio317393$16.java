package com.E.L.I.lab.dev3939.andapps073;

/**
 * Listener that routes a remote metadata lookup for one item back into the activity, and keeps the
 * raw page text on two error codes.
 */
final class Audio317393$16
  implements RemoteMetadataTask.Listener
{
  final Audio317393 this$0;
  final AudioItem item;

  Audio317393$16(Audio317393 paramAudio317393, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudio317393;
    this.item = paramAudioItem;
  }

  @Override
  public final void onInfoReceived(ShoutcastInfo paramShoutcastInfo)
  {
    this.this$0.showTrackInfo(this.item, paramShoutcastInfo);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 fall through to store the page text; every other code returns and
    // leaves lastBadHtml unchanged.
    switch (paramInt)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.this$0.lastBadHtml = paramString;
  }
}
