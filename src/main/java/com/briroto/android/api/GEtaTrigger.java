package com.briroto.android.api;

/**
 * Fires when the ETA of a ticket crosses a threshold.
 */
public interface GEtaTrigger extends GTrigger
{
    /**
     * The ticket whose ETA is compared with getThreshold.
     */
    GTicket getEtaTicket();
    long getThreshold();
    int getTransition();
}
