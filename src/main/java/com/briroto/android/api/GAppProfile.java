package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPersistable;

/**
 * The application that owns a ticket.
 */
public interface GAppProfile extends GPersistable
{
    String getId();
    String getName();
    /**
     * The icon is a GImage, so its drawable is loaded on demand.
     */
    GImage getIcon();
    boolean isEqual(GCommon other);
}
