package com.alratec.inc.masteran.burung.gemak;

import android.widget.Toast;

final class Audio201885$19 implements Runnable {
   final Audio201885 this$0;

   Audio201885$19(Audio201885 audio) {
      this.this$0 = audio;
   }

   @Override
   public final void run() {
      this.this$0.removeDialog(3);
      // The duration argument 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
   }
}
