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
 * <p>An {@link IntentService} subclass that loads, expands and saves
 * playlists in the background and reports the results through broadcast
 * intents.</p>
 *
 * <p>The current playlist can be retrieved using the static
 * {@link #getPlaylist()} method.</p>
 *
 */
public class Audio201885_PlaylistManager extends IntentService
{

	
    /**
     * Status is volatile because onStartCommand and onDestroy run on the main thread, while
     * onHandleIntent runs on the IntentService worker thread. setStatus also persists it so
     * readStatus can see it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    // most recently loaded or expanded playlist
    private static Playlist playlist;


    // actions
    private static final String ACTION_LOAD =
    		"com.alratec.inc.masteran.burung.gemak.Audio201885.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = 
    		"com.alratec.inc.masteran.burung.gemak.Audio201885.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =  
    		"com.alratec.inc.masteran.burung.gemak.Audio201885.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =  
    		"com.alratec.inc.masteran.burung.gemak.Audio201885.PlaylistManager.action.CANCEL";

    
    
    /**
     * <p>Broadcast action</p>
     * 
     * Broadcast action signalling that a playlist has been successfully 
     * expanded, one extra {@link #EXTRA_PLAYLIST_ID} containing the 
     * internal id of the playlist. To retrieve the expanded 
     * playlist object, call {@link #getPlaylist()}.
     * 
     */
    public static final String ACTION_PLAYLIST_EXPANDED = 
    		"com.alratec.inc.masteran.burung.gemak.Audio201885.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    /**
     * <p>Broadcast action</p>
     * 
     * Broadcast action signalling that a playlist has been successfully saved,
     * one extra {@link #EXTRA_FILENAME} containing the filename of the playlist.
     * 
     */
    public static final String ACTION_PLAYLIST_SAVED = 
    		"com.alratec.inc.masteran.burung.gemak.Audio201885.PlaylistManager.broadcast.PLAYLIST_SAVED";

    
    /**
     * <p>Broadcast action</p>
     * 
     * Broadcast action signalling that there has been an error loading, saving
     * or expanding a playlist, with the extra {@link #EXTRA_STATUS} containing the
     * relevant {@link PlaylistStatus} field and, where known, 
     * {@link #EXTRA_FILENAME} containing the playlist filename and/or 
     * {@link #EXTRA_PLAYLIST_ID} containing the internal id of the playlist.
     * 
     */
    public static final String ACTION_ERROR =  
    		"com.alratec.inc.masteran.burung.gemak.Audio201885.PlaylistManager.broadcast.ERROR";

    
    /**
     * <p>Broadcast action</p>
     * 
     * Broadcast action signalling that a playlist failed to load, one extra 
     * {@link #EXTRA_FILENAME} containing the filename of the playlist, and one
     * extra {@link #EXTRA_STATUS} containing the relevant 
     * {@link PlaylistStatus} field.
     * 
     */
    public static final String ACTION_PLAYLIST_NOT_LOADED =  
    		"com.alratec.inc.masteran.burung.gemak.Audio201885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    /**
     * <p>Broadcast action</p>
     * 
     * Broadcast action signalling that a playlist has been successfully loaded,
     * one extra {@link #EXTRA_FILENAME} containing the filename of the loaded
     * playlist. To retrieve the loaded playlist object, 
     * call {@link #getPlaylist()}.
     * 
     */
    public static final String ACTION_PLAYLIST_LOADED = 
    		"com.alratec.inc.masteran.burung.gemak.Audio201885.PlaylistManager.broadcast.PLAYLIST_LOADED";

    
    /**
     * <p>Intent extra</p>
     * 
     * An {@code int}, the resource identifier of a string array containing the 
     * names of the files comprising the playlist.
     * 
     */
    public static final String EXTRA_FILES_RES_ID = 
    		"com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILES_RES_ID";
    
    /**
     * <p>Intent extra</p>
     * 
     * An {@code int}, the resource identifier of a string array containing
     * the titles of the tracks comprising the playlist.
     * 
     */
    public static final String EXTRA_TITLES_RES_ID = 
    		"com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.TITLES_RES_ID";
    
    /**
     * <p>Intent extra</p>
     * 
     * An {@code int}, the resource identifier of a string array containing
     * the descriptions of the tracks comprising the playlist.
     * 
     */
    public static final String EXTRA_DESCRIPTIONS_RES_ID = 
    		"com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /**
     * <p>Intent extra</p>
     * 
     * An {@code int}, the resource identifier of a string array containing the 
     * track types of the tracks comprising the playlist.
     * 
     */
    public static final String EXTRA_TRACK_TYPES_RES_ID = 
    		"com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   
    /**
     * <p>Intent extra</p>
     * 
     * A {@link String}, a filename used when loading or saving a playlist.
     * 
     * @see #EXTRA_PLAYLIST_ID
     */
    public static final String EXTRA_FILENAME = 
    		"com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME";

    /**
     * <p>Intent extra</p>
     * 
     * A {@link String}, the internal identifier for a playlist.
     * 
     * @see #EXTRA_FILENAME
     */
    public static final String EXTRA_PLAYLIST_ID = 
    		"com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * <p>Intent extra</p>
     * 
     * A {@link PlaylistStatus} field represented as a {@link String}.
     * 
     */
    public static final String EXTRA_STATUS = 
    		"com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.STATUS";

    /**
     * <p>Intent extra</p>
     * 
     * A {@code long} field giving the maximum acceptable age of a stored 
     * playlist in milliseconds.
     * 
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = 
    		"com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * <p>Intent extra</p>
     * 
     * A {@code boolean} field indicating whether a playlist should be saved 
     * after it has been expanded.
     * 
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = 
    		"com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.SAVE_AFTER_EXPANDING";  

    
    
    /**
     * Returns the playlist stored by the last successful load or expand, or by setPlaylist. It is
     * null until one of these happens.
     */
    static Playlist getPlaylist() {
    	
    	return playlist;
    	
    }
    
    
    static void setPlaylist( Playlist pl ) {
    	
    	playlist = pl;
    	
    }
    
    
    /**
     * Reads the persisted status, so callers need no service instance. If nothing has been written
     * yet, the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	
    	PlaylistStatus statusRead = PlaylistStatus.UNKNOWN;
    	SharedPreferences pref =
    			context.getSharedPreferences("com.alratec.inc.masteran.burung.gemak.Audio201885.PlaylistManager", 
    					Context.MODE_PRIVATE);
    	if (pref != null && pref.contains("STATUS")) {
        // valueOf throws IllegalArgumentException if the stored string is not the name of a
        // PlaylistStatus constant.
        statusRead = PlaylistStatus.valueOf(
        		pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	}
    	
    	return statusRead;
    	
    }
    
    
    static boolean isExpanding(ContextWrapper context) {
    	
    	return readStatus(context) == PlaylistStatus.EXPANDING;
    	
    }
    

    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	
    	PlaylistStatus statusRead = readStatus(context);
    	return (statusRead == PlaylistStatus.LOADING || 
    			statusRead == PlaylistStatus.EXPANDING);
    	
    }
    
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	
    	PlaylistStatus statusRead = readStatus(context);
    	return (statusRead == PlaylistStatus.SAVING || 
    			statusRead == PlaylistStatus.EXPANDING);
    	
    }
    
    
    /**
     * Updates the field first, because broadcastError reads it for EXTRA_STATUS. commit writes
     * synchronously, so readStatus sees the new value as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
    	
        this.status = status;
    	SharedPreferences pref =
    			getSharedPreferences("com.alratec.inc.masteran.burung.gemak.Audio201885.PlaylistManager", 
    					Context.MODE_PRIVATE);
    	if (pref != null) {
        SharedPreferences.Editor editor = pref.edit();
        if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
        }
    	}
    	
    }
    
    
    /**
     * Returns the playlist only when the status becomes FRESH. It returns null for STALE,
     * NOT_FOUND and ERROR_LOADING. If the loader ends cancelled, it also returns null and leaves
     * the status as the caller set it; if it ends failed, the status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {

      Playlist pl = null;
      loader = new Playlist.PlaylistLoader();
      if (loader != null) {
      	try {
      	// Age is measured from the moment before loading started.
      	long millisecs0 = System.currentTimeMillis();
      	loader.load(this, filename);
      	if (!loader.isCancelled() && !loader.hasFailed()) {
      		long ageMillisecs = millisecs0 - loader.timestamp;
      		// If maxAge is zero or less, the age check is off. A negative age, meaning a timestamp
      		// later than now, counts as stale. Example: maxAge 86400000 with a stored timestamp
      		// 90000000 ms earlier gives STALE.
      		if (maxAge <= 0L || (ageMillisecs >= 0L && ageMillisecs <= maxAge)) {
      			pl = loader.createPlaylist(this);
      			setStatus(PlaylistStatus.FRESH);
      		} else {
      			// stored playlist older than the maximum age
      			setStatus(PlaylistStatus.STALE);
      		}
      	} else if (loader.hasFailed()) {
      		setStatus(PlaylistStatus.ERROR_LOADING);
      	}
      	} catch (FileNotFoundException fnfe) {
      		// This catch must stay before the IOException one, because FileNotFoundException is a
      		// subclass of IOException.
      		setStatus(PlaylistStatus.NOT_FOUND);
      	} catch (IOException ioe) {
      		ioe.printStackTrace();
      	  setStatus(PlaylistStatus.ERROR_LOADING);
      	}
      	
      }
      
      return pl;

    }
    
    
    /**
     * A null playlist, or a null or empty filename, sets ERROR_SAVING and broadcasts an error
     * without touching storage.
     */
    private void savePlaylist(Playlist pl, String filename) {
    	
    	if (pl != null && filename != null && !"".equals(filename)) {
    		setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(pl);
    	  if (loader != null) {
    	  	try {
    	  	loader.save(this, filename);
 	        // The status is set to SAVED before the broadcast, so receivers calling readStatus
 	        // already see SAVED.
 	        setStatus(PlaylistStatus.SAVED);
	          Intent i = new Intent();
	          i.setAction(ACTION_PLAYLIST_SAVED);
	          i.addCategory(Intent.CATEGORY_DEFAULT);
	          i.putExtra(EXTRA_FILENAME, filename);
	          sendBroadcast(i);
    	  	} catch (IOException ioe) {
    	  		ioe.printStackTrace();
   	        setStatus(PlaylistStatus.ERROR_SAVING);
   	        broadcastError(filename, null);
    	  	}
    	  }
    	} else {
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    	}

    }
    
    
    /**
     * EXTRA_STATUS comes from the current status field, so callers call setStatus before this.
     * Null filename or id extras are left out.
     */
    private void broadcastError(String filename, String playlistId) {
    	
      Intent i = new Intent();
      i.setAction(ACTION_ERROR);
      i.addCategory(Intent.CATEGORY_DEFAULT);
      i.putExtra(EXTRA_STATUS, status.name());
      if (filename != null) {
      	i.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
      	i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      sendBroadcast(i);
      
    }
    
    
    @Override
    public void onCreate() {
    	
        super.onCreate();

    }

    
    /**
     * A running save is never interrupted here. Loads and expansions that are pending or running
     * are marked cancelled.
     */
    @Override
    public void onDestroy() {
    	
    	// cancel any background task still running when the service is
    	// destroyed, except a save in progress
    	if (status != PlaylistStatus.SAVING && loader != null && 
    			(loader.isPending() || loader.isRunning())) {
    		loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
    	}
    	if (expander != null && (expander.isPending() || expander.isRunning())) {
    		expander.cancel();
    	}
    	super.onDestroy();
    	
    }
    
    
    /**
     * Runs on the worker thread, one intent at a time in arrival order. Cancel requests are acted
     * on earlier, in onStartCommand.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	
            	setStatus(PlaylistStatus.LOADING);
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	// default maximum age is one day
            	long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
            			86400000L); 
            	// A missing or empty filename fails before any loader is created.
            	if (filename == null || "".equals(filename)) {
              	setStatus(PlaylistStatus.ERROR_LOADING);
            	  broadcastError(filename, null);
            	} else {
            	  Playlist pl = loadPlaylist(filename, maxAge);
              	// Cancellation can come from the service flag or from either task, all set on the
              	// main thread. If any of them is set, the loaded result is discarded.
              	if (!cancelled && (loader == null || !loader.isCancelled()) && 
              	    		(expander == null || !expander.isCancelled())) {
              	if (pl != null) {
   	            if (pl != null) {
	    	          Intent i = new Intent();
	    	          i.setAction(ACTION_PLAYLIST_LOADED);
	    	          i.addCategory(Intent.CATEGORY_DEFAULT);
	    	          // The static playlist is set before the broadcast, so receivers calling
	    	          // getPlaylist get this playlist.
	    	          playlist = pl;
	    	          i.putExtra(EXTRA_FILENAME, filename);
	    	          sendBroadcast(i);
    	          }
              	} else {
	    	          Intent i = new Intent();
	    	          i.setAction(ACTION_PLAYLIST_NOT_LOADED);
	    	          i.addCategory(Intent.CATEGORY_DEFAULT);
	    	          // The status here is what loadPlaylist left: STALE, NOT_FOUND or
	    	          // ERROR_LOADING.
	    	          i.putExtra(EXTRA_STATUS, status.name());
	    	          i.putExtra(EXTRA_FILENAME, filename);
	    	          sendBroadcast(i);
              	}
              	} else {
              		// cancelled
              		setStatus(PlaylistStatus.CANCELLED_LOADING);            		
              		broadcastError(filename, null);
              	}
            	  
            	}
            	
            } else if (ACTION_EXPAND.equals(action)) {
            	
            	setStatus(PlaylistStatus.EXPANDING);
            	// Works on a snapshot, so a setPlaylist call during expansion does not change the
            	// input.
            	Playlist pl0 = playlist;
            	String playlistId = null;
            	if (pl0 != null) {
            		Playlist pl = null;
 	            playlistId = pl0.id;
 	            String[] files = null;
 	            String[] titles = null;
 	            String[] descriptions = null;
 	            if (!cancelled) {
 	            // A missing extra gives id 0, which ends in ERROR_EXPANDING.
 	            int idFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
 	            int idTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
 	            int idDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
 	            int idTrackTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
 	            	
	            	Resources res = getResources();
	            	if (res != null && idFiles != 0 && idTitles != 0 && idDescriptions != 0 && idTrackTypes != 0) {
       				expander = new Playlist.PlaylistBuilder(pl0.id,
       						pl0.name);
       				if (expander != null) {
       	        	files = res.getStringArray(idFiles);
       	        	titles = res.getStringArray(idTitles);
       	        	descriptions = res.getStringArray(idDescriptions);
       	        	String[] trackTypes = res.getStringArray(idTrackTypes);
       	        	
       	        	// copy play queue values from playlist to expander
                  expander.queueIndex = pl0.queueIndex;
             		  expander.queueOrder = pl0.queueOrder;
             		  expander.queueStart = pl0.queueStart;
             		  expander.queueEnd = pl0.queueEnd;
             		  
       	        	pl = expander.addTracks(files, titles, descriptions, trackTypes).build();
             		  
       				}
             	
	          	}
 	            } else {
 	              // cancelled before expanding
 	              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
 	              broadcastError(null, pl0.id);
 	              return;
 	            }
            	
 	            // Cancellation is checked before the result, so a playlist built after a cancel
 	            // request is never published.
 	            if (expander != null && expander.isCancelled()) {
      	        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
      	        broadcastError(null, playlistId);
 	            } else if (pl != null) {
   	            setStatus(PlaylistStatus.EXPANDED);
   	            if (pl != null) {
   	              Intent i = new Intent();
   	              i.setAction(ACTION_PLAYLIST_EXPANDED);
   	              i.addCategory(Intent.CATEGORY_DEFAULT);
		    	        // The static playlist is set before the broadcast, so receivers calling
		    	        // getPlaylist get the expanded playlist.
		    	        playlist = pl;
   	              i.putExtra(EXTRA_PLAYLIST_ID, pl.id);
   	              sendBroadcast(i);
   	            }
 	            
   	            // check whether we need to save the expanded playlist
   	            if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
     	      		String filename = intent.getStringExtra(EXTRA_FILENAME);
     	      		// A null filename passes this test. savePlaylist then reports ERROR_SAVING. A
     	      		// save also replaces the EXPANDED status with SAVED or ERROR_SAVING.
     	      		if (!"".equals(filename)) {
     	      			// filename specified for saved playlist
     	      		  savePlaylist(pl, filename);
     	      		}
   	            }

   	            
 	            } else {
  	            setStatus(PlaylistStatus.ERROR_EXPANDING);
  	            broadcastError(null, playlistId);
 	            }
 	            
            	} else {
        	    // There is nothing to expand until a playlist has been loaded or set, so the error
        	    // carries no playlist id.
        	    setStatus(PlaylistStatus.ERROR_EXPANDING);
        	    broadcastError(null, null);
           }
            
            } else if (ACTION_SAVE.equals(action)) {
            	
            	setStatus(PlaylistStatus.SAVING);
    	      String filename = intent.getStringExtra(EXTRA_FILENAME);
    	      savePlaylist(playlist, filename);
            	
            } else if (ACTION_CANCEL.equals(action)) {
            	// cancellation is handled in onStartCommand
            }
        }
        
    }
    
    
    /**
     * This runs on the main thread before the intent is queued, so a cancel takes effect while
     * another intent is still being handled.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	
    	// check for cancel command
    	if (intent != null && 
    			ACTION_CANCEL.equals(intent.getAction())) {
    		
    		// flag cancelled task, cancel running tasks and stop service
    		cancelled = true;
  	    
  	    if (loader != null) {
     	    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
  	    }
  	    if (expander != null) {
      	  expander.cancel();
  	    }
   
  	    // stopSelf ends the service. IntentService then discards intents still queued behind the
  	    // current one, and onDestroy runs.
  	    stopSelf();
  	    
    	}
    	
    	// The cancel intent is still passed on and queued. Its branch in onHandleIntent does
    	// nothing.
    	return super.onStartCommand(intent, flags, startId);
    	
    }

    
    /**
     * <p>Default constructor</p>
     * 
     */
    public Audio201885_PlaylistManager() {
    	
        // IntentService uses this string as the name of its worker thread.
        super("Audio201885_PlaylistManager");

    }
    
}
