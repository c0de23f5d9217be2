package com.briroto.android.lib;

import java.util.Enumeration;

import com.briroto.android.api.GCard;
import com.briroto.android.api.GCardManager;
import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardType;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;

public interface GCardManagerPrivate extends GCardManager
{
    GArray<GCardType> getCardTypes();
    GBrirotoPrivate getBriroto();
    boolean isStarted();
    boolean addCard(GCardPrivate card);
    boolean createCard(GCard card);
    /**
     * Returns nothing, so the outcome is reported through the given sink.
     */
    void decodeInvite(GEventSink sink, String uri, int flags, GInvite invite);
    /**
     * selfMember chooses whether the current user's own member is the one sought for the ticket.
     */
    GCardMember findCardMemberByTicketId(String ticketId, boolean selfMember);
    GCardType findCardTypeById(String typeId);
    int getNumTrackers(GCard card);
    Enumeration<GCard> getTracking();
    void handleCardNotification(GPrimitive cardMessage);
    void handleCardsFeedNotification(GPrimitive message);
    void handleCardTypesNotification();
    boolean joinCard(GCard card);
    boolean removeCard(GCardPrivate card);
    void saveCardTypes(GPrimitive typeData);
    void setActive(boolean active);
    void setSynced(boolean synced);
    boolean isSynced();
    void start(GBrirotoPrivate briroto);
    /**
     * startTracking and stopTracking return an int, unlike the boolean card operations;
     * getNumTrackers gives the count for one card.
     */
    int startTracking(GCard card);
    void stop();
    int stopTracking(GCard card);
}
