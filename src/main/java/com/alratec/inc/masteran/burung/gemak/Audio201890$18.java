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
		// This sets the same fields as the no-info case in Audio201890$17, except that access$5200
		// runs before the fields are set.
		outer.removeDialog(3);
		Audio201890.access$5000(outer);
		Audio201890.access$5200(outer);
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio201890.access$4800(outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
