/*
 * Invite create request for the users/self/create_request endpoint. The constructor makes the
 * ticket the listener, sets fixed event ids and the invite's message, then loads the remaining
 * fields from the invite.
 */
package com.briroto.android.lib;

class CreateRequestJob extends InviteCreateRequest
{
    public CreateRequestJob(GBrirotoPrivate briroto, GTicketPrivate ticket, GInvitePrivate invite)
    {
        m_listener = ticket;
        m_baseEventId = 4;
        m_unavailableEventId = 131072;
        m_successEventId = 262144;
        m_failureEventId = 524288;
        m_ticket = null;
        m_invite = invite;
        m_briroto = briroto;
        m_text = invite.getMessage();
        loadFromInvite();
    }

    @Override
    public void appendBaseParams(StringBuilder uriBuilder)
    {
        uriBuilder.append("users/self/create_request");
    }
}
