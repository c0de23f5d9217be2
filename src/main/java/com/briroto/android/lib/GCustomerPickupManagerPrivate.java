package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GChatMessage;
import com.briroto.android.api.GCustomerPickup;
import com.briroto.android.api.GCustomerPickupManager;
import com.briroto.android.api.GPickupArrivalData;
import com.briroto.android.core.GArray;

public interface GCustomerPickupManagerPrivate extends GCustomerPickupManager
{
    void start(GBriroto briroto);
    void stop();
    boolean arrived();
    boolean fetchPickup();
    GArray<GChatMessage> getChatMessages();
    boolean holdPickup();
    boolean sendArrivalData(GPickupArrivalData arrivalData);
    boolean sendChatMessage(String text);
    /**
     * The feedback score is an int and comes with an optional comment and a contact flag.
     */
    boolean sendFeedback(int feedback, String comment, boolean canContact);
    void setForeignId(String foreignId);
    void setInviteCode(String inviteCode);
    /**
     * The manual ETA is given in milliseconds.
     */
    boolean setManualETA(long millis);
    void setActive(boolean active);
    GCustomerPickup getCurrentPickup();
    void spreadChatEvent();
}
