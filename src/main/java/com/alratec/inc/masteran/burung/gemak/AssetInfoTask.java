/*
 * Extracts tags from a bundled sound's descriptor off the main thread and gives the result, or
 * null on failure, to a single listener.
 */
package com.alratec.inc.masteran.burung.gemak;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled sound.
 */
public class AssetInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo>
{
    private final TrackInfoListener listener;

    public AssetInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files)
    {
        // Only the first descriptor is read.
        AssetFileDescriptor afd = files[0];
        try
        {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Offset and length select the asset's own slice of the file the descriptor points
            // into.
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            return readTags(retriever);
        }
        catch (RuntimeException e)
        {
            // A runtime failure from the retriever yields null.
            return null;
        }
        finally
        {
            try
            {
                // Closed in finally, so the descriptor is released on success and on failure.
                afd.close();
            }
            catch (IOException e)
            {
                // Already closed.
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        // The listener is called with null as well.
        listener.onTrackInfo(info);
    }
}
