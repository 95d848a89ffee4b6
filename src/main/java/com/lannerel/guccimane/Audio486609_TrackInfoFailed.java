package com.lannerel.guccimane;

import android.widget.Toast;

/**
 * Runs when track info cannot be had. It closes dialog 3 and shows a long toast. No track-info
 * field changes, and dialog 2 is not opened.
 */
final class Audio486609_TrackInfoFailed implements Runnable {
    final Audio486609 activity;

    Audio486609_TrackInfoFailed(Audio486609 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 without showing any track info.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
