package com.E.L.I.lab.dev3939.andapps073;

import android.widget.Toast;

/**
 * Task that closes the busy dialog and tells the user
 * that the track info could not be retrieved.
 */
final class TrackInfoFailureTask implements Runnable {
  
  final Audio317809 owner;

  TrackInfoFailureTask(final Audio317809 owner) {
    this.owner = owner;
  }

  @Override
  public void run() {
    // Dialog 3 is removed before the toast, so the failure message does not appear behind it.
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
