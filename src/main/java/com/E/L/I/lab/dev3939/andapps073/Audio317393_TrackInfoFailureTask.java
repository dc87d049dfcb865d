/*
 * Ends a failed track-info lookup on the owner: removes dialog 3 and shows a long toast saying the
 * info could not be got.
 */
package com.E.L.I.lab.dev3939.andapps073;

import android.widget.Toast;

final class Audio317393_TrackInfoFailureTask
  implements Runnable
{
  final Audio317393 owner;

  Audio317393_TrackInfoFailureTask(Audio317393 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
