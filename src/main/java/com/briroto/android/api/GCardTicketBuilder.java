package com.briroto.android.api;

/**
 * Collects a ticket, a reference and card members, then yields a GCardTicket.
 */
public interface GCardTicketBuilder
{
    void setTicket(GTicket ticket);
    void setReference(String reference);
    void addCardMember(GCardMember cardMember);
    GCardTicket getCardTicket();
}
