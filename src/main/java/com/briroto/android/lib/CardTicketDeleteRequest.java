/*
 * Describes a method-type-4 server request on the card's ticket path, with the query
 * activity=true. The card id is read once when the request is built.
 */
package com.briroto.android.lib;

class CardTicketDeleteRequest extends ServerRequestTask
{
    private String cardId;
    
    public CardTicketDeleteRequest(RequestListener outgoingListener, GCardPrivate card)
    {
        this.listener = outgoingListener;
        // Taken at construction, so a later change of the card's id does not affect this request.
        this.cardId = card.getId();
    }

    @Override
    public int methodType()
    {
        return 4;
    }
    
    @Override
    public boolean url(StringBuilder buffer)
    {
        buffer.append("cards/");
        buffer.append(cardId);
        buffer.append("/ticket?activity=");
        buffer.append("true");
        
        return true;
    }
}
