package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;

/**
 * An order waiting for a customer to pick it up.
 */
public interface GCustomerPickup
{
    String getId();
    long getOrgId();
    String getOrgForeignId();
    String getForeignId();
    String getInviteCode();
    String getCustomerName();
    /**
     * Returns one of the CUSTOMER_PICKUP_PHASE_* values of BrirotoConstants.
     */
    String getPhase();
    /**
     * Holds phase names in the same form as getPhase, so they can be compared with it.
     */
    GArray<String> getChatEnabledPhases();
    String getChatRoomId();
    long getCreatedTime();
    long getDueTime();
    long getArrivedTime();
    long getCompletedTime();
    long getManualEta();
    String getNotes();
    String getPickupInstructions();
    /**
     * Pickup hours and store hours are two separate weeks of opening times.
     */
    GPickupHours getPickupHours();
    GPickupHours getStoreHours();
    GArray<GPrimitive> getMetadata();
    GArray<GPickupItem> getPickupItems();
    GPickupArrivalData getCustomerArrivalData();
    boolean hasFeedback();
    long getFeedbackCreatedTime();
    long getFeedbackCustomerRating();
    String getFeedbackCustomerComment();
    boolean getFeedbackCanContact();
}
