package com.briroto.android.api;

/**
 * The user's points of interest. It is an event sink for the POIS_* bits in BrirotoEvents.
 */
public interface GPoiManager extends GEventSink
{
}
