/*
 * Builds a server request for the path "cards/invites/" followed by the given invite id, with
 * method type 1.
 */
package com.briroto.android.lib;

class CardInvites extends ServerRequestTask
{
    private String                              inviteId;

    public CardInvites(RequestListener listener, String inviteId)
    {
        // Store off params.
        this.listener = listener;
        this.inviteId = inviteId;
    }

    @Override
    public int methodType()
    {
        return 1;
    }

    @Override
    public boolean url(StringBuilder buffer)
    {
        buffer.append("cards/invites/");
        // A null inviteId is appended as the text "null" by StringBuilder.
        buffer.append(inviteId);
        return false;
    }
}
