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
      // This repeats the track info listener's steps without track data, so title, artist, album
      // and genre are always emptied.
      this.this$0.removeDialog(3);
      Audio201886.access$5000(this.this$0);
      Audio201886.access$5200(this.this$0);
      this.this$0.itemName = this.val$item.name;
      this.this$0.trackTitle = "";
      this.this$0.trackArtist = "";
      this.this$0.trackAlbum = "";
      this.this$0.trackGenre = "";
      this.this$0.itemUrl = this.val$item.url;
      Audio201886.access$4800(this.this$0);
      this.this$0.infoReady = true;
      this.this$0.showDialog(2);
   }
}
