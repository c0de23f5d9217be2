package com.briroto.android.lib;

class CreateRequestJob extends InviteCreateRequest
{
    /**
     * The ticket is the event sink, while m_ticket stays null for this job.
     */
    public CreateRequestJob(GBrirotoPrivate briroto, GTicketPrivate ticket, GInvitePrivate invite)
    {
        eventSink = ticket;
        baseEventId = 4;
        createOnlyEventId = 131072;
        serverEventId = 262144;
        errorEventId = 524288;
        m_ticket = null;
        m_invite = invite;
        m_briroto = briroto;
        m_text = invite.getMessage();
        loadFromInvite();
    }

    @Override
    public void appendBaseParams(StringBuilder uriBuilder)
    {
        // Appends only the endpoint path; the base URL is added by the caller.
        uriBuilder.append("users/self/create_request");
    }
}
