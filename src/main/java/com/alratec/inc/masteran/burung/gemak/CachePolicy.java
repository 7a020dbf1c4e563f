package com.alratec.inc.masteran.burung.gemak;

import android.preference.PreferenceManager;

import java.io.File;

/**
 * Whether tracks may be cached, read from the app's default preferences.
 */
public class CachePolicy
{
    /** The cache folder exists, or can be made, and can be written. */
    static boolean isCacheAvailable()
    {
        File dir = new File(AudioCacheMap.EMPTY.getCacheDirPath());
        return (dir.isDirectory() || dir.mkdirs()) && dir.canWrite();
    }

    /** A complete entry stays complete only while caching is on and its file exists. */
    static boolean isCachingEnabled()
    {
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext())
                .getBoolean("audio_caching_enabled", true);
    }

    /** Queued entries are downloaded without being asked for. */
    static boolean isAutoDownloadEnabled()
    {
        return PreferenceManager.getDefaultSharedPreferences(AndromoApplication.getAppContext())
                .getBoolean("audio_auto_download_enabled", false);
    }
}
