package com.briroto.android.core;

/**
 * Watches a set of regions and reports entering and leaving them to one GProximityListener.
 */
public interface GProximityProvider extends GCommon
{
    /**
     * Only one listener receives the transitions.
     */
    void setProximityListener(GProximityListener listener);
    void startMonitoring(GRegion region);
    /**
     * Also takes over the regions another provider's detachRegions handed back.
     */
    void startMonitoring(GArray<GRegion> regions);
    void stopMonitoring(GRegion region);

    /**
     * Stops monitoring every region and hands the regions back, so that another provider can take
     * them over.
     */
    GArray<GRegion> detachRegions();

    /**
     * Feeds a fix to providers that check the regions themselves.
     */
    void locationChanged(GLocation location);
}
