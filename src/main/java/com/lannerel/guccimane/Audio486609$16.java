package com.lannerel.guccimane;

final class Audio486609$16 implements MetadataTask.Listener {
    final Audio486609 activity;
    final AudioItem item;

    Audio486609$16(Audio486609 Audio486609, AudioItem audioItem) {
        this.activity = Audio486609;
        this.item = audioItem;
    }

    @Override
    public final void gotInfo(ShoutcastInfo shoutcastInfo) {
        // Uses the item captured when this callback was created.
        this.activity.showTrackInfo(this.item, shoutcastInfo);
    }

    public final void onFailure(String str, int i) {
        // Only failure codes -3 and -1 keep the returned string. Other codes are ignored.
        if (i == -3 || i == -1) {
            this.activity.lastBadHtml = str;
        }
    }
}
