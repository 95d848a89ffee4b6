package com.lannerel.guccimane;

import android.widget.Toast;

/**
 * Runs when track info fails to load. It closes the loading dialog and shows a long toast instead.
 * The track info dialog is not opened, and no track-info field is changed.
 */
final class Audio486628_TrackInfoFailed implements Runnable {
  final Audio486628  activity;

  Audio486628_TrackInfoFailed(Audio486628 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    activity.removeDialog(Audio486628.DIALOG_LOADING_ID);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
