/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one intent at a time,
 * and reports each outcome as a broadcast. Each step records a PlaylistStatus both in an instance
 * field and under "STATUS" in private SharedPreferences, so the static isLoading, isExpanding and
 * isSaving queries read the persisted value rather than asking a running instance. The playlist
 * being worked on lives in one static field: LOAD and EXPAND replace it on success and SAVE writes
 * it out, so EXPAND and SAVE need an earlier LOAD, EXPAND or setLoadedPlaylist. A CANCEL intent is
 * caught in onStartCommand on the main thread, which flags the current loader and expander; the
 * worker checks those flags after loading and before and after expanding.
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

/**
 * Audio201887 playlist manager service.
 */
public class Audio201887_PlaylistManager extends IntentService {

    /**
     * A plain static field shared by every instance and caller. It is written on the worker thread
     * in onHandleIntent and read from any thread through getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Volatile because onDestroy reads it on the main thread while the worker writes it through
     * setStatus. broadcastError and the PLAYLIST_NOT_LOADED broadcast send its name so receivers
     * learn which outcome occurred.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by onStartCommand on CANCEL and never cleared, so every later LOAD or EXPAND handled by
     * this instance reports a cancelled status.
     */
    private volatile boolean cancelled;
    /**
     * Kept in a field so onStartCommand and onDestroy on the main thread can cancel a build
     * running on the worker thread; volatile so they see the newest builder.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Replaced by both loadPlaylist and savePlaylist, so after a save it refers to the saving
     * loader, which onDestroy leaves alone while the status is SAVING.
     */
    private volatile Playlist.PlaylistLoader loader;

    public Audio201887_PlaylistManager() {
        super(Audio201887_PlaylistManager.class.getSimpleName());
    }

