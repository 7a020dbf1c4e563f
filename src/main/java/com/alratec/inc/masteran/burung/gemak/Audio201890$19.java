package com.alratec.inc.masteran.burung.gemak;

import android.widget.Toast;

final class Audio201890$19 implements Runnable
{
	final Audio201890	outer;

	Audio201890$19(Audio201890 activity)
	{
		outer = activity;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		// Dialog 3 is removed first. The duration 1 equals Toast.LENGTH_LONG.
		Toast
			.makeText(outer, R.string.unable_to_get_track_info, 1)
			.show();
	}
}
