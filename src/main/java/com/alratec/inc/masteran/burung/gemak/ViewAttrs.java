package com.alratec.inc.masteran.burung.gemak;

/**
 * The attribute sets the app's own views read by index.
 */
public class ViewAttrs
{
    public static class Styleable
    {
        /** 0 adjust flags, 1 parent view id, 2 width factor, 3 height factor (res/values/attrs.xml). */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
    }
}
