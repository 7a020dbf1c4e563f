/*
 * Forwards stream info loaded by a ShoutcastInfoTask to the owning Audio201883's showTrackInfo for
 * one item; on error codes -3 or -1 it keeps the returned HTML in lastBadHtml and ignores other
 * codes.
 */
package com.alratec.inc.masteran.burung.gemak;

final class Audio201883_MetadataLoadListener implements ShoutcastInfoTask.TrackLoadListener {
   final Audio201883 outer;
   final AudioItem item;

   Audio201883_MetadataLoadListener(Audio201883 audio, AudioItem audioItem) {
      this.outer = audio;
      this.item = audioItem;
   }

   @Override
   public final void onInfoLoaded(ShoutcastInfo info) {
      this.outer.showTrackInfo(this.item, info);
   }

   @Override
   public final void onLoadError(String html, int code) {
      switch(code) {
      case -3:
      case -1:
         this.outer.lastBadHtml = html;
      default:
      }
   }
}
