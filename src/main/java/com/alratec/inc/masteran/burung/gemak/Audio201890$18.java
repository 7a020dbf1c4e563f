package com.alratec.inc.masteran.burung.gemak;

final class Audio201890$18 implements Runnable
{
	final Audio201890	outer;
	final AudioItem		item;

	Audio201890$18(Audio201890 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void run()
	{
		// This sets the same fields as the no-info case in Audio201890$17, except that the item is
		// cleared before the fields are set.
		outer.removeDialog(3);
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
		outer.showDialog(2);
	}
}
