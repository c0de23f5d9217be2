package com.briroto.android.lib;

import com.briroto.android.api.GDirectionsManager;
import com.briroto.android.api.GRoutingConfigProvider;
import com.briroto.android.api.GTicket;

public interface GDirectionsManagerPrivate extends GDirectionsManager
{
    int getEtaQueryMode();
    boolean isActivityRecognitionEnabled();
    boolean isPaused();
    void setTravelMode(int travelMode);
    void refreshNavigation(GTicketPrivate tkt);
    void setActive(boolean active);
    void setEtaEnabled(boolean enabled);
    void enableActivityRecognition(boolean enabled);
    void setEtaQueryMode(int queryMode);
    void setPaused(boolean paused);
    void setRoutingConfigProvider(GRoutingConfigProvider provider);
    /**
     * The travel mode can be set for all tickets or for a single ticket.
     */
    void setTravelModeForTicket(GTicket ticket, int travelMode);
    void start(GBrirotoPrivate briroto);
    void stop();
    /**
     * The activity and its confidence both arrive as ints.
     */
    void activityRecognized(int activity, int confidence);
}
