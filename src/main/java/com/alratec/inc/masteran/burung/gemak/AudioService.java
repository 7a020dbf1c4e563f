package com.alratec.inc.masteran.burung.gemak;

/**
 * The player the audio screens bind to.
 */
public class AudioService
{
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }
}
