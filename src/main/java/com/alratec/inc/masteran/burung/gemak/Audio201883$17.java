package com.alratec.inc.masteran.burung.gemak;

/**
 * Fills the track info fields and shows dialog 2; with null info, artist, album and year become
 * empty strings.
 */
final class Audio201883$17 implements TrackInfoListener {
   final Audio201883 outer;
   final AudioItem item;

   Audio201883$17(Audio201883 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // Dialog 3 is removed before dialog 2 is shown at the end.
      this.outer.removeDialog(3);
      this.outer.trackInfoTask = null;
      this.outer.trackTitle = this.item.title;
      if(info != null) {
         this.outer.trackArtist = info.artist;
         this.outer.trackAlbum = info.album;
         this.outer.trackYear = info.year;
         this.item.artist = info.artist;
         this.item.album = info.album;
         this.item.year = info.year;
      } else {
         this.outer.trackArtist = "";
         this.outer.trackAlbum = "";
         this.outer.trackYear = "";
      }

      this.outer.trackShoutcast = "";
      this.outer.trackDescription = this.item.description;
      this.outer.trackInfoScrollY = 0;
      this.outer.showingTrackInfo = true;
      this.outer.trackInfoItem = null;
      this.outer.showDialog(2);
   }
}
