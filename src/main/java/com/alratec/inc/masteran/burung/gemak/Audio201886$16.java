package com.alratec.inc.masteran.burung.gemak;

final class Audio201886$16 implements ShoutcastInfoTask.TrackLoadListener {
   final Audio201886 this$0;
   final AudioItem val$item;

   Audio201886$16(Audio201886 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
      this.this$0.showTrackInfo(this.val$item, shoutcastInfo);
   }

   @Override
   public final void onLoadError(String message, int code) {
		 // Only error codes -3 and -1 store the message on the activity. Every other code is
		 // dropped without any effect.
		 switch(code) {
			case -3:
			case -1:
				this.this$0.lastBadHtml = message;
     	 break;
			default:
				break;
		}
	}
}
