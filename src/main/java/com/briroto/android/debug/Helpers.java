package com.briroto.android.debug;

import android.content.Context;

/**
 * Helper utils for application
 */
public class Helpers
{
    /**
     * Should be called with context of starting activity
     * in order to initialize helper utils inside application
     * @param context Context received from Activity
     */
    public static void initScale(Context context)
    {
        // Must run before any class whose static fields call getDip loads; otherwise those values
        // are fixed with density 1.
        _density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * Returns pixel value for the dip specified
     * using density ratio of the current device
     * @param dip Value in DIP to convert
     * @return Value converted to pixels
     */
    public static int getDip(int dip)
    {
        // Rounds to the nearest pixel, e.g. 8 dip at density 1.5 gives (int)(12.0 + 0.5) = 12.
        return (int)((dip * _density) + 0.5f);
    }

    /**
     * Scale factor
     */
    public static float _density = 1;
}
