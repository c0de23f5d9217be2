package com.briroto.android.lib;

import com.briroto.android.api.GCard;

/**
 * Deletes the own request on a card, so the card stops requesting.
 */
class CardRequestTask extends ServerRequestTask
{
    /**
     * Only the ID is kept, so later changes to the card object do not alter this request.
     */
    private String m_cardId;

    public CardRequestTask(RequestListener listener, GCard card)
    {
        this.listener = listener;
        m_cardId = card.getId();
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("cards/");
        url.append(m_cardId);
        url.append("/request?activity=true");

        // True because the URL already holds "?activity=true".
        return true;
    }

    @Override
    public int methodType()
    {
        return (4);
    }
}
