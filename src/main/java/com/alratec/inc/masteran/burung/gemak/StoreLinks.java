package com.alratec.inc.masteran.burung.gemak;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens store pages. Which store this build is for comes from the store_build resource:
 * "play" (the default), "amazon" or "alternate".
 */
public class StoreLinks
{
    static boolean isAmazonBuild()
    {
        return "amazon".equals(AndromoApplication.getAppContext().getString(R.string.store_build));
    }

    static boolean isAlternateStoreBuild()
    {
        return "alternate".equals(AndromoApplication.getAppContext().getString(R.string.store_build));
    }

    /**
     * Maps a Play sublink to an Amazon path: details?id=PKG gives android?p=PKG; anything else
     * gives "".
     */
    static String toAmazonPath(String sub)
    {
        return sub.startsWith("details?id=") ? "android?p=" + sub.substring("details?id=".length()) : "";
    }

    /**
     * The alternate store's link for the sublink: its address from the alternate_store_link
     * resource followed by the sublink, or "" when the build names no such store.
     */
    static String getAlternateStoreLink(Context context, String sub)
    {
        String store = context.getString(R.string.alternate_store_link);
        return store.length() > 0 ? store + sub : "";
    }

    /**
     * Opens the store app's link, or the web address when no app handles it.
     */
    static void openLink(Context context, String appUri, String webUrl)
    {
        try
        {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(appUri)));
        }
        catch (ActivityNotFoundException e)
        {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
        }
    }
}
