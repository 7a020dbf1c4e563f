/*
 * Runs playlist jobs one at a time on the IntentService worker thread. LOAD reads a playlist file
 * and accepts it only if it is recent enough. EXPAND rebuilds the current playlist with tracks
 * taken from four string-array resources and can then save it, and SAVE writes the current
 * playlist to a file. An accepted playlist goes into a static field that the rest of the app
 * reads, and each outcome is announced by a broadcast carrying the filename, playlist id or
 * status. Each status change is also written to private shared preferences, so the static status
 * checks work without a live service instance, while a CANCEL is caught in onStartCommand before
 * it is queued.
 */
package com.alratec.inc.masteran.burung.gemak;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// PlaylistManager
public class Audio201886_PlaylistManager extends IntentService {

	// Class beinhaltet die aktuelle, gerade
	// geladene Wiedergabeliste...

	private static Playlist currentPlaylist = null;

	// Getter und Setter für gegenwärtige
	// Wiedergabeliste...

	static Playlist getCurrentPlaylist() {
		// Holds whatever the last accepted LOAD or EXPAND stored, or what was passed to the
		// setter; it is null until then, and failed jobs leave it unchanged.
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist value) {
		currentPlaylist = value;
	}

	// Hilfsmethoden für externen Aufruf... Prüfen des
	// aktuellen Status des PlaylistManager...

