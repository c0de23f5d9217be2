package com.briroto.android.api;

import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;

/**
 * Not an event sink, so progress is followed on the GDirections that queryDirections returns.
 */
public interface GDirectionsManager
{
    int getTravelMode();
    int getDeviceActivity();
    GRoutingConfigProvider getRoutingConfigProvider();
    GDirections queryDirections(GLatLng from, GLatLng to, int travelMode, GPrimitive source);
    boolean isDeviceStationary();
}
