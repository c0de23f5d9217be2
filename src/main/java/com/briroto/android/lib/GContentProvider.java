package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

public interface GContentProvider
{
    /**
     * Tells whether this provider handles the URI; load is for URIs that match.
     */
    boolean isMatches(GUri uri);
    void stop();
    GCommon load(GUri uri);
}
