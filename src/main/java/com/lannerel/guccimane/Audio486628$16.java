package com.lannerel.guccimane;

/**
 * Receives the result of loading the station info for an item.
 */
final class Audio486628$16 implements MetadataTask.Listener {
  final AudioItem         item;
  final Audio486628  this$0;

  Audio486628$16(Audio486628 activity, AudioItem audioItem) {
    this$0 = activity;
    item = audioItem;
  }

  public final void onError(String message, int errorCode) {
    // Only codes -3 and -1 keep the message in lastBadHtml. Other errors are ignored and no track
    // info is shown.
    if ((errorCode == -3) || (errorCode == -1)) {
      this$0.lastBadHtml = message;
    }
  }

  @Override
  public final void gotInfo(ShoutcastInfo info) {
    this$0.showTrackInfo(item, info);
  }
}
