package com.lannerel.guccimane;

import android.widget.Toast;

final class Audio486609$19 implements Runnable {
    final Audio486609 activity;

    Audio486609$19(Audio486609 Audio486609) {
        this.activity = Audio486609;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 without showing any track info.
        this.activity.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
