/*
 * Deletes a ticket on the server. The constructor marks the ticket with state 128, the request
 * path is tickets/<id>/delete, and process sets state 256, removes the ticket from history, and
 * returns true whatever the response held.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;

class DeleteTicketTask extends BaseRequest
{
    public DeleteTicketTask(GBrirotoPrivate briroto, GTicket ticket)
    {
        m_briroto = briroto;
        m_ticket = (GTicketPrivate)ticket;

        // Mark the ticket as being deleted
        m_ticket.setState(128);

        // response and m_result point at the same fresh handler.
        response = m_result = new ServerResponseHandler();
    }

    @Override
    public void cancel()
    {
        // Cancelling discards whatever was collected by giving both fields a new handler, just as
        // the constructor does.
        response = m_result = new ServerResponseHandler();
    }

    @Override
    public boolean process()
    {
        // Mark the ticket as deleted
        m_ticket.setState(256);

        // Remove the deleted ticket from history
        if (null != m_ticket.getBriroto()) {
            ((GHistoryManagerPrivate)m_briroto.getHistoryManager()).removeTicket(m_ticket);
        }

        // Always treat as successful
        return true;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("tickets/");
        url.append(m_ticket.getId());
        url.append("/delete");
        return false;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    private GBrirotoPrivate m_briroto;
    private GTicketPrivate  m_ticket;
    private ServerResponseHandler m_result;
}
