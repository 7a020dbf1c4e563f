package com.alratec.inc.masteran.burung.gemak;

final class Audio201886$16 implements MetadataTask.TrackLoadListener {
   final Audio201886 this$0;
   final AudioItem val$item;

   Audio201886$16(Audio201886 audio, AudioItem item) {
      this.this$0 = audio;
      this.val$item = item;
   }

   @Override
   public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
      Audio201886.access$3000(this.this$0, this.val$item, shoutcastInfo);
   }

   @Override
   public final void onLoadError(String message, int code) {
		 // Only error codes -3 and -1 store the message on the activity. Every other code is
		 // dropped without any effect.
		 switch(code) {
			case -3:
			case -1:
				this.this$0.errorMessage = message;
     	 break;
			default:
				break;
		}
	}
}
