/*
 * Builds the server request that creates an invite under a ticket, then on success tells the
 * ticket's parent and, for type 7 with public-group auto-watch enabled in config, views the group
 * at m_address.
 */
package com.briroto.android.lib;

class CreateInviteJob extends InviteCreateRequest
{
    public CreateInviteJob(GTicketPrivate ticket, GInvitePrivate invite, GBrirotoPrivate briroto)
    {
        m_listener    = ticket;
        m_baseEventId  = 4;
        m_unavailableEventId = 4096;
        m_successEventId  = 8192;
        m_failureEventId = 65536;

        m_ticket  = ticket;
        m_invite  = invite;
        m_briroto = briroto;
        m_text    = ticket.getMessage();
        m_ticketId = ticket.getId();

        // Runs last, once m_invite and the ticket fields have been assigned.
        loadFromInvite();
    }

    @Override
    public void appendBaseParams(StringBuilder sb)
    {
        // For ticket id "t1" the path becomes "tickets/t1/create_invite".
        sb.append("tickets/");
        sb.append(m_ticketId);
        sb.append("/create_invite");
    }

    @Override
    public void afterSuccess()
    {
        // notify all listeners the invite has been created on the server
        m_ticket.getParent().inviteCreated(m_ticket, m_invite);

        // auto watch public groups we have created
        if ((7 == m_typeInternal) &&
            m_briroto.getConfig().isPublicGroupAutoWatched())
        {
            m_briroto.getGroupManager().viewGroup(m_address);
        }
    }

    private String m_ticketId;
}
