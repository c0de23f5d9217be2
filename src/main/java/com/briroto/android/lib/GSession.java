package com.briroto.android.lib;

import com.briroto.android.api.GTravelMode;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLatLng;

/**
 * A running session that is started with a Briroto instance, stopped, paused and refreshed, and
 * that tracks the tickets added to it.
 */
interface GSession extends GCommon
{
    public void start(GBrirotoPrivate briroto);
    public void stop();
    public boolean isRunning();
    public void refresh();
    public void setPaused(boolean paused);
    public void updateTravelMode(GTravelMode mode);
    public void addTicket(GTicketPrivate ticket);
    public void removeTicket(GTicketPrivate ticket);
    public GLatLng getDestination();
}
