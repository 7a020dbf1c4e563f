/*
 * Runs on the IntentService worker thread, one intent at a time. It takes a file name from the
 * intent, rebuilds an AudioCacheMap entry by entry from the JSON array in that file, and returns
 * it in a LOADED broadcast. A failure other than a missing file turns the broadcast into ERROR,
 * without the map. Either way the file name is echoed so the receiver can match the reply to its
 * request.
 */
package com.alratec.inc.masteran.burung.gemak;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * Reads a cache map from its JSON file in app storage (the format AudioCacheSaver writes) and
 * broadcasts it; with no file yet, the map is empty.
 */
public class AudioCacheLoader extends IntentService
{
    private static final String P = "com.alratec.inc.masteran.burung.gemak.";

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(P + "extra.FILENAME");
        Intent result = new Intent(P + "AudioCacheLoader.broadcast.LOADED");
        try
        {
            AudioCacheMap map = new AudioCacheMap();
            try
            {
                InputStream in = openFileInput(fileName);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // The loop stops on -1 at end of stream; with a non-empty buffer read returns at
                // least one byte otherwise.
                for (int n; (n = in.read(buffer)) > 0; )
                {
                    bytes.write(buffer, 0, n);
                }
                in.close();
                JSONArray entries = new JSONArray(bytes.toString("UTF-8"));
                for (int i = 0; i < entries.length(); i++)
                {
                    JSONObject entry = entries.getJSONObject(i);
                    String uri = entry.getString("uri");
                    // setPath creates the entry first, so getItem then returns the live item held
                    // in the map rather than CacheItem.empty().
                    map.setPath(uri, entry.getString("path"));
                    CacheItem item = map.getItem(uri);
                    item.complete = entry.getBoolean("complete");
                    // A state name with no matching enum constant throws here, which ends the load
                    // with the ERROR broadcast.
                    item.state = CacheItem.CacheState.valueOf(entry.getString("state"));
                    item.size = entry.getInt("size");
                    item.progress = entry.getInt("progress");
                }
            }
            catch (FileNotFoundException e)
            {
                // A first run: nothing cached yet.
            }
            result.putExtra(P + "extra.AUDIO_CACHE", map);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // The map extra is only added after the whole read succeeds, so an ERROR broadcast
            // carries just the file name.
            result.setAction(P + "AudioCacheLoader.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result.putExtra(P + "extra.FILENAME", fileName));
    }
}
