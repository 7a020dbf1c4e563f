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
	public final void onTrackInfoLoaded(TrackInfo info) {
		// Ladedialog schließen...
		audio.removeDialog(3);
		Audio201887.access$5000(audio);
		audio.trackTitle = item.title;
		// Without info the fields are cleared, so the dialog never shows values left from an
		// earlier track.
		if (info != null) {
			audio.trackArtist = info.artist;
			audio.trackAlbum = info.album;
			audio.trackGenre = info.genre;
		} else {
			audio.trackArtist = "";
			audio.trackAlbum = "";
			audio.trackGenre = "";
		}
		audio.trackComment = "";
		audio.trackUrl = item.url;
		Audio201887.access$4800(audio);
		// This is set before showDialog, so the dialog sees the info as ready.
		audio.trackInfoAvailable = true;
		Audio201887.access$5200(audio);
		// Infodialog anzeigen...
		audio.showDialog(2);
	}
}
