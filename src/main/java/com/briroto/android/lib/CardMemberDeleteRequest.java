/*
 * The request path is built from the ids of both the card and the member, read when url() runs.
 * For example, card "c1" and member "m9" give "cards/c1/members/m9?activity=true".
 */
package com.briroto.android.lib;

/**
 * Deletes a card member, asking for activity data in the response.
 */
class CardMemberDeleteRequest extends ServerRequestTask
{
    public CardMemberDeleteRequest(RequestListener listener, GCardPrivate card, GCardMemberPrivate cardMember)
    {
        this.listener = listener;
        m_card = card;
        m_cardMember = cardMember;
    }

    @Override
    public boolean url(StringBuilder builder)
    {
        builder.append("cards/");
        builder.append(m_card.getId());
        builder.append("/members/");
        builder.append(m_cardMember.getId());
        builder.append("?activity=true");
        return true;
    }

    @Override
    public int methodType()
    {
        // Method code 4, the same code GroupRouteDeleteRequest uses.
        return 4;
    }

    /*
     * Private
     */
    private GCardPrivate        m_card;
    private GCardMemberPrivate  m_cardMember;
}
