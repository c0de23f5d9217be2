package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GDirections;
import com.briroto.android.api.GTrack;

public interface GDirectionsPrivate extends GDirections
{
    void fetchingStarted(GBriroto root);
    /**
     * Sets the ETA, its timestamp and the track in one call.
     */
    void set(long etaTs, long eta, GTrack track);
    void failed();
    void noRouteFound();
    long getRequestTime();
    long getEta();
    long getEtaTs();
}
