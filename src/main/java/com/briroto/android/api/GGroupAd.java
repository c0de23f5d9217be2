package com.briroto.android.api;

/**
 * An advertisement shown with a group's branding.
 */
public interface GGroupAd
{
    GImage getImage();
    /**
     * The target of the ad, paired with getImage.
     */
    String getLink();
}
