/*
 * Posted when track info cannot be fetched: removes Audio201883's progress dialog and shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.alratec.inc.masteran.burung.gemak;

import android.widget.Toast;

final class Audio201883_TrackInfoErrorRunnable implements Runnable {
   final Audio201883 outer;

   Audio201883_TrackInfoErrorRunnable(Audio201883 audio) {
      this.outer = audio;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(Audio201883.PROGRESS_DIALOG);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
