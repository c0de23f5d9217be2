package com.briroto.android.hal.gms.location;

import android.location.Location;

/**
 * Receives each new location from requestLocationUpdates until removeLocationUpdates is called
 * with the same listener.
 */
public interface LocationListener
{
    void onLocationChanged(Location location);
}
