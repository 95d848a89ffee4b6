package com.lannerel.guccimane;

/**
 * Shows an item that has no tags to load. It replaces the loading dialog with the track info
 * dialog and fills only the title and description from the item captured at construction. It also
 * sets showingTrackInfo before opening the dialog, so the screen state already matches the dialog
 * when it appears.
 */
final class Audio486628_NoTrackInfo implements Runnable {
  final AudioItem         item;
  final Audio486628  activity;

  Audio486628_NoTrackInfo(Audio486628 activity, AudioItem audioItem) {
    this.activity = activity;
    item = audioItem;
  }

  /**
   * Every detail field except title and description is reset to empty, so nothing left over from
   * an earlier item is shown.
   */
  @Override
  public final void run() {
    activity.removeDialog(Audio486628.DIALOG_LOADING_ID);
    activity.trackInfoTitle = item.title;
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = item.description;
    activity.trackInfoScrollY = 0;
    activity.showingTrackInfo = true;
    activity.showDialog(Audio486628.DIALOG_TRACK_INFO_ID);
  }
}
