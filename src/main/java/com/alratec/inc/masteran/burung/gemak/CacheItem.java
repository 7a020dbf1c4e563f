package com.alratec.inc.masteran.burung.gemak;

/**
 * What the cache knows of one track: where its file goes, whether it is complete and its state.
 */
public class CacheItem
{
    public enum CacheState
    {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, STOPPED, PAUSED
    }

    public boolean complete;
    public CacheState state = CacheState.NONE;
    public String path = "";
    public int size;
    /** The saved playback position, in milliseconds. */
    public int progress;

    public static CacheItem empty()
    {
        return new CacheItem();
    }
}
