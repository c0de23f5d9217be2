package com.briroto.android.lib;

import com.briroto.android.api.GCustomerPickup;
import com.briroto.android.api.GPickupArrivalData;

public interface GCustomerPickupPrivate extends GCustomerPickup
{
    void setCustomerArrivalData(GPickupArrivalData arrivalData);
    void setManualEta(long eta);
    /**
     * Compares this pickup with another pickup.
     */
    boolean isEqual(GCustomerPickup pickup);
    void setPhase(String newPhase);
}
