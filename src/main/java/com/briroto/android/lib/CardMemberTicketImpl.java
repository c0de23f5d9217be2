/*
 * Holds a card member and a card ticket as a pair that is filled through setters. The setters take
 * the private types, while the getters hand the same objects back as the public GCardMember and
 * GCardTicket. Both stay null until set.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardTicket;

class CardMemberTicketImpl implements GCardMemberTicketPrivate
{
    public CardMemberTicketImpl()
    {
    }

    /* GCardMemberTicketPrivate */
    public GCardMember getCardMember()
    {
        return m_cardMember;
    }

    public GCardTicket getCardTicket()
    {
        return m_cardTicket;
    }

    public void setCardMember(GCardMemberPrivate cardMember)
    {
        m_cardMember = cardMember;
    }

    public void setCardTicket(GCardTicketPrivate cardTicket)
    {
        m_cardTicket = cardTicket;
    }

    /* Private */
    private GCardMemberPrivate m_cardMember;
    private GCardTicketPrivate m_cardTicket;
}
