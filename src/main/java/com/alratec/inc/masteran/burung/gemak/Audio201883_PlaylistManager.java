/*
 * Provides a background service that loads, expands and saves a playlist, handling one intent at a
 * time on the IntentService worker thread. LOAD reads a saved file and accepts it only if recent
 * enough. EXPAND rebuilds the current playlist's tracks from four string-array resources and can
 * save afterwards. SAVE writes the current playlist. Results go into the static currentPlaylist
 * and are announced by broadcasts, while each status change is persisted so other components can
 * query it through readStatus and the is helpers. CANCEL is acted on in onStartCommand on the main
 * thread, outside the intent queue.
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

public class Audio201883_PlaylistManager extends IntentService {
   /**
    * Process-wide result, set after a successful load or expand and read by EXPAND and SAVE as
    * their input.
    */
   private static Playlist currentPlaylist = null;
   /**
    * Set by CANCEL on the main thread while onHandleIntent runs on the worker thread; volatile
    * makes the write visible across those threads.
    */
   private volatile boolean cancelRequested;
   /**
    * The active builder and loader are kept in fields so onStartCommand and onDestroy can cancel
    * whichever is running.
    */
   private volatile Playlist.PlaylistBuilder playlistExpander;
   private volatile Playlist.PlaylistLoader playlistLoader;
   /**
    * In-memory copy of the last status; setStatus also persists it to shared preferences.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   public Audio201883_PlaylistManager() {
      super("Audio201883_PlaylistManager");
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * Every error broadcast carries the current status name so receivers can tell which step
    * failed; the file name and playlist id are added only when known.
    */
   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.alratec.inc.masteran.burung.gemak.Audio201883.PlaylistManager.broadcast.ERROR");
      intent.addCategory("android.intent.category.DEFAULT");
      intent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.sendBroadcast(intent);
   }

   /**
    * Returns null unless the load succeeds and is fresh. The status records NOT_FOUND,
    * ERROR_LOADING, STALE or FRESH; a cancelled load leaves it unchanged.
    */
   private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
      Playlist playlist = null;
      this.playlistLoader = new Playlist.PlaylistLoader();
      if(this.playlistLoader != null) {
         try {
            // The clock is read before loading, so age is measured against the moment the load
            // began.
            long now = System.currentTimeMillis();
            this.playlistLoader.load(this, fileName);
            if(!this.playlistLoader.isCancelled() && !this.playlistLoader.hasFailed()) {
               // A timestamp in the future gives a negative age and also counts as stale, and a
               // max age of zero or less accepts any age. Example: a max age of 86400000 ms with
               // an age of 90000000 ms gives STALE.
               long age = now - this.playlistLoader.timestamp;
               // A saved playlist older than the allowed age is not used.
               if(maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                  this.setStatus(PlaylistStatus.STALE);
               } else {
                  // The playlist is only built from the loader after the age check passes, so a
                  // stale file never becomes current.
                  playlist = this.playlistLoader.createPlaylist(this);
                  this.setStatus(PlaylistStatus.FRESH);
               }
            } else if(this.playlistLoader.hasFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
         } catch(FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first for
            // NOT_FOUND to be told apart from ERROR_LOADING.
            this.setStatus(PlaylistStatus.NOT_FOUND);
         } catch(IOException e) {
            e.printStackTrace();
            this.setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }

      return playlist;
   }

   /**
    * These helpers read the persisted status, so they work from any component without a service
    * instance; after a process death mid-task the stored in-progress value remains.
    */
   static boolean isExpanding(ContextWrapper context) {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context) {
      PlaylistStatus current = readStatus(context);
      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper context) {
      PlaylistStatus current = readStatus(context);
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   static PlaylistStatus readStatus(ContextWrapper context) {
      PlaylistStatus result = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = context.getSharedPreferences("com.alratec.inc.masteran.burung.gemak.Audio201883.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null && prefs.contains("STATUS")) {
         // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
         // constant.
         result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return result;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   /**
    * Saving needs a non-null playlist and a non-empty file name; otherwise, or when the save
    * throws, the status becomes ERROR_SAVING and an error broadcast names the file.
    */
   private void savePlaylist(Playlist playlist, String fileName) {
      if(playlist != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.playlistLoader = new Playlist.PlaylistLoader(playlist);
         if(this.playlistLoader == null) {
            return;
         }

         try {
            this.playlistLoader.save(this, fileName);
            // Success broadcasts PLAYLIST_SAVED and returns early, skipping the error path below.
            this.setStatus(PlaylistStatus.SAVED);
            Intent savedIntent = new Intent();
            savedIntent.setAction("com.alratec.inc.masteran.burung.gemak.Audio201883.PlaylistManager.broadcast.PLAYLIST_SAVED");
            savedIntent.addCategory("android.intent.category.DEFAULT");
            savedIntent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME", fileName);
            this.sendBroadcast(savedIntent);
            return;
         } catch(IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      this.broadcastError(fileName, null);
   }

   /**
    * commit writes synchronously, so once this returns, readStatus calls in the same process see
    * the new value.
    */
   private void setStatus(PlaylistStatus newStatus) {
      this.status = newStatus;
      SharedPreferences prefs = this.getSharedPreferences("com.alratec.inc.masteran.burung.gemak.Audio201883.PlaylistManager", Context.MODE_PRIVATE);
      if(prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if(editor != null) {
            editor.putString("STATUS", newStatus.name());
            editor.commit();
         }
      }

   }

   @Override
   public void onCreate() {
      super.onCreate();
   }

   @Override
   public void onDestroy() {
      // On teardown an unfinished load or expand is cancelled, but a loader busy saving is left to
      // finish; the loader is cancelled by setting its state field directly.
      if(this.status != PlaylistStatus.SAVING && this.playlistLoader != null && (this.playlistLoader.isPending() || this.playlistLoader.isRunning())) {
         this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
      }

      if(this.playlistExpander != null && (this.playlistExpander.isPending() || this.playlistExpander.isRunning())) {
         this.playlistExpander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // Each action sets its in-progress status before doing any work, so the is helpers report it
      // while the task runs.
      if(intent != null) {
         String action = intent.getAction();
         if("com.alratec.inc.masteran.burung.gemak.Audio201883.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME");
            // The default maximum age is 86400000 ms, which is 24 hours.
            long maxAge = intent.getLongExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            if(fileName != null && !"".equals(fileName)) {
               Playlist playlist = this.loadPlaylist(fileName, maxAge);
               // Any cancel, whether from the flag, the loader or the builder, turns a finished
               // load into CANCELLED_LOADING even when a playlist was read.
               if(!this.cancelRequested && (this.playlistLoader == null || !this.playlistLoader.isCancelled()) && (this.playlistExpander == null || !this.playlistExpander.isCancelled())) {
                  if(playlist != null) {
                     if(playlist != null) {
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction("com.alratec.inc.masteran.burung.gemak.Audio201883.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        loadedIntent.addCategory("android.intent.category.DEFAULT");
                        // The static playlist is set before the broadcast, so receivers can fetch
                        // it at once through getCurrentPlaylist.
                        setCurrentPlaylist(playlist);
                        loadedIntent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME", fileName);
                        this.sendBroadcast(loadedIntent);
                     }
                  } else {
                     // A null result without a cancel carries the status set by loadPlaylist, such
                     // as NOT_FOUND, STALE or ERROR_LOADING, so receivers can tell why.
                     Intent notLoadedIntent = new Intent();
                     notLoadedIntent.setAction("com.alratec.inc.masteran.burung.gemak.Audio201883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                     notLoadedIntent.addCategory("android.intent.category.DEFAULT");
                     notLoadedIntent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.STATUS", this.status.name());
                     notLoadedIntent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME", fileName);
                     this.sendBroadcast(notLoadedIntent);
                  }
               } else {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
               }
            } else {
               // A missing or empty file name fails at once, without touching any file.
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
            }
         } else {
            // Every action other than LOAD reaches this branch; CANCEL and unknown actions end up
            // doing nothing here.
            boolean isExpand = "com.alratec.inc.masteran.burung.gemak.Audio201883.PlaylistManager.action.EXPAND".equals(action);
            boolean saveAfterExpanding = false;
            if(isExpand) {
               this.setStatus(PlaylistStatus.EXPANDING);
               Playlist source = currentPlaylist;
               // EXPAND works on the playlist left by an earlier LOAD or EXPAND; with none, it
               // fails with ERROR_EXPANDING and no playlist id.
               if(source != null) {
                  String playlistId = source.id;
                  // Resource ids of four string arrays (files, titles, descriptions, track types);
                  // each is 0 when its extra is absent, which ends in ERROR_EXPANDING.
                  int filesResId = intent.getIntExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILES_RES_ID", 0);
                  int titlesResId = intent.getIntExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.TITLES_RES_ID", 0);
                  int descriptionsResId = intent.getIntExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                  int trackTypesResId = intent.getIntExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                  String saveFileName = intent.getStringExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME");
                  // Saving afterwards also needs the boolean extra; a null file name passes this
                  // check, and savePlaylist then reports ERROR_SAVING.
                  if(!"".equals(saveFileName) && intent.getBooleanExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                     saveAfterExpanding = true;
                  }

                  Playlist expanded;
                  // A cancel that arrived before building started ends the task here with
                  // CANCELLED_EXPANDING.
                  if(this.cancelRequested) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, source.id);
                     return;
                  } else if(source != null) {
                     Resources resources = this.getResources();
                     if(resources != null && filesResId != 0 && titlesResId != 0 && descriptionsResId != 0 && trackTypesResId != 0) {
                        this.playlistExpander = new Playlist.PlaylistBuilder(source.id, source.name);
                        if(this.playlistExpander != null) {
                           String[] files = resources.getStringArray(filesResId);
                           String[] titles = resources.getStringArray(titlesResId);
                           String[] descriptions = resources.getStringArray(descriptionsResId);
                           String[] trackTypes = resources.getStringArray(trackTypesResId);
                           Playlist.PlaylistBuilder builder = this.playlistExpander;
                           // Descriptive fields are copied from the source along with its id and
                           // name, so only the track list is rebuilt from resources.
                           builder.description = source.description;
                           builder.author = source.author;
                           builder.imageUrl = source.imageUrl;
                           builder.copyright = source.copyright;
                           expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                        } else {
                           expanded = null;
                        }
                     } else {
                        expanded = null;
                     }
                  } else {
                     expanded = null;
                  }

                  // A cancel during building takes precedence, so a playlist that was built anyway
                  // is discarded and never becomes current.
                  if(this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                     this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                     this.broadcastError(null, playlistId);
                  } else if(expanded != null) {
                     this.setStatus(PlaylistStatus.EXPANDED);
                     if(expanded != null) {
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction("com.alratec.inc.masteran.burung.gemak.Audio201883.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandedIntent.addCategory("android.intent.category.DEFAULT");
                        setCurrentPlaylist(expanded);
                        expandedIntent.putExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                        this.sendBroadcast(expandedIntent);
                     }

                     // The save runs after the EXPANDED broadcast and moves the status on to
                     // SAVING, then to SAVED or ERROR_SAVING.
                     if(saveAfterExpanding) {
                        this.savePlaylist(expanded, saveFileName);
                     }
                  } else {
                     this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                     this.broadcastError(null, playlistId);
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, null);
               }
            } else if("com.alratec.inc.masteran.burung.gemak.Audio201883.PlaylistManager.action.SAVE".equals(action)) {
               // SAVE writes whatever playlist is current; with none, savePlaylist reports
               // ERROR_SAVING.
               this.setStatus(PlaylistStatus.SAVING);
               Playlist toSave = currentPlaylist;
               String saveName = intent.getStringExtra("com.alratec.inc.masteran.burung.gemak.PlaylistManager.extra.FILENAME");
               this.savePlaylist(toSave, saveName);
            } else if("com.alratec.inc.masteran.burung.gemak.Audio201883.PlaylistManager.action.CANCEL".equals(action)) {
               // CANCEL is handled in onStartCommand.
            }
         }
      }

   }

   /**
    * onStartCommand runs on the main thread as each intent arrives, before it is queued, so CANCEL
    * reaches the work in progress at once instead of waiting behind it.
    */
   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if(intent != null && "com.alratec.inc.masteran.burung.gemak.Audio201883.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelRequested = true;
         if(this.playlistLoader != null) {
            this.playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
         }

         if(this.playlistExpander != null) {
            this.playlistExpander.cancel();
         }

         // stopSelf asks the service to stop, after which onDestroy also cancels any unfinished
         // load or expand.
         this.stopSelf();
      }

      // The CANCEL intent is still passed to super, which queues it; onHandleIntent then does
      // nothing for it.
      return super.onStartCommand(intent, flags, startId);
   }
}
