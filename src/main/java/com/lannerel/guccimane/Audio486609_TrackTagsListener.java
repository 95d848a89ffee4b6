package com.lannerel.guccimane;

/**
 * Handles the tags loaded for one item. It first ends the pending request, then fills every
 * track-info field on the activity and opens dialog 2. The title and description always come from
 * the item captured at construction, not from the loaded result. A title carried in the result is
 * therefore never shown. Only artist, album and year are taken from the result. The scroll
 * position is reset to the top.
 */
final class Audio486609_TrackTagsListener implements MetadataTask.Listener {
    final Audio486609 activity;
    final AudioItem item;

    Audio486609_TrackTagsListener(Audio486609 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public final void onMetadata(AudioItem trackInfo) {
        // Dialog 3 is removed and the pending request cleared before dialog 2 is shown.
        this.activity.removeDialog(3);
        this.activity.trackInfoTask = null;
        this.activity.pendingItem = null;
        this.activity.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings, never null.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.item.description;
        this.activity.trackInfoScrollY = 0;
        // The flag is set after the info is applied, and before the dialog.
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