    /**
     * @param context The context.
     * @return Returns <code>true</code> if a service is currently expanding
     *         the playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        // Reads only the persisted value, so the answer reflects the last status any instance
        // wrote, even after that instance has stopped.
        return getStoredStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context The context.
     * @return Returns <code>true</code> if a service is currently loading or
     *         expanding the playlist.
     */
    static boolean isLoading(final ContextWrapper context) {
        PlaylistStatus queryStatus = getStoredStatus(context);
        return queryStatus == PlaylistStatus.LOADING
                || queryStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * @param context The context.
     * @return Returns <code>true</code> if a service is currently saving or
     *         expanding the playlist.
     */
    static boolean isSaving(final ContextWrapper context) {
        PlaylistStatus queryStatus = getStoredStatus(context);
        return queryStatus == PlaylistStatus.SAVING
                || queryStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * @return The loaded playlist.
     */
    static Playlist getLoadedPlaylist() {
        // Returns null until a LOAD or EXPAND succeeds or setLoadedPlaylist supplies a playlist.
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * @param context The context.
     * @return Returns the stored state of the playlist manager or
     *         <code>UNKNOWN</code> if no state can be retrieved.
     */
    static PlaylistStatus getStoredStatus(ContextWrapper context) {
        // UNKNOWN stays the result when the preferences or the key are absent.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                "com.alratec.inc.masteran.burung.gemak.Audio201887.PlaylistManager",
                Context.MODE_PRIVATE);
    	if (prefs != null) {
    		if (prefs.contains("STATUS")) {
    			String statusName = prefs.getString("STATUS",
    					PlaylistStatus.UNKNOWN.name());
				// valueOf throws IllegalArgumentException for a name that is not a constant;
				// setStatus writes only name() values, so any string it stored parses.
				status = PlaylistStatus.valueOf(statusName);
    		}
    	}
    	return status;
    }

    //--------------------------------------------------------------------------
    // Started service life cycle methods.
    //--------------------------------------------------------------------------

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is the one writing the file, so it is left running. Otherwise a
        // running or pending load is marked CANCELLED by writing its state field directly. A
        // running or pending expander is cancelled in every status.
        if (status != PlaylistStatus.SAVING && loader != null) {
            if (loader.isRunning() || loader.isPending())
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED; // cancel loading
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending())
                expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent is ignored and leaves the stored status unchanged.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.alratec.inc.masteran.burung.gemak.Audio201887.PlaylistManager.action.LOAD".equals(action)) {
                // Persisted first so isLoading returns true for the whole of loadPlaylist.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(
                        "com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME");
                // Defaults to one day.
                long maxAge = intent.getLongExtra(
                        "com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                // An empty or missing name fails at once with ERROR_LOADING; a null name is simply
                // left out of the error broadcast.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation is checked only after loadPlaylist returns, so a playlist it
                    // produced is discarded and CANCELLED_LOADING overwrites the status it set.
                    // The expander check also covers a cancel aimed at an earlier EXPAND handled
                    // by this same instance.
                    if (cancelled || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        // The status sent here comes from loadPlaylist: NOT_FOUND, STALE or
                        // ERROR_LOADING.
                        if (playlist == null) {
                            Intent result = new Intent();
                            result.setAction(
                                    "com.alratec.inc.masteran.burung.gemak.Audio201887.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            result.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.STATUS",
                                    status.name());
                            result.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME",
                                    filename);
                            sendBroadcast(result);
                        } else {
                            if (playlist != null) {
                                Intent result = new Intent();
                                result.setAction(
                                        "com.alratec.inc.masteran.burung.gemak.Audio201887.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                result.addCategory(Intent.CATEGORY_DEFAULT);
                                // The static playlist is replaced before the broadcast goes out,
                                // so receivers that call getLoadedPlaylist get the new one. The
                                // status stays FRESH, as set in loadPlaylist.
                                loadedPlaylist = playlist;
                                result.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME",
                                        filename);
                                sendBroadcast(result);
                            }
                        }
                    }
                }
            } else if ("com.alratec.inc.masteran.burung.gemak.Audio201887.PlaylistManager.action.EXPAND".equals(action)) {
                // Persisted, so isLoading and isSaving both report true during expansion.
                setStatus(PlaylistStatus.EXPANDING);
                // Only the original's id, name and playback fields are carried over; the builder
                // is not given the original's tracks, so the tracks come only from the four
                // resource arrays.
                final Playlist original = getLoadedPlaylist();
                if (original != null) {
                    // Captured up front for the error broadcasts below.
                    final String originalPlaylistId = original.id;
                    // A missing resource id extra gives 0, which ends in ERROR_EXPANDING.
                    final int filesResId = intent.getIntExtra(
                            "com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra(
                            "com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descResId = intent.getIntExtra(
                            "com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int typesResId = intent.getIntExtra(
                            "com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra(
                            "com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME");
                    // Only the empty string is excluded, so a missing filename passes this test
                    // and is then rejected inside savePlaylist with ERROR_SAVING.
                    final boolean save = !"".equals(filename)
                            && intent.getBooleanExtra(
                                "com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    Playlist playlist = null;
                    // A cancel that arrived before this point returns without reading resources or
                    // touching the static playlist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, original.id);
                        return;
                    } else if (original != null) {
                        Resources resources = getResources();
                        // An id that is non-zero but names no string array makes getStringArray
                        // throw Resources.NotFoundException, which is not caught here.
                        if (resources != null && filesResId != 0 && titlesResId != 0 && descResId != 0 && typesResId != 0) {
                            expander = new Playlist.PlaylistBuilder(
                                    original.id, original.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] desc = resources.getStringArray(descResId);
                                String[] types = resources.getStringArray(typesResId);

                                // Shuffle, repeat, track index and position are copied so playback
                                // state carries over to the expanded playlist.
                                expander.shuffleMode = original.shuffleMode;
                                expander.trackIndex = original.trackIndex;
                                expander.repeatMode = original.repeatMode;
                                expander.trackPosition = original.trackPosition;
                                playlist = expander.addTracks(files, titles, desc, types).build();
                            }
                        }
                    }
                    // A cancel during the build takes precedence over a non-null result, and the
                    // built playlist is discarded.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else if (playlist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    } else {
                        // With save set, savePlaylist then moves the status to SAVING and then
                        // SAVED or ERROR_SAVING, so the final stored status comes from the save.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent result = new Intent();
                            result.setAction(
                                    "com.alratec.inc.masteran.burung.gemak.Audio201887.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            result.addCategory(Intent.CATEGORY_DEFAULT);
                            // Set before saving, so the save below and any later SAVE intent write
                            // the expanded playlist.
                            loadedPlaylist = playlist;
                            result.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id);
                            sendBroadcast(result);
                        }
                        if (save) {
                            savePlaylist(playlist, filename);
                        }
                    }
                } else {
                    // With no loaded playlist, the error broadcast carries neither a filename nor
                    // a playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.alratec.inc.masteran.burung.gemak.Audio201887.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(
                        "com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME");
                // Writes whatever static playlist is current; null gives ERROR_SAVING.
                savePlaylist(loadedPlaylist, filename);
            } else if ("com.alratec.inc.masteran.burung.gemak.Audio201887.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand: ignore the intent.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int id) {
        // This runs on the main thread before the intent is queued, so CANCEL reaches a load or
        // expansion that is still running on the worker. stopSelf asks the whole service to stop,
        // which leads to onDestroy. The CANCEL intent is still passed to super and ignored in
        // onHandleIntent.
        if (intent != null
                && "com.alratec.inc.masteran.burung.gemak.Audio201887.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
            cancelled = true;
            if (loader != null)
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            if (expander != null)
                expander.cancel();
            stopSelf();
        }
        return super.onStartCommand(intent, flags, id);
    }

    //--------------------------------------------------------------------------

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        // Stored in the field before load starts so that a CANCEL arriving during the read can
        // reach this loader.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the read, so the time spent loading does not count toward the
                // file's age.
                long now = System.currentTimeMillis();

                // The playlist is only used if the file is not stale.
                loader.load(this, filename);
                // A cancelled read returns null and leaves the status unchanged; a failed one sets
                // ERROR_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;
                    // Example: with maxAge 86400000 and a timestamp two hours old, age is 7200000,
                    // which gives FRESH. A timestamp in the future gives a negative age, which
                    // gives STALE. A maxAge of 0 accepts any age.
                    if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                        playlist = loader.createPlaylist(
                                Audio201887_PlaylistManager.this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // The filename goes into the error broadcast only when it is non-null.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            // Repeated here because the EXPAND path arrives with EXPANDED already stored.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent result = new Intent();
                result.setAction("com.alratec.inc.masteran.burung.gemak.Audio201887.PlaylistManager.broadcast.PLAYLIST_SAVED");
                result.addCategory(Intent.CATEGORY_DEFAULT);
                result.putExtra(
                        "com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(result);
                // Returning skips the error path below, which only an IOException reaches; any
                // other exception propagates out of the method.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private void setStatus(PlaylistStatus status) {
        // commit writes synchronously, so once this returns, getStoredStatus on any thread sees
        // the new value.
        this.status = status;
        final SharedPreferences prefs = getSharedPreferences(
                "com.alratec.inc.masteran.burung.gemak.Audio201887.PlaylistManager",
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(
                		"STATUS", status.name());
                editor.commit();
            }
        }
    }

    /**
     * The STATUS extra takes the current status field, so every caller runs setStatus first, as
     * each call site does.
     */
    private void broadcastError(String filename, String sourcePlaylistId) {
        Intent result = new Intent();
        result.setAction("com.alratec.inc.masteran.burung.gemak.Audio201887.PlaylistManager.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            result.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME", filename);
        if (sourcePlaylistId != null)
            result.putExtra(
                    "com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.PLAYLIST_ID", sourcePlaylistId);
        sendBroadcast(result);
    }
}
