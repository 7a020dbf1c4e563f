package com.alratec.inc.masteran.burung.gemak;

import android.widget.Toast;

final class Audio201883$19 implements Runnable {
   final Audio201883 outer;

   Audio201883$19(Audio201883 audio) {
      this.outer = audio;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      // Removes dialog 3 and shows a toast; 1 is Toast.LENGTH_LONG.
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
   }
}
