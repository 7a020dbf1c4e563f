package com.alratec.inc.masteran.burung.gemak;

final class Audio201885$17 implements TrackInfoListener {
   final Audio201885 this$0;
   final AudioItem val$item;

   Audio201885$17(Audio201885 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.this$0.removeDialog(3);
      this.this$0.trackInfoTask = null;
      this.this$0.trackInfoTitle = this.val$item.title;
      // A null trackInfo is accepted. Artist, album and year then become empty strings, not null.
      if(trackInfo != null) {
         this.this$0.trackInfoArtist = trackInfo.artist;
         this.this$0.trackInfoAlbum = trackInfo.album;
         this.this$0.trackInfoYear = trackInfo.year;
         this.val$item.artist = trackInfo.artist;
         this.val$item.album = trackInfo.album;
         this.val$item.year = trackInfo.year;
      } else {
         this.this$0.trackInfoArtist = "";
         this.this$0.trackInfoAlbum = "";
         this.this$0.trackInfoYear = "";
      }

      this.this$0.trackInfoShoutcast = "";
      this.this$0.trackInfoDescription = this.val$item.description;
      this.this$0.trackInfoScrollY = 0;
      // showingTrackInfo is set only after every field has been filled, so dialog 2 opens on complete
      // data.
      this.this$0.showingTrackInfo = true;
      this.this$0.trackInfoItem = null;
      this.this$0.showDialog(2);
   }
}
