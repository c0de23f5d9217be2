package com.briroto.android.hal;

import android.content.Context;

/**
 * Context helpers for code outside a HalContextHolder.
 */
public class ContextUtils
{
    /**
     * The given context, or when it is null the library's shared context (null before any
     * context holder was made).
     */
    public static Context getContext(Context context)
    {
        // Callers without a context get the shared one, and must cope with null when no holder
        // exists yet.
        return (null != context) ? context : HalContextHolder.getSharedContext();
    }

    /**
     * True when the app's manifest declares the receiver class componentName for intentName.
     */
    public static boolean hasReceiver(Context context, String intentName, String componentName)
    {
        return HalContextHolder.hasReceiver(context, intentName, componentName);
    }
}
