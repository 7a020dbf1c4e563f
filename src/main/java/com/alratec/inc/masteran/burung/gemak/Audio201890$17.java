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
		outer.pendingInfoTask = null;
		outer.trackInfoTitle = item.title;
		// Without track info, artist, album and year are blanked so values from an earlier item do
		// not show.
		if (trackInfo != null)
		{
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
			item.artist = trackInfo.artist;
			item.album = trackInfo.album;
			item.year = trackInfo.year;
		}
		else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
		// Set before the item is cleared and showDialog(2) runs.
		outer.showingTrackInfo = true;
		outer.pendingTrackItem = null;
		outer.showDialog(2);
	}
}
