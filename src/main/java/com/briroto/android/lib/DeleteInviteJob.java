/*
 * Deletes one invite on the server and applies the outcome to the local ticket. The constructor
 * captures the invite code for url() and moves the invite to state 5 at once. process() then reads
 * the response handler: on an ok result it sets state 6, removes the invite from its ticket and
 * signals ticket listeners, while any other result stores the error, sets state 9 and signals with
 * a different code.
 */
package com.briroto.android.lib;

class DeleteInviteJob extends BaseRequest
{
    private GBrirotoPrivate m_briroto;
    private GTicketPrivate  m_ticket;
    private GInvitePrivate  m_invite;
    private String          m_inviteCode;

    public DeleteInviteJob(GBrirotoPrivate briroto, GTicketPrivate ticket, GInvitePrivate invite)
    {
        m_briroto = briroto;
        m_ticket = ticket;
        m_invite = invite;
        m_inviteCode = invite.getCode();

        m_invite.setState(5);

        response = new ServerResponseHandler();
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("invites/");
        url.append(m_inviteCode);
        url.append("/delete");

        return false;
    }

    @Override
    public void cancel()
    {
        response = new ServerResponseHandler();
    }

    @Override
    public boolean process()
    {
        if (response.result.equals("ok"))
        {
            m_invite.setState(6);

            m_ticket.removeInvite(m_invite, true);
            m_ticket.eventsOccurred(m_briroto, 4, 32768, m_ticket);

            return true;
        }

        m_invite.setError(new ConfirmResult(1, response.error, response.errorDetail));
        m_invite.setState(9);

        m_ticket.eventsOccurred(m_briroto, 4, 65536, m_ticket);

        return false;
    }

}
