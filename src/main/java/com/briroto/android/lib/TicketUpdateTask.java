/*
 * Fetches one ticket from the server and reconciles it with local history. The URL asks for the
 * ticket with properties and invites, plus viewers when tracking is enabled. UpdateResultHandler
 * reads the result and error fields and hands the response object to a ticket parser. process then
 * merges the parsed ticket into the stored one, adds it as new, or removes the stored ticket on
 * failure.
 */
package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonPrimitive;

class TicketUpdateTask extends BaseApiEndpoint
{
    public static class UpdateResultHandler extends JsonHandler
    {
        public TicketParsers.TicketHandler responseHandler;

        public UpdateResultHandler()
        {
        }

        /**
         * Depth 1 gives the top-level result; at depth 2 time, error and error_detail are taken
         * from whichever object holds them.
         */
        public boolean primitive(int depth, GJsonPrimitive pri)
        {
            // Is this interesting?
            switch (depth)
            {
                case 1:
                {
                    // Grab the result
                    if (key.equals("result"))
                    {
                        result = pri.ownString(true);
                    }
                    break;
                }

                case 2:
                    // Handle the time
                    if (key.equals("time"))
                    {
                        time = pri.getLong();
                    }
                    else if (key.equals("error"))
                    {
                        error = pri.ownString(true);
                    }
                    else if (key.equals("error_detail"))
                    {
                        errorDetail = pri.ownString(true);
                    }
                    break;
            }
            return true;
        }

        public boolean startObject(int depth)
        {
            // Handle response object
            if ((2 == depth) && (key.equals("response")))
            {
                // Set up the handler to build the ticket
                TicketParsers.TicketHandler handler = new TicketParsers.TicketHandler(stack);
                responseHandler = handler;
                stack.pushHandler(handler, 1);
            }

            return true;
        }

        public boolean endObject(int depth)
        {
            if (1 == depth)
            {
                // Remove the handler
                stack.popHandler();
            }
            return true;
        }
    }

    /**
     * fetch decides whether a ticket missing from history gets added; the viewers setting is read
     * once here, so a later change does not alter this task's URL.
     */
    public TicketUpdateTask(GBrirotoPrivate briroto, GTicketPrivate ticket, boolean fetch)
    {
        m_briroto = briroto;
        m_ticket = ticket;
        m_create = fetch;
        m_ticketId = ticket.getId();
        m_viewers = m_briroto.isInviteViewersTrackingEnabled();
        m_current = new UpdateResultHandler();
        response = m_current;
    }
    private GBrirotoPrivate m_briroto;
    private GTicketPrivate m_ticket;
    private boolean m_create;
    private String m_ticketId;
    private boolean m_viewers;
    private UpdateResultHandler m_current;

    @Override
    public void cancel()
    {
        // Create a new handler
        m_current = new UpdateResultHandler();
        // A fresh handler drops any partially parsed result from the cancelled attempt.
        response = m_current;
    }

    @Override
    public boolean process()
    {
        // Did everything go okay?
        if (m_current.result.equals("ok"))
        {
            // Look it up
            GHistoryManagerPrivate history = (GHistoryManagerPrivate)(m_briroto.getHistoryManager());
            m_ticket = (GTicketPrivate)history.findTicketByTicketId(m_ticketId);

            // Did we find it?
            if (null == m_ticket)
            {
                // Replace with newly created ticket
                m_ticket = m_current.responseHandler.ticket;

                // Need to add it to history?
                if (m_create)
                {
                    history.addTicket(m_ticket);
                }
            }
            else
            {
                m_ticket.merge(m_current.responseHandler.ticket, m_briroto, true, true);
            }
            return true;
        }
        else
        {
            // Look it up
            GHistoryManagerPrivate history = (GHistoryManagerPrivate)(m_briroto.getHistoryManager());
            // Any result other than ok removes a stored ticket with this id from history, and the
            // task reports false.
            GTicketPrivate found = (GTicketPrivate)history.findTicketByTicketId(m_ticketId);

            // Did we find it?
            if (null != found)
            {
                // Remove the ticket from history
                history.removeTicket(found);
            }
        }

        return false;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        // Build the URL
        url.append("tickets/");
        url.append(m_ticketId);
        // Example: id 7 with viewers enabled gives
        // tickets/7?properties=true&invites=true&viewers=true.
        url.append("?properties=true&invites=true");
        if (m_viewers)
        {
            url.append("&viewers=true");
        }
        return true;
    }
}
