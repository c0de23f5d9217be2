package com.briroto.android.lib;

/**
 * Request addressed by the card id and the ticket's invite code, both read at construction. Later
 * changes to the card or ticket do not affect it.
 */
class CardRequestDeleteRequest
    extends ServerRequestTask
{
    ////////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////////

    public CardRequestDeleteRequest(RequestListener listener, GCardPrivate card, GCardTicketPrivate cardTicket)
    {
        // Set the callback.
        this.listener = listener;

        // Remember the card id.
        _cardId = card.getId();

        // Remember the invite code.
        _inviteCode = cardTicket.getInviteCode();
    }

    ///////////////////////////////////////////////////////////////////////
    // ServerRequestTask Methods
    ///////////////////////////////////////////////////////////////////////

    public boolean url(StringBuilder buffer)
    {
        // Builds the path "cards/<cardId>/requests/<inviteCode>?activity=true" from the values
        // captured at construction.
        buffer.append("cards/");
        buffer.append(_cardId);
        buffer.append("/requests/");
        buffer.append(_inviteCode);
        buffer.append("?activity=true");
        return true;
    }

    /**
     * This is the same method type, 4, that CardMemberDeleteRequest and CardTicketDeleteRequest
     * return.
     */
    public int methodType()
    {
        // 4 selects the request method, as defined by ServerRequestTask.
        return 4;
    }

    ///////////////////////////////////////////////////////////////////////
    // Private Attributes
    ///////////////////////////////////////////////////////////////////////

    // The ID of the card.
    private String _cardId;

    // The invite code of the card ticket.
    private String _inviteCode;
}
