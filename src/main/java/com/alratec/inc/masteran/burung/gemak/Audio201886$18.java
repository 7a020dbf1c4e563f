package com.alratec.inc.masteran.burung.gemak;

final class Audio201886$18 implements Runnable {
   final Audio201886 this$0;
   final AudioItem val$item;

   Audio201886$18(Audio201886 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void run() {
      // This repeats the track info listener's steps without track data, so artist, album, year
      // and stream status are always emptied.
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTask = null;
      this.this$0.trackInfoItem = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      this.this$0.trackInfoArtist = "";
      this.this$0.trackInfoAlbum = "";
      this.this$0.trackInfoYear = "";
      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      this.this$0.showingTrackInfo = true;
      this.this$0.showDialog(2);
   }
}
