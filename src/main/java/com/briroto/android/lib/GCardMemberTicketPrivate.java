package com.briroto.android.lib;

/**
 * Links a card member and its card ticket; each side is set on its own.
 */
public interface GCardMemberTicketPrivate
{
    void setCardMember(GCardMemberPrivate cardMember);
    void setCardTicket(GCardTicketPrivate cardTicket);
}
