package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GDrawable;

/**
 * An image known by URL whose drawable is loaded on demand. It is an event sink for the IMAGE_*
 * bits in BrirotoEvents.
 */
public interface GImage extends GEventSink, GCommon
{
    /**
     * The URL the drawable is loaded from on demand.
     */
    String getUrl();
    int getState();
    GDrawable getDrawable();
    boolean load();
}
