/*
 * Runs on the IntentService worker thread. It takes a file name and a parcelled AudioCacheMap from
 * the intent, turns each entry into a JSON object and writes the array as UTF-8 to that file. It
 * then sends SAVED, or ERROR if anything throws, with the file name echoed in both.
 */
package com.alratec.inc.masteran.burung.gemak;

import android.app.IntentService;
import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.OutputStream;
import java.util.Map;

/**
 * Writes a cache map to its JSON file in app storage and broadcasts the outcome.
 */
public class AudioCacheSaver extends IntentService
{
    private static final String P = "com.alratec.inc.masteran.burung.gemak.";

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        String fileName = intent.getStringExtra(P + "extra.FILENAME");
        AudioCacheMap map = (AudioCacheMap) intent.getParcelableExtra(P + "extra.AUDIO_CACHE");
        Intent result = new Intent(P + "AudioCacheSaver.broadcast.SAVED");
        try
        {
            JSONArray entries = new JSONArray();
            // Each object holds uri, path, complete, the state name, size and progress, the keys
            // AudioCacheLoader reads back.
            for (Map.Entry<String, CacheItem> entry : map.items.entrySet())
            {
                CacheItem item = entry.getValue();
                entries.put(new JSONObject().put("uri", entry.getKey()).put("path", item.path)
                        .put("complete", item.complete).put("state", item.state.name())
                        .put("size", item.size).put("progress", item.progress));
            }
            // MODE_PRIVATE replaces any earlier contents of the file instead of appending.
            OutputStream out = openFileOutput(fileName, MODE_PRIVATE);
            out.write(entries.toString().getBytes("UTF-8"));
            out.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            result.setAction(P + "AudioCacheSaver.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result.putExtra(P + "extra.FILENAME", fileName));
    }
}
