package com.alratec.inc.masteran.burung.gemak;

/**
 * Told on the main thread what a file's tags hold, or null when none could be read.
 */
public interface TrackInfoListener
{
    void onTrackInfo(TrackInfo info);
}
