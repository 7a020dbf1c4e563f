package com.alratec.inc.masteran.burung.gemak;

final class Audio201890_ShowTrackInfoRunnable implements Runnable
{
	final Audio201890	outer;
	final AudioItem		item;

	Audio201890_ShowTrackInfoRunnable(Audio201890 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// This sets the same fields as the no-info case in Audio201890_TrackInfoReadyListener, except
		// that the item is cleared before the fields are set.
		outer.removeDialog(Audio201890.TRACK_INFO_PROGRESS_INDICATOR);
		outer.pendingInfoTask = null;
		outer.pendingTrackItem = null;
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		outer.showingTrackInfo = true;
		outer.showDialog(Audio201890.TRACK_INFO_DIALOG);
	}
}
