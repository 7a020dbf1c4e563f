package com.alratec.inc.masteran.burung.gemak;

/**
 * Told each time a cached track's state changes; the first argument is the track's URL.
 */
public interface StatusListener
{
    void onStatusChanged(String fileName, CacheItem.CacheState status);
}
