package com.briroto.android.api;

/**
 * A remote trigger that fires when the invite's ticket enters or leaves a region.
 */
public interface GRemoteGeoTrigger extends GRemoteTrigger, GGeoTrigger
{
}
