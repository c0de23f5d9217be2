package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

/**
 * A location share: its invites, destination, message and timing. It is an event sink for the
 * TICKET_* bits in BrirotoEvents.
 */
public interface GTicket extends GEventSink, GCommon
{
    String getId();
    String getCode();
    String getName();
    void setName(String name);
    String getReference();
    /**
     * An int state; BrirotoTools.ticketStateEnumToString gives its name.
     */
    int getState();
    String getMessage();
    GPlace getDestination();
    GUser getUser();
    GTravelMode getTravelMode();
    GTrack getTrack();

    long getStartTime();
    long getDuration();
    long getExpireTime();
    long getEta();

    boolean isActive();
    boolean isCompleted();
    boolean isMine();
    boolean isSibling();
    boolean isVisible();

    /**
     * The recipients of this ticket; canAddInvite tells whether addInvite would accept one.
     */
    GArray<GInvite> getInvites();
    boolean canAddInvite(GInvite invite);
    boolean addInvite(GInvite invite);

    /**
     * A duration of -1, an empty message or a null destination leaves that value unchanged.
     * Returns false on a watched ticket.
     */
    boolean modify(long duration, String message, GPlace destination);
    boolean extend(long duration);
    boolean expire();
    boolean deleteTicket();

    boolean isEqual(GCommon other);
    GTicket clone();
    /**
     * A property is keyed by partner id and name, as in GDataRow.
     */
    GPrimitive getProperty(long partnerId, String name);
    /**
     * Takes the same partner id and name key as getProperty.
     */
    boolean appendData(long partnerId, String name, GPrimitive value);
}
