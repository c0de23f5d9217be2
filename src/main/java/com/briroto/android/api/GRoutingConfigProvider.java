package com.briroto.android.api;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * This provides information about routing context
 */

public interface GRoutingConfigProvider extends GCommon
{
    /**
     * Tells whether routing is enabled for the given ticket
     * @param ticket to check
     * @return true if routing is configured and should be used for given ticket
     */
    boolean isRoutingEnabledForTicket(GTicket ticket);

    /**
     * Get the directions provider for the given ticket
     * @param ticket to fetch provider for
     * @return provider description, or null.
     */
    GPrimitive getDirectionsProviderForTicket(GTicket ticket);

    /**
     * Interval for broadcasting current eta
     * @param ticket to check interval for
     * @return the interval
     */
    long getEtaIntervalForTicket(GTicket ticket);

    /**
     * Checks whether any routing config is available for the given ticket
     * @param ticket to check for
     * @return true if a routing config is available
     */
    boolean hasRoutingConfig(GTicket ticket);
}
