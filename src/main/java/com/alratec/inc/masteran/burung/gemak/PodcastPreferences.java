package com.alratec.inc.masteran.burung.gemak;

import android.content.Context;

public class PodcastPreferences
{
    /**
     * The player streams every track; there is no other player type to choose.
     */
    static PlayerType getPlayerType(Context context)
    {
        return PlayerType.STREAM;
    }
}
