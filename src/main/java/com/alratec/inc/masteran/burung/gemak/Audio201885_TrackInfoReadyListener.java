package com.alratec.inc.masteran.burung.gemak;

final class Audio201885_TrackInfoReadyListener implements TrackInfoListener {
   final Audio201885 outer;
   final AudioItem item;

   Audio201885_TrackInfoReadyListener(Audio201885 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      this.outer.removeDialog(3);
      this.outer.trackInfoTask = null;
      this.outer.trackInfoTitle = this.item.title;
      // A null trackInfo is accepted. Artist, album and year then become empty strings, not null.
      if(trackInfo != null) {
         this.outer.trackInfoArtist = trackInfo.artist;
         this.outer.trackInfoAlbum = trackInfo.album;
         this.outer.trackInfoYear = trackInfo.year;
         this.item.artist = trackInfo.artist;
         this.item.album = trackInfo.album;
         this.item.year = trackInfo.year;
      } else {
         this.outer.trackInfoArtist = "";
         this.outer.trackInfoAlbum = "";
         this.outer.trackInfoYear = "";
      }

      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      // showingTrackInfo is set only after every field has been filled, so dialog 2 opens on complete
      // data.
      this.outer.showingTrackInfo = true;
      this.outer.trackInfoItem = null;
      this.outer.showDialog(2);
   }
}
