package com.alratec.inc.masteran.burung.gemak;

final class Audio201886$17 implements TrackInfoListener {
   final Audio201886 this$0;
   final AudioItem val$item;

   Audio201886$17(Audio201886 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      Audio201886.access$5000(this.this$0);
      this.this$0.itemName = this.val$item.name;
      // A null trackInfo is accepted. Title, artist and album then become empty strings, not null.
      if(trackInfo != null) {
         this.this$0.trackTitle = trackInfo.title;
         this.this$0.trackArtist = trackInfo.artist;
         this.this$0.trackAlbum = trackInfo.album;
      } else {
         this.this$0.trackTitle = "";
         this.this$0.trackArtist = "";
         this.this$0.trackAlbum = "";
      }

      this.this$0.trackGenre = "";
      this.this$0.itemUrl = this.val$item.url;
      Audio201886.access$4800(this.this$0);
      // infoReady is set only after every field has been filled, so dialog 2 opens on complete
      // data.
      this.this$0.infoReady = true;
      Audio201886.access$5200(this.this$0);
      this.this$0.showDialog(2);
   }
}
