/*
 * Reads tags on the AsyncTask's worker thread and hands the result, or null, to the listener on
 * the main thread. Web URLs and local paths are opened through different setDataSource overloads,
 * and readTags extracts the tags and releases the retriever.
 */
package com.alratec.inc.masteran.burung.gemak;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a local file or of a remote file by its URL.
 */
public class UrlInfoTask extends TrackInfoTask<String, TrackInfo>
{
    private final TrackInfoListener listener;

    public UrlInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... urls)
    {
        try
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Only http and https URLs go to the overload with headers, here an empty map, which
            // handles network sources; anything else is taken as a file path.
            if (urls[0].startsWith("http://") || urls[0].startsWith("https://"))
            {
                retriever.setDataSource(urls[0], new HashMap<String, String>());
            }
            else
            {
                retriever.setDataSource(urls[0]);
            }
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // setDataSource throws a RuntimeException such as IllegalArgumentException for a
            // source it cannot open; the listener then gets null, as when no tag is found.
            return null;
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        listener.onTrackInfo(info);
    }
}
