package com.lannerel.guccimane;

/**
 * A callback tied to one item. A result is passed to showTrackInfo together with that item. A
 * failure closes no dialog and shows nothing; codes -3 and -1 only leave their message in
 * lastBadHtml for later use.
 */
final class Audio486609_StationInfoListener implements MetadataTask.Listener {
    final Audio486609 activity;
    final AudioItem item;

    Audio486609_StationInfoListener(Audio486609 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void gotInfo(ShoutcastInfo shoutcastInfo) {
        // Uses the item captured when this callback was created.
        this.activity.showTrackInfo(this.item, shoutcastInfo);
    }

    public final void onFailure(String message, int errorCode) {
        // Only failure codes -3 and -1 keep the returned string. Other codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
            this.activity.lastBadHtml = message;
        }
    }
}
