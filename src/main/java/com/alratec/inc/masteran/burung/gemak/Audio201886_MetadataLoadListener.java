/*
 * Routes a ShoutcastInfoTask's callbacks for one AudioItem back to its Audio201886: loaded info
 * goes to showTrackInfo, and only error codes -3 and -1 record the message in lastBadHtml.
 */
package com.alratec.inc.masteran.burung.gemak;

final class Audio201886_MetadataLoadListener implements ShoutcastInfoTask.TrackLoadListener {
   final Audio201886 outer;
   final AudioItem item;

   Audio201886_MetadataLoadListener(Audio201886 audio, AudioItem item) {
      this.outer = audio;
      this.item = item;
   }

   @Override
   public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
      this.outer.showTrackInfo(this.item, shoutcastInfo);
   }

   @Override
   public final void onLoadError(String message, int code) {
		 switch(code) {
			case -3:
			case -1:
				this.outer.lastBadHtml = message;
     	 break;
			// Other codes are ignored, so any earlier lastBadHtml value stays unchanged.
			default:
				break;
		}
	}
}
