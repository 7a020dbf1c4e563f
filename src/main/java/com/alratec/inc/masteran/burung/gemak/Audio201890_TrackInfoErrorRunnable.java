/*
 * Closes the activity's track-info progress dialog and shows a long toast saying the track info
 * could not be fetched; no other activity field is touched.
 */
package com.alratec.inc.masteran.burung.gemak;

import android.widget.Toast;

final class Audio201890_TrackInfoErrorRunnable implements Runnable
{
	final Audio201890	outer;

	Audio201890_TrackInfoErrorRunnable(Audio201890 activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(Audio201890.TRACK_INFO_PROGRESS_INDICATOR);
		Toast
			.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
			.show();
	}
}
