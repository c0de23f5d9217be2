/*
 * Server request that sends a card ticket's invitees, written by CardInviteesEncoder and
 * serialized to JSON, to the card's request path. Only the card id is kept from the card.
 */
package com.briroto.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

class CardRequestPostRequest extends ServerRequestTask
{
    public CardRequestPostRequest(
            RequestListener listener,
            GCardPrivate card,
            GCardTicketPrivate ticket)
    {
        this.listener = listener;
        mCardId = card.getId();
        mTicket = ticket;
    }

    @Override
    public String post()
    {
        GPrimitive r = CoreFactory.createPrimitive(2);
        CardInviteesEncoder.writeInvitees(mTicket, r);
        return JsonSerializer.toString(r);
    }

    @Override
    public boolean url(StringBuilder s)
    {
        // For example, card id abc gives cards/abc/request?activity=true; the id is appended as
        // is, with no encoding.
        s.append("cards/");
        s.append(mCardId);
        s.append("/request?activity=true");
        return true;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    private String mCardId;
    private GCardTicketPrivate mTicket;
    private GCardManagerPrivate mCardManager;
}
