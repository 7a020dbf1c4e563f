/*
 * Opens the track info dialog for an item when there is only its own data to show. It closes the
 * progress dialog and clears the pending lookup, fills title and URL from the item and blanks
 * every other field. It then opens the dialog scrolled to the top.
 */
package com.alratec.inc.masteran.burung.gemak;

// ShowTrackInfoRunnable
final class ShowTrackInfoRunnable implements Runnable {
	final Audio201887 audio;
	final AudioItem item;
	ShowTrackInfoRunnable(Audio201887 audio, AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	@Override
	public final void run() {
		// Ladedialog schließen...
		audio.removeDialog(Audio201887.PROGRESS_DIALOG);
		audio.trackInfoTask = null;
		audio.trackInfoItem = null;
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackUrl = item.url;
		audio.trackInfoScrollY = 0;
		audio.trackInfoAvailable = true;
		// Infodialog anzeigen...
		audio.showDialog(Audio201887.TRACK_INFO_DIALOG);
	}
}
