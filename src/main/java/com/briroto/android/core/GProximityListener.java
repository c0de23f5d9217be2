package com.briroto.android.core;

/**
 * Receives region transitions from a GProximityProvider.
 */
public interface GProximityListener extends GCommon
{
    /**
     * Reports regions the provider was asked to watch through startMonitoring.
     */
    void regionEntered(GRegion region);
    void regionLeft(GRegion region);
}