	static boolean isLoading(ContextWrapper contextWrapper) {
		// EXPANDING counts as loading here, so callers also see a busy state while the playlist is
		// being rebuilt.
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING ||
			status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * EXPANDING also returns true here, as it does in isLoading.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING ||
			status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Reads the status that setStatus stored in the same preferences file, so any component with a
	 * context can call it; it returns UNKNOWN if no status was ever stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(
			"com.alratec.inc.masteran.burung.gemak.Audio201886.PlaylistManager",
			Context.MODE_PRIVATE);
		if (sharedPreferences != null &&
			sharedPreferences.contains("STATUS")) {
			// valueOf throws IllegalArgumentException if the stored text is not a PlaylistStatus
			// constant name; setStatus only ever stores name() values.
			result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS",
				PlaylistStatus.UNKNOWN.name()));
		}
		return result;
	}

	// Speichert aktuellen Status des PlaylistManager für
	// externen Zugriff in Shared Preferences...

	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Sets the in-memory status first, because broadcastError and the not-loaded broadcast read it
	 * right away. It then stores the name with commit(), which writes before returning, so a later
	 * readStatus sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		SharedPreferences sharedPreferences = getSharedPreferences(
			"com.alratec.inc.masteran.burung.gemak.Audio201886.PlaylistManager",
			Context.MODE_PRIVATE);
		if (sharedPreferences != null) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	// PlaylistLoader für das Laden der Wiedergabeliste...

	private volatile Playlist.PlaylistLoader loader;

	// PlaylistBuilder für das Erweitern der Wiedergabeliste...

	private volatile Playlist.PlaylistBuilder expander;

	// Ladeprozess abgebrochen?

	private volatile boolean cancelled;

	/**
	 * The name passed to super names the worker thread. The volatile loader, expander and
	 * cancelled fields are shared between that thread and the main thread, where onStartCommand
	 * and onDestroy run.
	 */
	public Audio201886_PlaylistManager() {
		super("Audio201886_PlaylistManager");
	}

	/**
	 * Returns a playlist only when the file loads completely and its stored timestamp is within
	 * maxAge of the time taken just before the load; otherwise it returns null and leaves the
	 * reason in status. A maxAge of zero or less turns off the age check. Example: with maxAge
	 * 86400000 and a timestamp 90000000 ms before now, age is 90000000, so the result is STALE and
	 * null. A timestamp later than now gives a negative age and also counts as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist result = null;
		// The loader is kept in the field so that a CANCEL or onDestroy on the main thread can
		// mark it cancelled during the load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// The time is taken before the load, so the time spent reading the file does not
				// add to the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// If the loader is cancelled, the status stays LOADING and null is returned; if it
				// has failed without throwing, the status becomes ERROR_LOADING.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if (maxAge <= 0 || age >= 0 && age <= maxAge) {
						// Wiedergabeliste neu geladen...
						result = loader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						// Wiedergabeliste veraltet...
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf) {
				// Datei nicht gefunden...
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException io) {
				// Sonstiger Fehler...
				io.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an error
	 * broadcast. On success it broadcasts PLAYLIST_SAVED and returns early, skipping the failure
	 * path at the end. An IOException falls through to that path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Saving reuses the loader field. onDestroy checks for SAVING status and leaves this
			// writer running instead of cancelling it.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(Audio201886_PlaylistManager.this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent result = new Intent();
				result.setAction("com.alratec.inc.masteran.burung.gemak.Audio201886.PlaylistManager.broadcast.PLAYLIST_SAVED");
				result.addCategory(Intent.CATEGORY_DEFAULT);
				result.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(result);
				return;
			} catch (IOException io) {
				io.printStackTrace();
			}
		}
		// Speichern der Wiedergabeliste fehlgeschlagen...
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * The STATUS extra is the current in-memory status, so callers must call setStatus with the
	 * specific error state first. Filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent result = new Intent();
		result.setAction("com.alratec.inc.masteran.burung.gemak.Audio201886.PlaylistManager.broadcast.ERROR");
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.STATUS", this.status.name());
		if (filename != null) {
			result.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			result.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(result);
	}

	@Override
        public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Any pending or running loader is cancelled unless the status is SAVING. A pending or
		// running builder is cancelled in every case.
		if (this.status != PlaylistStatus.SAVING &&
			this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
			// Laden der Wiedergabeliste abbrechen...
			loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
		}
		if (expander != null &&	(expander.isPending() || expander.isRunning())) {
			// Erweitern der Wiedergabeliste abbrechen...
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a CANCEL takes effect while
		// onHandleIntent is still busy. The cancelled flag stays true for the life of this
		// instance, so later LOAD and EXPAND requests end as cancelled. The CANCEL intent is still
		// handed to super and queued.
		if (intent != null &&
			"com.alratec.inc.masteran.burung.gemak.Audio201886.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				// Laden der Wiedergabeliste abbrechen...
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
			if (expander != null) {
				// Erweitern der Wiedergabeliste abbrechen...
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.alratec.inc.masteran.burung.gemak.Audio201886.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				// A null or empty filename ends in ERROR_LOADING and never reaches loadPlaylist.
				final String filename = intent.getStringExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME");
				// The default max age is 24 hours in milliseconds: 24 * 3600 * 1000 = 86400000.
				final long maxAge = intent.getLongExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000);
				Playlist playlist = null;
				// Wiedergabeliste laden...
				if (filename != null && !"".equals(filename)) {
					playlist = loadPlaylist(filename, maxAge);
					// A playlist that loaded is still dropped if a cancel arrived meanwhile,
					// whether it was flagged on the service, the loader or a builder.
					if (!this.cancelled &&
						(loader == null || !loader.isCancelled()) &&
						(expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								// Wiedergabeliste erfolgreich geladen...
								Intent result = new Intent();
								result.setAction("com.alratec.inc.masteran.burung.gemak.Audio201886.PlaylistManager.broadcast.PLAYLIST_LOADED");
								result.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is replaced only after a load that succeeded
								// and was not cancelled.
								currentPlaylist = playlist;
								result.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(result);
							}
						} else {
							// Wiedergabeliste nicht geladen...
							Intent result = new Intent();
							// STATUS here is whatever loadPlaylist left, e.g. STALE, NOT_FOUND or
							// ERROR_LOADING.
							result.setAction("com.alratec.inc.masteran.burung.gemak.Audio201886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							result.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.STATUS", status.name());
							result.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(result);
						}
					} else {
						// Ladeprozess abgebrochen...
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					// Ladevorgang fehlgeschlagen...
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if ("com.alratec.inc.masteran.burung.gemak.Audio201886.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding works on the static current playlist, so a LOAD must have succeeded
				// earlier. Without one, the job ends in ERROR_EXPANDING with neither a filename
				// nor an id in the broadcast.
				final Playlist parentPlaylist = currentPlaylist;
				if (parentPlaylist != null) {
					Playlist playlist = null;
					// The parent's id is taken before any change, so every error broadcast below
					// names the playlist that was to be expanded.
					String id = parentPlaylist.id;
					// All four array resource ids must be supplied; the default 0 is not a valid
					// resource id and ends in ERROR_EXPANDING.
					final int filesResourceId = intent.getIntExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResourceId = intent.getIntExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResourceId = intent.getIntExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResourceId = intent.getIntExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME");
					// A missing filename is null, which passes the empty-string test. So
					// saveAfterExpand can be true with no name, and savePlaylist then reports
					// ERROR_SAVING.
					final boolean saveAfterExpand =	!"".equals(filename) &&
									intent.getBooleanExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					if (cancelled) {
						// Abgebrochen...
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
						return;
					} else {
						// Erweitern der Wiedergabeliste...
						if (parentPlaylist != null) {
							Resources res = getResources();
							if (res != null && filesResourceId != 0 && titlesResourceId != 0 && descriptionsResourceId != 0 && trackTypesResourceId != 0) {
								// The builder is stored in the field so that a CANCEL can reach it
								// while it builds. It starts from the parent's id and name, and
								// the four lines below copy the parent's remaining metadata.
								expander = new Playlist.PlaylistBuilder(parentPlaylist.id, parentPlaylist.name);
								if (expander != null) {
									// getStringArray throws Resources.NotFoundException for an id
									// that does not name a string-array resource.
									String[] files = res.getStringArray(filesResourceId);
									String[] titles = res.getStringArray(titlesResourceId);
									String[] descriptions = res.getStringArray(descriptionsResourceId);
									String[] trackTypes = res.getStringArray(trackTypesResourceId);
									expander.description = parentPlaylist.description;
									expander.category = parentPlaylist.category;
									expander.creator = parentPlaylist.creator;
									expander.artwork = parentPlaylist.artwork;
									playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}
					if (expander != null && expander.isCancelled()) {
						// Erweitern der Wiedergabeliste abgebrochen...
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, id);
					} else if (playlist != null) {
						// Wiedergabeliste erfolgreich erweitert...
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent result = new Intent();
							result.setAction("com.alratec.inc.masteran.burung.gemak.Audio201886.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// The static playlist is swapped before the broadcast, so receivers
							// that read it already get the expanded version.
							currentPlaylist = playlist;
							result.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(result);
						}
						// The save runs after the EXPANDED broadcast and moves the status on to
						// SAVING, then to SAVED or ERROR_SAVING.
						if (saveAfterExpand) {
							// Wiedergabeliste speichern...
							savePlaylist(playlist, filename);
						}
					} else {
						// Fehler...
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, id);
					}
				} else {
					// Keine Wiedergabeliste zum Erweitern vorhanden...
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.alratec.inc.masteran.burung.gemak.Audio201886.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME");
				// SAVE writes the static current playlist; if none has been set, savePlaylist
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if ("com.alratec.inc.masteran.burung.gemak.Audio201886.PlaylistManager.action.CANCEL".equals(action)) {
				// Abbruch wird bereits in onStartCommand behandelt...
			}
		}
	}

}
