package com.lannerel.guccimane;

import android.widget.Toast;

final class Audio486628$19 implements Runnable {
  final Audio486628  this$0;

  Audio486628$19(Audio486628 activity) {
    this$0 = activity;
  }

  @Override
  public final void run() {
    this$0.removeDialog(3);
    // The 1 is Toast.LENGTH_LONG.
    Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
