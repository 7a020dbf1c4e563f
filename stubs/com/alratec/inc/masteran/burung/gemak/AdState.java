package com.alratec.inc.masteran.burung.gemak;

/**
 * Stand-in for the ad network's interstitial states; ads are off in this build.
 */
public class AdState
{
    public static final int Disabled = 0;
    public static final int Closed = 1;
    public static final int Finished = 2;
    public static final int Failed = 3;
}
