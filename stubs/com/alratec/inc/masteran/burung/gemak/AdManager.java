package com.alratec.inc.masteran.burung.gemak;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network; ads are off in this build, so the ad layout is hidden.
 */
public class AdManager
{
    static void loadAd(Activity activity, LinearLayout adLayout)
    {
        if (adLayout != null)
        {
            adLayout.setVisibility(View.GONE);
        }
    }

    static void refresh()
    {
    }

    static void onInterstitialDone()
    {
    }
}
