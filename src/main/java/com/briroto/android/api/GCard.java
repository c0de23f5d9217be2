package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;

/**
 * A card shared by a set of members. It is an event sink for the CARD_* bits in
 * BrirotoEvents.
 */
public interface GCard extends GEventSink, GCommon
{
    String getId();
    int getState();
    GCardMember getSelfMember();
    GArray<GCardMember> getMembers();
    GCardActivity getActivity();
    /**
     * Sharing and requesting both take a GCardTicket, which GCardTicketBuilder can build.
     */
    boolean startSharing(GCardTicket ticket);
    boolean stopSharing();
    boolean shouldReply(GCardTicket request);
    boolean startRequesting(GCardTicket request);
}
