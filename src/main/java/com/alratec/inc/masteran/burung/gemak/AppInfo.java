package com.alratec.inc.masteran.burung.gemak;

import android.content.Context;

public class AppInfo
{
    /** The resource of the app's label. */
    static int getAppNameResId(Context context)
    {
        return context.getApplicationInfo().labelRes;
    }

    /** The app's name from its resource, or the package's label when there is none. */
    static String getAppName(Context context, int resId)
    {
        return resId > 0 ? context.getString(resId)
                : context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
