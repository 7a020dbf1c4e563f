package com.alratec.inc.masteran.burung.gemak;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils
{
    /**
     * The version name from the package info, or "" when it cannot be read.
     */
    static String getVersionName(Context context)
    {
        try
        {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return "";
        }
    }
}
