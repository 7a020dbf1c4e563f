package com.alratec.inc.masteran.burung.gemak;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Colours of the current theme and of the toolbar's theme overlay.
 */
public class ThemeUtils
{
    /** The resource a theme attribute names, or 0 when it is not set. */
    static int getAttrResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colour of a theme attribute. */
    static int getAttrColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /** The toolbar's colour with the theme overlay applied. */
    static int getToolbarColor(Context context, int themeResId)
    {
        return getAttrColor(new ContextThemeWrapper(context, themeResId), R.attr.colorPrimary);
    }

    /** White on a dark colour, near-black on a light one. */
    static int getContrastColor(int color)
    {
        return ColorUtils.calculateLuminance(color) > 0.5 ? 0xDE000000 : 0xFFFFFFFF;
    }

    /** The active colour half faded into the toolbar's colour. */
    static int getInactiveColor(int color, int activeColor)
    {
        return ColorUtils.blendARGB(color, activeColor, 0.5f);
    }
}
