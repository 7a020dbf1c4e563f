/*
 * Failure path for Audio201886's track info lookup: removes the getting-track-info dialog and
 * shows the unable_to_get_track_info message as a long toast.
 */
package com.alratec.inc.masteran.burung.gemak;

import android.widget.Toast;

final class Audio201886_TrackInfoErrorRunnable implements Runnable {
   final Audio201886 outer;

   Audio201886_TrackInfoErrorRunnable(Audio201886 audio) {
      this.outer = audio;
   }

   @Override
   public final void run() {
      this.outer.removeDialog(Audio201886.GETTING_TRACK_INFO_DIALOG);
      Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
