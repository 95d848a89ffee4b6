package com.lannerel.guccimane;

final class Audio486628$17 implements MetadataTask.Listener {
  final AudioItem         item;
  final Audio486628  this$0;

  Audio486628$17(Audio486628 activity, AudioItem audioItem) {
    this$0 = activity;
    item = audioItem;
  }

  /**
   * Dialog 3 is removed before dialog 2 is shown. A null result still shows the dialog, with empty
   * artist, album and year instead of null.
   */
  @Override
  public final void onMetadata(AudioItem trackInfo) {
    this$0.removeDialog(3);
    this$0.trackInfoTitle = item.title;
    if (trackInfo != null) {
      this$0.trackInfoArtist = trackInfo.artist;
      this$0.trackInfoAlbum = trackInfo.album;
      this$0.trackInfoYear = trackInfo.year;
    } else {
      this$0.trackInfoArtist = "";
      this$0.trackInfoAlbum = "";
      this$0.trackInfoYear = "";
    }
    this$0.trackInfoShoutcast = "";
    this$0.trackInfoDescription = item.description;
    this$0.trackInfoScrollY = 0;
    this$0.showingTrackInfo = true;
    this$0.showDialog(2);
  }
}
