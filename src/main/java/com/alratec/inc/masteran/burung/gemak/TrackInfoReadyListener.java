/*
 * Receives the result of a track info lookup, closes the progress dialog and opens the track info
 * dialog for the item. A non-null result fills artist, album and genre on the activity; a null
 * result blanks them. In both cases the pending task and item are cleared before the dialog opens.
 */
package com.alratec.inc.masteran.burung.gemak;

// TrackInfoReadyListener
final class TrackInfoReadyListener implements TrackInfoListener {
	final Audio201887 audio;
	final AudioItem item;
	TrackInfoReadyListener(Audio201887 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Ladedialog schließen...
		audio.removeDialog(Audio201887.PROGRESS_DIALOG);
		audio.trackInfoTask = null;
		audio.trackTitle = item.title;
		if (info != null) {
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackGenre = info.genre;
			// These writes change the item object passed in, so the artist, album and year outlast
			// this dialog.
			item.artist = info.artist;
			item.album = info.album;
			item.year = info.year;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackComment = "";
		audio.trackUrl = item.url;
		audio.trackInfoScrollY = 0;
		audio.trackInfoAvailable = true;
		audio.trackInfoItem = null;
		// Infodialog anzeigen...
		audio.showDialog(Audio201887.TRACK_INFO_DIALOG);
	}
}
