package com.alratec.inc.masteran.burung.gemak;

final class Audio201885_ShowTrackInfoRunnable implements Runnable {
   final Audio201885 outer;
   final AudioItem item;

   Audio201885_ShowTrackInfoRunnable(Audio201885 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      // This repeats the track info listener's steps without track data, so artist, album, year
      // and stream status are always emptied.
      this.outer.removeDialog(3);
      this.outer.trackInfoTask = null;
      this.outer.trackInfoItem = null;
      this.outer.trackInfoTitle = this.item.title;
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
      this.outer.trackInfoShoutcast = "";
      this.outer.trackInfoDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
