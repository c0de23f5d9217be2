package com.briroto.android.lib;

import com.briroto.android.api.GImage;

/**
 * Stores and restores image content under a URI key.
 */
public interface GImageCache
{
    boolean cache(GImage image, String uri);
    boolean extract(GImage image, String uri);
    boolean remove(String uri);
}
