package com.alratec.inc.masteran.burung.gemak;

/**
 * Shows dialog 2 with only the item's title and description; artist, album, year and stream fields
 * are cleared.
 */
final class Audio201883$18 implements Runnable {
   final Audio201883 outer;
   final AudioItem item;

   Audio201883$18(Audio201883 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      this.outer.trackInfoTask = null;
      this.outer.trackInfoItem = null;
      this.outer.trackTitle = this.item.title;
      this.outer.trackArtist = "";
      this.outer.trackAlbum = "";
      this.outer.trackYear = "";
      this.outer.trackShoutcast = "";
      this.outer.trackDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.showDialog(2);
   }
}
