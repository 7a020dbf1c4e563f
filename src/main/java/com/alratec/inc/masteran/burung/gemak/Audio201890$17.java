package com.alratec.inc.masteran.burung.gemak;

final class Audio201890$17 implements TrackInfoListener
{
	final Audio201890			outer;
	final AudioItem				item;

	Audio201890$17(Audio201890 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		Audio201890.access$5000(outer);
		outer.trackInfoTitle = item.title;
		// Without track info, artist, album and year are blanked so values from an earlier item do
		// not show.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio201890.access$4800(outer);
		// Set before access$5200 and showDialog(2) run.
		outer.showingTrackInfo = true;
		Audio201890.access$5200(outer);
		outer.showDialog(2);
	}
}
