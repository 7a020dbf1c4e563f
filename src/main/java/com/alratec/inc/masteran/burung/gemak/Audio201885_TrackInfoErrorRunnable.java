/*
 * Failure path for Audio201885's track info: removes that screen's dialog 3 and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.alratec.inc.masteran.burung.gemak;

import android.widget.Toast;

final class Audio201885_TrackInfoErrorRunnable implements Runnable {
   final Audio201885 outer;

   Audio201885_TrackInfoErrorRunnable(Audio201885 audio) {
      this.outer = audio;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(3);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
