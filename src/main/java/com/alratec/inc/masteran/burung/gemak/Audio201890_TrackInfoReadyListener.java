/*
 * When track info arrives, fills the Audio201890 activity's track-info fields for one AudioItem,
 * removes the progress dialog and shows the track-info dialog. A non-null TrackInfo also copies
 * artist, album and year onto the item itself. A null one leaves the item unchanged and shows
 * empty strings for those fields. The Shoutcast field is cleared in both cases.
 */
package com.alratec.inc.masteran.burung.gemak;

final class Audio201890_TrackInfoReadyListener implements TrackInfoListener
{
	final Audio201890			outer;
	final AudioItem				item;

	Audio201890_TrackInfoReadyListener(Audio201890 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(Audio201890.TRACK_INFO_PROGRESS_INDICATOR);
		outer.pendingInfoTask = null;
		outer.trackInfoTitle = item.title;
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
		// Set before the item is cleared and showDialog runs.
		outer.showingTrackInfo = true;
		outer.pendingTrackItem = null;
		outer.showDialog(Audio201890.TRACK_INFO_DIALOG);
	}
}
