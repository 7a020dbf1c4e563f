/*
 * Closes the progress dialog and shows a long toast saying that track info could not be fetched.
 */
package com.alratec.inc.masteran.burung.gemak;

import android.widget.Toast;

// TrackInfoErrorRunnable
final class TrackInfoErrorRunnable implements Runnable {
	final Audio201887 audio;
	TrackInfoErrorRunnable(Audio201887 audio) {
		this.audio = audio;
	}
	@Override
	public final void run() {
		// Ladedialog schließen...
		audio.removeDialog(Audio201887.PROGRESS_DIALOG);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
