package com.lannerel.guccimane;

final class Audio486628$18 implements Runnable {
  final AudioItem         item;
  final Audio486628  this$0;

  Audio486628$18(Audio486628 activity, AudioItem audioItem) {
    this$0 = activity;
    item = audioItem;
  }

  /**
   * Every detail field except title and description is reset to empty, so nothing left over from
   * an earlier item is shown.
   */
  @Override
  public final void run() {
    this$0.removeDialog(3);
    this$0.trackInfoTitle = item.title;
    this$0.trackInfoArtist = "";
    this$0.trackInfoAlbum = "";
    this$0.trackInfoYear = "";
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
