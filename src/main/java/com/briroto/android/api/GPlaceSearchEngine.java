package com.briroto.android.api;

/**
 * Searches places by term. It is an event sink for the PLACE_SEARCH_* bits in
 * BrirotoEvents.
 */
public interface GPlaceSearchEngine extends GEventSink
{
}
