/*
 * Passes the result of a Shoutcast info lookup for one item back to the player activity. Loaded
 * info goes to showTrackInfo. Error codes -3 and -1 store the result text in metadataError, and
 * any other code is ignored.
 */
package com.alratec.inc.masteran.burung.gemak;

// MetadataLoadListener
final class MetadataLoadListener implements ShoutcastInfoTask.TrackLoadListener {
	final Audio201887 audio;
	final AudioItem item;
	MetadataLoadListener(Audio201887 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onInfoLoaded(ShoutcastInfo info) {
		audio.showTrackInfo(item, info);
	}
	@Override
	public final void onLoadError(String result, int error) {
		switch (error) {
		case -3: {
			audio.metadataError = result;
			break;
		}
		case -1: {
			audio.metadataError = result;
			break;
		}
		}
	}
}
