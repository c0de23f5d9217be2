package com.briroto.android.lib;

import com.briroto.android.hal.GContextHolder;

/**
 * Gives partner code the shared context holder and image cache.
 */
public interface GBrirotoPartner
{
    GContextHolder getContextHolder();
    GImageCache getImageCache();
}
