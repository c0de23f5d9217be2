/*
 * Asks the server to hand a ticket to the current user and merges the returned ticket locally. The
 * constructor captures the ticket id and whether viewer tracking is on, so url() always requests
 * properties and invites and adds viewers only when tracking was on at construction. The same
 * UpdateResultHandler is kept as m_result and as the inherited response, so process() can read its
 * typed fields.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

class TakeOwnershipJob extends BaseRequest
{
    private GBrirotoPrivate m_briroto;
    private GTicketPrivate  m_ticket;
    private String          m_ticketId;

    private boolean         m_viewersTrackingEnabled;

    private TicketUpdateTask.UpdateResultHandler m_result;

    public TakeOwnershipJob(GBrirotoPrivate briroto, GTicketPrivate ticket)
    {
        m_briroto = briroto;
        m_ticket = ticket;

        m_ticketId = ticket.getId();

        m_viewersTrackingEnabled = m_briroto.isInviteViewersTrackingEnabled();

        m_result = new TicketUpdateTask.UpdateResultHandler();
        response = m_result;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("tickets/");
        url.append(m_ticketId);
        url.append("/take_ownership?properties=true&invites=true");

        if (m_viewersTrackingEnabled)
        {
            url.append("&viewers=true");
        }

        return true;
    }

    @Override
    public void cancel()
    {
        // Both references are replaced together so process() and the base class keep reading the
        // same handler.
        m_result = new TicketUpdateTask.UpdateResultHandler();
        response = m_result;
    }

    @Override
    public boolean process()
    {
        if (m_result.result.equals("ok"))
        {
            m_ticket.merge(m_result.responseHandler.ticket, m_briroto, true, true);

            // isMine() is checked after the merge, so it reflects the ticket the server returned;
            // route and travel mode are updated only when those properties are already set.
            if (m_ticket.isMine())
            {
                // Update route and travel mode if they are set
                if ((null != m_ticket.getProperty(0L, Helpers.staticString("route"))))
                {
                    m_ticket.updateRoute(null);
                }
                if ((null != m_ticket.getProperty(0L, Helpers.staticString("travel_mode"))))
                {
                    m_ticket.updateTravelMode(null);
                }

                // Update meta data
                GHistoryManagerPrivate historyManager = (GHistoryManagerPrivate)m_briroto.getHistoryManager();
                // The latest time from the response becomes the history's last view time before
                // the order is recalculated.
                historyManager.setLastViewTime(m_result.responseHandler.latestTime);

                historyManager.orderChanged();
                m_ticket.updateWatchingState();

                m_briroto.okToPost();
            }
            else
            {
                // Notify ticket listeners
                m_ticket.eventsOccurred(m_briroto, 4, 33554432, m_ticket);
            }

            return true;
        }

        return false;
    }
}
