package com.alratec.inc.masteran.burung.gemak;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A background lookup of a track's information; a cancelled one reports nothing.
 */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R>
{
    /**
     * Reads the tags from a retriever that has its data source, then releases it. Returns null
     * when no tag is there.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever)
    {
        try
        {
            TrackInfo info = new TrackInfo();
            info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            if (info.artist == null)
            {
                info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST);
            }
            info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            if (info.year == null)
            {
                info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
            }
            info.genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            boolean empty = info.title == null && info.artist == null && info.album == null
                    && info.year == null && info.genre == null;
            return empty ? null : info;
        }
        finally
        {
            try
            {
                retriever.release();
            }
            catch (Exception e)
            {
                // Nothing more to free.
            }
        }
    }
}
