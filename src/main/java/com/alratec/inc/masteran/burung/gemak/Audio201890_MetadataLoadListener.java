/*
 * Passes Shoutcast info loaded for one AudioItem to the Audio201890 activity's showTrackInfo. On
 * an error with code -1 or -3 it stores the response text in the activity's lastBadHtml; all other
 * codes are ignored.
 */
package com.alratec.inc.masteran.burung.gemak;

final class Audio201890_MetadataLoadListener implements ShoutcastInfoTask.TrackLoadListener
{
	final Audio201890						outer;
	final AudioItem							item;

	Audio201890_MetadataLoadListener(Audio201890 activity, AudioItem audioItem)
	{
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo shoutcastInfo)
	{
		outer.showTrackInfo(item, shoutcastInfo);
	}

	@Override
	public final void onLoadError(String response, int code)
	{
		switch (code)
		{
		case -1:
		case -3:
			outer.lastBadHtml = response;
		}
	}
}
