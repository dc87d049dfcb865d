package com.E.L.I.lab.dev3939.andapps073;

import android.widget.Toast;

/**
 * Runnable that drops dialog 3 and shows a long toast saying track info could not be fetched.
 */
final class Audio317393$19
  implements Runnable
{
  final Audio317393 this$0;

  Audio317393$19(Audio317393 paramAudio317393)
  {
    this.this$0 = paramAudio317393;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
