/*
 * Links one item to a station-info request. A result is passed to showTrackInfo along with the
 * item given at construction, not whatever item the screen shows by then. A failure shows no
 * message and leaves the dialogs as they are.
 */
package com.lannerel.guccimane;

/**
 * Receives the result of loading the station info for an item.
 */
final class Audio486628_StationInfoListener implements MetadataTask.Listener {
  final AudioItem         item;
  final Audio486628  activity;

  Audio486628_StationInfoListener(Audio486628 activity, AudioItem audioItem) {
    this.activity = activity;
    item = audioItem;
  }

  public final void onError(String message, int errorCode) {
    // Only codes -3 and -1 keep the message in lastBadHtml. Other errors are ignored and no track
    // info is shown.
    if ((errorCode == -3) || (errorCode == -1)) {
      activity.lastBadHtml = message;
    }
  }

  @Override
  public final void gotInfo(ShoutcastInfo info) {
    activity.showTrackInfo(item, info);
  }
}
