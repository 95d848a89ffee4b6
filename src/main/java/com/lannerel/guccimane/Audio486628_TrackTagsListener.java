package com.lannerel.guccimane;

/**
 * Handles the tags loaded for one item. The title and description come from the item given at
 * construction, and artist, album and year come from the result. The shoutcast field is always
 * cleared and the scroll is put back at the top. showingTrackInfo is set before
 * DIALOG_TRACK_INFO_ID is opened, so the state is in place when the dialog builds itself.
 */
final class Audio486628_TrackTagsListener implements MetadataTask.Listener {
  final AudioItem         item;
  final Audio486628  activity;

  Audio486628_TrackTagsListener(Audio486628 activity, AudioItem audioItem) {
    this.activity = activity;
    item = audioItem;
  }

  /**
   * The loading dialog is removed before the track info dialog is shown. A null result still shows
   * the dialog, with empty artist, album and year instead of null.
   */
  @Override
  public final void onMetadata(AudioItem trackInfo) {
    activity.removeDialog(Audio486628.DIALOG_LOADING_ID);
    activity.trackInfoTitle = item.title;
    if (trackInfo != null) {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    } else {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(Audio486628.DIALOG_TRACK_INFO_ID);
  }
}
