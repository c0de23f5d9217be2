/*
 * Builds a card ticket step by step. Each setter writes straight into one CardTicketData created
 * with the given type, and getCardTicket hands back that same object, so changes made after it is
 * fetched still show in it.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardTicket;
import com.briroto.android.api.GCardTicketBuilder;
import com.briroto.android.api.GTicket;

class CardTicketBuilderImpl implements GCardTicketBuilder {
    private GCardTicketPrivate cardTicket;

    //  ===================================================
    //
    //  Construction
    //
    //  ===================================================

    public CardTicketBuilderImpl(int type) {
        cardTicket = new CardTicketData(type);
    }

    //  ===================================================
    //
    //  GCardTicketBuilder Implementation
    //
    //  ===================================================

    @Override
    public void addCardMember(GCardMember cardMember) {
        // A null member is ignored; otherwise only its id and card id are copied into a new
        // descriptor.
        if (null == cardMember) {
            return;
        }
        GCardMemberDescriptorPrivate cardDesc = LibFactory.createCardMemberDescriptor();
        cardDesc.setId(cardMember.getId());
        cardDesc.setCardId(cardMember.getCardId());
        cardTicket.addCardMember(cardDesc);
    }

    @Override
    public GCardTicket getCardTicket() {
        return cardTicket;
    }

    @Override
    public void setReference(String reference) {
        cardTicket.setReference(reference);
    }

    @Override
    public void setTicket(GTicket ticket) {
        // The ticket must implement GTicketPrivate, or the cast throws ClassCastException.
        cardTicket.setTicket((GTicketPrivate)ticket);
    }
}
