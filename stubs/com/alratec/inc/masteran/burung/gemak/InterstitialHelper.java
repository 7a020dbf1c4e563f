package com.alratec.inc.masteran.burung.gemak;

import android.app.Activity;

/**
 * Stand-in for the ad network's interstitial: ads are off, so its state is Disabled and the
 * pending action runs at once.
 */
public class InterstitialHelper extends InterstitialHelperBase
{
    @Override
    protected int getState()
    {
        return AdState.Disabled;
    }

    @Override
    protected boolean isReady()
    {
        return false;
    }

    @Override
    protected boolean canShow(Activity activity)
    {
        return false;
    }

    @Override
    protected boolean display(Activity activity)
    {
        return false;
    }
}
