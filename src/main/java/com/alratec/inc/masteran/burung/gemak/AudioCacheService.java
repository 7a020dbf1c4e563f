/*
 * Keeps an in-memory map of audio cache items and coordinates three helper services, which save
 * the map, load a map and download files, through intents and broadcasts. Clients either bind to
 * this service and call its public methods, or start it with an action that onStartCommand
 * dispatches. onCreate registers three receivers that take each helper's result broadcasts, update
 * item state and send matching AudioCache broadcasts. savingFile and loadingFile name the one save
 * and load whose results are accepted, pendingFile holds a cache switch that waits for a save to
 * end, and loadedFile names the map now in use. onDestroy unregisters the receivers, starts a
 * final save of loadedFile and drops the map, after which the store methods return defaults.
 */
package com.alratec.inc.masteran.burung.gemak;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements AudioCacheStore by forwarding each call to the current map in cache, which a
 * successful load can replace with a different object.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * Outside listener set through setListener; the map's own listener calls it after each status
     * broadcast, and it may be null.
     */
    private StatusListener listener;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private boolean saving;
    /**
     * Name of the save in progress, or empty when idle; saver broadcasts for any other name are
     * ignored, and saveToFile does not restart a save under this same name.
     */
    private String savingFile;
    private boolean loading;
    /**
     * Name of the load in progress, or empty when idle; it filters loader broadcasts the same way
     * savingFile filters saver broadcasts.
     */
    private String loadingFile;
    /**
     * Name of the cache file whose map was last loaded; it stays empty until a LOADED broadcast
     * arrives, switchCache compares against it, and onDestroy saves to it.
     */
    private String loadedFile = "";
    /**
     * Target of a switchCache call that is waiting for the current save to end; an empty string
     * means no switch is waiting.
     */
    private String pendingFile = "";
    /**
     * Starts as a fresh map, is replaced by the map parcelled in a LOADED broadcast, and is set to
     * null in onDestroy, which is why the methods below check it for null.
     */
    private AudioCacheStore cache = new AudioCacheMap();
    private final Handler handler = new Handler();

    /**
     * Handles the three outcomes of AudioCacheSaver; each one clears the saving state and then
     * starts any pending load, so a cache switch still goes ahead when the save failed or was
     * cancelled.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.alratec.inc.masteran.burung.gemak.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String file = intent.getStringExtra("com.alratec.inc.masteran.burung.gemak.extra.FILENAME");
                // A result is acted on only if its file name matches the save in progress, so a
                // late result from an earlier save under another name, or one with no name,
                // changes nothing.
                if (file != null && file.equals(savingFile)) {
                    final Intent saved = new Intent();
                    saved.setAction("com.alratec.inc.masteran.burung.gemak.AudioCache.broadcast.SAVED");
                    saved.addCategory(Intent.CATEGORY_DEFAULT);
                    saved.putExtra("com.alratec.inc.masteran.burung.gemak.extra.FILENAME", file);
                    sendBroadcast(saved);
                    saving = false;
                    savingFile = "";
                    // a cache switch waits until the current cache has been saved
                    if (pendingFile != null && pendingFile.length() > 0) {
                        // loadCache clears pendingFile itself when it starts a load; the next line
                        // also clears it when loadCache declines, for example when that same name
                        // is already loading.
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.alratec.inc.masteran.burung.gemak.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.alratec.inc.masteran.burung.gemak.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    // CANCELLED and ERROR are re-broadcast through the shared helpers, while SAVED
                    // above builds its own AudioCache SAVED intent carrying the file name.
                    broadcastCancelled(file);
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            } else if ("com.alratec.inc.masteran.burung.gemak.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.alratec.inc.masteran.burung.gemak.extra.FILENAME");
                if (file != null && file.equals(savingFile)) {
                    broadcastError();
                    saving = false;
                    savingFile = "";
                    if (pendingFile != null && pendingFile.length() > 0) {
                        loadCache(pendingFile);
                        pendingFile = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the three outcomes of AudioCacheLoader; on LOADED the whole in-memory map is
     * replaced by the one the loader sent back.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.alratec.inc.masteran.burung.gemak.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String file = intent.getStringExtra("com.alratec.inc.masteran.burung.gemak.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    // loadedFile is updated together with the map, so a later switchCache or
                    // onDestroy saves the new map under the name it was loaded from.
                    loadedFile = file;
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.alratec.inc.masteran.burung.gemak.extra.AUDIO_CACHE");
                    // A switch that targeted this file is now complete, so it must not run a
                    // second time when a save later ends.
                    if (file.equals(pendingFile)) {
                        pendingFile = "";
                    }
                    // The listener installed in onCreate belongs to the map object being replaced,
                    // so the new map needs its own listener to keep sending status broadcasts and
                    // calling the outside listener.
                    cache.setListener(new StatusListener() {
                        @Override
                        public final void onStatusChanged(String fileName, CacheItem.CacheState status) {
                            broadcastStatus(fileName, status);
                            if (listener != null) {
                                listener.onStatusChanged(fileName, status);
                            }
                        }
                    });
                    final Intent loaded = new Intent();
                    loaded.setAction("com.alratec.inc.masteran.burung.gemak.AudioCache.broadcast.LOADED");
                    loaded.addCategory(Intent.CATEGORY_DEFAULT);
                    loaded.putExtra("com.alratec.inc.masteran.burung.gemak.extra.FILENAME", file);
                    sendBroadcast(loaded);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.alratec.inc.masteran.burung.gemak.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String file = intent.getStringExtra("com.alratec.inc.masteran.burung.gemak.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    broadcastCancelled(file);
                    loading = false;
                    loadingFile = "";
                }
            } else if ("com.alratec.inc.masteran.burung.gemak.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String file = intent.getStringExtra("com.alratec.inc.masteran.burung.gemak.extra.FILENAME");
                if (file != null && file.equals(loadingFile)) {
                    broadcastError();
                    loading = false;
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Turns FileDownloader broadcasts into item status changes and AudioCache broadcasts; a
     * broadcast whose source URI is empty or has no entry in the map is ignored.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.alratec.inc.masteran.burung.gemak.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.alratec.inc.masteran.burung.gemak.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !cache.contains(fromUri)) {
                    return;
                }
                final String path = intent.getStringExtra("com.alratec.inc.masteran.burung.gemak.extra.TO_PATH");
                // DOWNLOADING is re-broadcast with the same source URI and target path so that
                // listeners can link the progress to a cache file.
                cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                final Intent downloading = new Intent();
                downloading.setAction("com.alratec.inc.masteran.burung.gemak.AudioCache.broadcast.DOWNLOADING");
                downloading.addCategory(Intent.CATEGORY_DEFAULT);
                downloading.putExtra("com.alratec.inc.masteran.burung.gemak.extra.FROM_URI", fromUri);
                downloading.putExtra("com.alratec.inc.masteran.burung.gemak.extra.TO_PATH", path);
                sendBroadcast(downloading);
            }
            if ("com.alratec.inc.masteran.burung.gemak.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.alratec.inc.masteran.burung.gemak.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !cache.contains(fromUri)) {
                    return;
                }
                final String path = intent.getStringExtra("com.alratec.inc.masteran.burung.gemak.extra.TO_PATH");
                // The item is marked complete and then DOWNLOADED; deleteCachedFile undoes both by
                // setting it incomplete and READY.
                cache.setComplete(fromUri, true);
                cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                // The autoplay flag travels from download() through the FileDownloader intent and
                // comes back here, defaulting to false, to be passed on in the outgoing broadcast.
                final boolean playWhenComplete = intent.getBooleanExtra("com.alratec.inc.masteran.burung.gemak.extra.AUTOPLAY", false);
                final Intent downloaded = new Intent();
                downloaded.setAction("com.alratec.inc.masteran.burung.gemak.AudioCache.broadcast.DOWNLOADED");
                downloaded.addCategory(Intent.CATEGORY_DEFAULT);
                downloaded.putExtra("com.alratec.inc.masteran.burung.gemak.extra.FROM_URI", fromUri);
                downloaded.putExtra("com.alratec.inc.masteran.burung.gemak.extra.TO_PATH", path);
                downloaded.putExtra("com.alratec.inc.masteran.burung.gemak.extra.AUTOPLAY", playWhenComplete);
                sendBroadcast(downloaded);
            } else if ("com.alratec.inc.masteran.burung.gemak.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.alratec.inc.masteran.burung.gemak.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !cache.contains(fromUri)) {
                    return;
                }
                // A cancelled download only updates the item's status; no AudioCache broadcast is
                // built here.
                cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
            } else if("com.alratec.inc.masteran.burung.gemak.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.alratec.inc.masteran.burung.gemak.extra.FROM_URI");
                if (fromUri == null || fromUri.length() <= 0 || !cache.contains(fromUri)) {
                    return;
                }
                cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                final String errorMessage = intent.getStringExtra("com.alratec.inc.masteran.burung.gemak.extra.ERROR_MESSAGE");
                if (errorMessage != null && errorMessage.length() > 0) {
                    // the message is passed on in the FILE extra
                    final Intent error = new Intent();
                    error.setAction("com.alratec.inc.masteran.burung.gemak.AudioCache.broadcast.ERROR");
                    error.addCategory(Intent.CATEGORY_DEFAULT);
                    error.putExtra("com.alratec.inc.masteran.burung.gemak.extra.FILE", errorMessage);
                    sendBroadcast(error);
                } else {
                    // With no message from the downloader, the generic error broadcast is sent
                    // with an empty FILE extra.
                    broadcastError();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive a binder that wraps this instance, so they can call its public
        // methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Hands the current map to AudioCacheSaver as a parcel, and does nothing for an empty name, a
     * null map or a save already running under that name. Example: while savingFile is "a.dat",
     * saveToFile("a.dat") does nothing, but saveToFile("b.dat") starts a second save and from then
     * on results for "a.dat" are ignored.
     */
    private void saveToFile(final String name) {
        if (name != null && name.length() > 0 && cache != null && !name.equals(savingFile)) {
            final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            // The extra needs a Parcelable, so the store is cast to the concrete map type it
            // holds.
            intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.FILENAME", name);
            saving = true;
            savingFile = name;
            startService(intent);
        }
    }

    /**
     * Starts AudioCacheLoader for the named file and records it as the load in progress; the
     * result comes back through AudioCacheLoaderReceiver. A second call for the name already
     * loading does nothing.
     */
    final void loadCache(final String name) {
        if (name != null && name.length() > 0 && cache != null && !name.equals(loadingFile)) {
            final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.FILENAME", name);
            loading = true;
            loadingFile = name;
            startService(intent);
            if (name.equals(pendingFile)) {
                pendingFile = "";
            }
        }
    }

    /**
     * Has three cases. With nothing loaded yet, the file is loaded at once. With a different file
     * loaded, the current map is saved first and the switch waits in pendingFile. With the same
     * file loaded, any waiting switch is dropped. Example: loadedFile "a.dat" and
     * switchCache("b.dat") set pendingFile to "b.dat" and save "a.dat", and the saver's result
     * then calls loadCache("b.dat").
     */
    public final void switchCache(final String name) {
        if (name.length() > 0) {
            if (loadedFile == null || loadedFile.length() == 0) {
                loadCache(name);
            } else if (!name.equals(loadedFile)) {
                // save the current cache first; the new one is loaded once saving has ended
                pendingFile = name;
                saveToFile(loadedFile);
            } else {
                pendingFile = "";
            }
        }
    }

    /**
     * Returns false when the map is missing, the URL is empty, CachePolicy reports the cache
     * unavailable or the item is not cached, and true otherwise. In the true case the deletion
     * runs asynchronously, and its outcome arrives later as a DELETED or ERROR broadcast.
     */
    public final boolean deleteCachedFile(final String url) {
        boolean isSuccess = true;
        if (cache != null && url != null && url.length() > 0) {
            if (!CachePolicy.isCacheAvailable() || !cache.isCached(url)) {
                isSuccess = false;
            } else {
                final String path = cache.getPath(url);
                if (path != null && path.length() > 0) {
                    if (new File(path).exists()) {
                        // DeleteFileTask receives the path and reports back through
                        // onDeleteResult.
                        new DeleteFileTask(new DeleteFileTask.DeleteListener() {
                            @Override
                            public final void onDeleteResult(final boolean result) {
                                if (result) {
                                    // The item is reset to incomplete and READY, so a later
                                    // download() call fetches the file again instead of taking the
                                    // cache-hit path.
                                    cache.setComplete(url, false);
                                    cache.setStatus(url, CacheItem.CacheState.READY);
                                    final Intent deleted = new Intent();
                                    deleted.setAction("com.alratec.inc.masteran.burung.gemak.AudioCache.broadcast.DELETED");
                                    deleted.addCategory(Intent.CATEGORY_DEFAULT);
                                    deleted.putExtra("com.alratec.inc.masteran.burung.gemak.extra.FROM_URI", url);
                                    deleted.putExtra("com.alratec.inc.masteran.burung.gemak.extra.TO_PATH", path);
                                    sendBroadcast(deleted);
                                } else {
                                    // The failure broadcast carries a message built from the path,
                                    // and the URL goes in the FILE extra.
                                    final String message = getString(R.string.unable_to_delete_file, path);
                                    final Intent error = new Intent();
                                    error.setAction("com.alratec.inc.masteran.burung.gemak.AudioCache.broadcast.ERROR");
                                    error.addCategory(Intent.CATEGORY_DEFAULT);
                                    error.putExtra("com.alratec.inc.masteran.burung.gemak.extra.ERROR_MESSAGE", message);
                                    error.putExtra("com.alratec.inc.masteran.burung.gemak.extra.FILE", url);
                                    sendBroadcast(error);
                                }
                            }
                        }).execute(path);
                    } else {
                        // The file is already gone from disk, so only the item state is reset and
                        // no broadcast is sent.
                        cache.setComplete(url, false);
                        cache.setStatus(url, CacheItem.CacheState.READY);
                    }
                }
            }
        } else {
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * Starts a download into the cache and returns false for a missing map, an empty URL or
     * unavailable cache storage; a true result means the file was found in the cache or a download
     * was started, not that it finished.
     */
    public final boolean download(final String from, final boolean overwrite, final boolean playWhenComplete) {
        boolean isSuccess = true;
        if (cache == null || from == null || from.length() <= 0) {
            isSuccess = false;
        } else {
            // Unless overwrite is set, a cached item whose file still exists is reported as
            // ALREADY_IN_CACHE with status READY and is not downloaded again. If the file is
            // missing from disk, the code falls through and downloads it anew.
            if (!overwrite && cache.isCached(from)) {
                final String path = cache.getPath(from);
                if (new File(path).exists()) {
                    cache.setStatus(from, CacheItem.CacheState.READY);
                    final Intent alreadyInCache = new Intent();
                    alreadyInCache.setAction("com.alratec.inc.masteran.burung.gemak.AudioCache.broadcast.ALREADY_IN_CACHE");
                    alreadyInCache.addCategory(Intent.CATEGORY_DEFAULT);
                    alreadyInCache.putExtra("com.alratec.inc.masteran.burung.gemak.extra.FROM_URI", from);
                    alreadyInCache.putExtra("com.alratec.inc.masteran.burung.gemak.extra.TO_PATH", path);
                    alreadyInCache.putExtra("com.alratec.inc.masteran.burung.gemak.extra.AUTOPLAY", playWhenComplete);
                    sendBroadcast(alreadyInCache);
                    return true;
                }
            }
            // When cache storage is unavailable, the method returns false and leaves the item's
            // status unchanged.
            if (!CachePolicy.isCacheAvailable()) {
                isSuccess = false;
            } else {
                // The item is QUEUED until the downloader's DOWNLOADING broadcast arrives;
                // cancelDownload leaves queued items alone.
                cache.setStatus(from, CacheItem.CacheState.QUEUED);
                // Makes sure the cache directory exists before the downloader writes into it; the
                // result of mkdirs is not checked.
                new File(cache.getCacheDirPath()).mkdirs();
                // The generated path is stored in the map first, so the TO_PATH extra below reads
                // back the same path the item now records.
                final String doneurl = cache.generatePath(from);
                cache.setPath(from, doneurl);
                final Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.FROM_URI", from);
                intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.TO_PATH", cache.getPath(from));
                intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.AUTOPLAY", playWhenComplete);
                // The downloader always receives OVERWRITE as false; the overwrite parameter only
                // decides whether the cache-hit shortcut above is taken.
                intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.OVERWRITE", false);
                // Responses of type text/html are listed as unacceptable, alongside the audio
                // Accept header.
                final ArrayList<String> badMimeTypes = new ArrayList<String>();
                badMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.alratec.inc.masteran.burung.gemak.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                startService(intent);
            }
        }
        return isSuccess;
    }

    /**
     * Sends a CANCEL action to FileDownloader only when the item is DOWNLOADING; the item's status
     * changes later, when the downloader's CANCELLED broadcast reaches FileDownloaderReceiver.
     * Items in any other state, including QUEUED, are left as they are.
     */
    public final void cancelDownload(final String fromUri) {
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            final CacheItem.CacheState status = cache.getStatus(fromUri);
            if (status != CacheItem.CacheState.QUEUED) {
                if (status == CacheItem.CacheState.DOWNLOADING) {
                    final Intent intent = new Intent("com.alratec.inc.masteran.burung.gemak.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                    intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.FROM_URI", fromUri);
                    startService(intent);
                }
            }
        }
    }

    @Override
    public void onCreate() {
        // A null map or the shared EMPTY instance is replaced by a fresh map before a listener is
        // attached to it.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        // Each status change in the map becomes a STATUS_CHANGE broadcast and is then passed to
        // the outside listener, if one is set.
        cache.setListener(new StatusListener() {
            @Override
            public final void onStatusChanged(String fileName, CacheItem.CacheState status) {
                broadcastStatus(fileName, status);
                if (listener != null) {
                    listener.onStatusChanged(fileName, status);
                }
            }
        });
        // Each receiver is created and registered only if its field is still null, and registering
        // the saver and loader receivers also resets their matching progress state.
        if (downloaderReceiver == null) {
            final IntentFilter downloadConsumer = new IntentFilter("com.alratec.inc.masteran.burung.gemak.FileDownloader.broadcast.DOWNLOADED");
            downloadConsumer.addAction("com.alratec.inc.masteran.burung.gemak.FileDownloader.broadcast.DOWNLOADING");
            downloadConsumer.addAction("com.alratec.inc.masteran.burung.gemak.FileDownloader.broadcast.CANCELLED");
            downloadConsumer.addAction("com.alratec.inc.masteran.burung.gemak.FileDownloader.broadcast.ERROR");
            downloadConsumer.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerAppReceiver(downloaderReceiver, downloadConsumer);
            }
        }
        if (saverReceiver == null) {
            final IntentFilter cacheSaver = new IntentFilter("com.alratec.inc.masteran.burung.gemak.AudioCacheSaver.broadcast.SAVED");
            cacheSaver.addAction("com.alratec.inc.masteran.burung.gemak.AudioCacheSaver.broadcast.CANCELLED");
            cacheSaver.addAction("com.alratec.inc.masteran.burung.gemak.AudioCacheSaver.broadcast.ERROR");
            cacheSaver.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, cacheSaver);
                saving = false;
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter cacheLoader = new IntentFilter("com.alratec.inc.masteran.burung.gemak.AudioCacheLoader.broadcast.LOADED");
            cacheLoader.addAction("com.alratec.inc.masteran.burung.gemak.AudioCacheLoader.broadcast.CANCELLED");
            cacheLoader.addAction("com.alratec.inc.masteran.burung.gemak.AudioCacheLoader.broadcast.ERROR");
            cacheLoader.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, cacheLoader);
                loading = false;
                loadingFile = "";
            }
        }
    }

    /**
     * From Android 13 the receivers are registered as not exported, so broadcasts from other apps
     * do not reach them; older versions use the plain two-argument registration.
     */
    private void registerAppReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, filter);
        }
    }

    /**
     * Dispatches the actions a client can start the service with. For save and load, a missing or
     * empty file name falls back to the default cache file name. START_NOT_STICKY keeps the system
     * from recreating the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startid) {
        final String action = intent.getAction();
        if (action.equals("com.alratec.inc.masteran.burung.gemak.AudioCache.action.START")) {
        } else if (action.equals("com.alratec.inc.masteran.burung.gemak.AudioCache.action.SAVE_CACHE")) {
            final String name = intent.getStringExtra("com.alratec.inc.masteran.burung.gemak.extra.FILENAME");
            saveToFile(name == null || name.length() == 0 ? "com.alratec.inc.masteran.burung.gemak_cache.dat" : name);
        } else if (action.equals("com.alratec.inc.masteran.burung.gemak.AudioCache.action.LOAD_CACHE")) {
            final String name = intent.getStringExtra("com.alratec.inc.masteran.burung.gemak.extra.FILENAME");
            loadCache(name == null || name.length() == 0 ? "com.alratec.inc.masteran.burung.gemak_cache.dat" : name);
        } else if (action.equals("com.alratec.inc.masteran.burung.gemak.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.alratec.inc.masteran.burung.gemak.AudioCache.action.DOWNLOAD")) {
            download(intent.getStringExtra("com.alratec.inc.masteran.burung.gemak.extra.FROM_URI"),
                intent.getBooleanExtra("com.alratec.inc.masteran.burung.gemak.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.alratec.inc.masteran.burung.gemak.extra.AUTOPLAY", false));
        } else if (action.equals("com.alratec.inc.masteran.burung.gemak.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.alratec.inc.masteran.burung.gemak.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind when clients bind again later.
        return true;
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered before the map is dropped, so no broadcast that arrives later
        // can touch a null map.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFile = "";
        }
        // Starts a save of the map in use under its loaded name; saveToFile skips this when no
        // file was ever loaded, because loadedFile is then empty.
        saveToFile(loadedFile);
        if (cache != null) {
            cache.setListener(null);
        }
        // After this point every store method below returns its default or does nothing.
        cache = null;
    }

    final void broadcastStatus(final String file, final CacheItem.CacheState status) {
        final Intent intent = new Intent();
        intent.setAction("com.alratec.inc.masteran.burung.gemak.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum constant name, so receivers get it as a String extra.
        intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.STATUS", status.name());
        intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.FILE", file);
        sendBroadcast(intent);
    }

    final void broadcastCancelled(final String file) {
        final Intent intent = new Intent();
        intent.setAction("com.alratec.inc.masteran.burung.gemak.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.FILENAME", file);
        sendBroadcast(intent);
    }

    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("com.alratec.inc.masteran.burung.gemak.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is empty here; paths that have an error message build their own intent
        // instead.
        intent.putExtra("com.alratec.inc.masteran.burung.gemak.extra.FILE", "");
        sendBroadcast(intent);
    }

    @Override
    public final boolean contains(String uri) {
        // Every forwarding method from here on returns false, NONE, an empty string or an empty
        // item when the map is null, as it is after onDestroy.
        return cache != null ? cache.contains(uri) : false;
    }

    @Override
    public final boolean isCached(final String uri) {
        return cache != null ? cache.isCached(uri) : false;
    }

    @Override
    public final CacheItem.CacheState getStatus(final String uri) {
        return cache != null ? cache.getStatus(uri) : CacheItem.CacheState.NONE;
    }

    @Override
    public final java.lang.String getPath(final String uri) {
        return cache != null ? cache.getPath(uri) : "";
    }

    @Override
    public final java.lang.String getFileName(final String uri) {
        return cache != null ? cache.getFileName(uri) : "";
    }

    @Override
    public final java.lang.String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }

    @Override
    public final CacheItem getItem(final String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }

    @Override
    public final java.lang.String generatePath(java.lang.String fromUri) {
        return cache != null ? cache.generatePath(fromUri) : "";
    }

    @Override
    public final void setStatus(java.lang.String fileName, com.alratec.inc.masteran.burung.gemak.CacheItem.CacheState status) {
        if (cache != null) {
            cache.setStatus(fileName, status);
        }
    }

    @Override
    public final void setPath(java.lang.String fileName, java.lang.String path) {
        if (cache != null) {
            cache.setPath(fileName, path);
        }
    }

    @Override
    public final void setComplete(java.lang.String fileName, boolean isComplete) {
        if (cache != null) {
            cache.setComplete(fileName, isComplete);
        }
    }

    @Override
    public final void updateItem(java.lang.String uri, int size, com.alratec.inc.masteran.burung.gemak.CacheItem.CacheState status) {
        if (cache != null) {
            cache.updateItem(uri, size, status);
        }
    }

    @Override
    public final void setListener(StatusListener listener) {
        // Stores the outside listener on the service, not on the map; the map's own listener set
        // in onCreate or after a load calls this one, so it survives a map being replaced.
        this.listener = listener;
    }

    @Override
    public final void setProgress(java.lang.String uri, int status) {
        if (cache != null) {
            cache.setProgress(uri, status);
        }
    }

}
