package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * Ticket source names.
 */
public class GCP
{
    /**
     * Source of a ticket opened from a URL that names neither a source nor a return URL (those give
     * the named source or "url_" followed by the return URL's scheme). Chosen value: "url".
     */
    public static String SOURCE_URL()
    {
        // Built through Helpers.staticString on each call instead of being held in a static field.
        return Helpers.staticString("url");
    }
}
