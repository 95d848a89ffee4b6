package com.lannerel.guccimane;

/**
 * A Runnable for an item whose tags are not loaded. It ends the pending request by closing dialog
 * 3 and clearing trackInfoTask and pendingItem. It then fills only the title and description from
 * the captured item, blanks the other fields, moves the scroll to the top, sets showingTrackInfo
 * and opens dialog 2.
 */
final class Audio486609_NoTrackInfo implements Runnable {
    final Audio486609 activity;
    final AudioItem item;

    Audio486609_NoTrackInfo(Audio486609 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Same reset as the loaded path but with no track data.
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
