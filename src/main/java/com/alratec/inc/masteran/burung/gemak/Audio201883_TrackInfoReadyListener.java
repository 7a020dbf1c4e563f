package com.alratec.inc.masteran.burung.gemak;

/**
 * Fills the track info fields and shows the track info dialog; with null info, artist, album and
 * year become empty strings.
 */
final class Audio201883_TrackInfoReadyListener implements TrackInfoListener {
   final Audio201883 outer;
   final AudioItem item;

   Audio201883_TrackInfoReadyListener(Audio201883 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      // The progress dialog is removed before the track info dialog is shown at the end.
      this.outer.removeDialog(Audio201883.PROGRESS_DIALOG);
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
      this.outer.showDialog(Audio201883.TRACK_INFO_DIALOG);
   }
}
