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
		audio.removeDialog(3);
		Audio201887.access$5000(audio);
		Audio201887.access$5200(audio);
		// There is no metadata here, so every field except title and url is cleared.
		audio.trackTitle = item.title;
		audio.trackArtist = "";
		audio.trackAlbum = "";
		audio.trackGenre = "";
		audio.trackComment = "";
		audio.trackUrl = item.url;
		Audio201887.access$4800(audio);
		// This must be set before showDialog, as in TrackInfoReadyListener.
		audio.trackInfoAvailable = true;
		// Infodialog anzeigen...
		audio.showDialog(2);
	}
}
