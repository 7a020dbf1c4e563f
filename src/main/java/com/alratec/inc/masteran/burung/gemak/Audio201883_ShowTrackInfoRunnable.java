package com.alratec.inc.masteran.burung.gemak;

/**
 * Shows the track info dialog with only the item's title and description; artist, album, year
 * and stream fields are cleared.
 */
final class Audio201883_ShowTrackInfoRunnable implements Runnable {
   final Audio201883 outer;
   final AudioItem item;

   Audio201883_ShowTrackInfoRunnable(Audio201883 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(Audio201883.PROGRESS_DIALOG);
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
      this.outer.showDialog(Audio201883.TRACK_INFO_DIALOG);
   }
}
