/*
 * Requests the user's ticket list and merges the reply into the history manager. The constructor
 * snapshots history, sibling and viewer flags from `briroto`, and `url` turns them and the
 * constructor arguments into query parameters. The streaming `TicketsResponseHandler` reads the
 * result code at depth 1 and metadata at depth 2. It hands each ticket object at depth 4 to a
 * pushed `TicketParsers.TicketHandler`, collecting finished tickets into a `SyncResult`. `process`
 * passes that result on only when the server answered "ok", and `cancel` discards partial results
 * by swapping in a fresh handler.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;

class TicketsEndpoint extends BaseApiEndpoint
{
    private GBrirotoPrivate briroto;
    private boolean invites;
    private long minEndTime;
    private boolean historyRestored;
    private boolean siblingsAllowed;
    private boolean viewerTrackingEnabled;
    private TicketsResponseHandler ticketsResponse;


    /**
     * Reads the result code and metadata from the top levels and hands each ticket object to a
     * TicketParsers handler.
     */
    private static class TicketsResponseHandler extends JsonHandler
    {
        public InternalStructs.SyncResult result;
        /**
         * Handler for the ticket currently being parsed; its ticket is collected when the next
         * ticket object starts or the tickets array ends.
         */
        private TicketParsers.TicketHandler ticketRef;

        public TicketsResponseHandler()
        {
            result = new InternalStructs.SyncResult();
        }


        @Override
        public boolean primitive(int depth, GJsonPrimitive primitive)
        {
            // Only depths 1 and 2 are read; primitives at other depths are ignored and parsing
            // continues.
            switch (depth)
            {
                case 1:
                    if (key.equals("result"))
                    {
                        super.result = primitive.ownString(true);
                    }
                    break;
                case 2:
                    if (key.equals("time"))
                    {
                        time = primitive.getLong();
                    }
                    else if (key.equals("error"))
                    {
                        error = primitive.ownString(true);
                    }
                    else if (key.equals("error_detail"))
                    {
                        errorDetail = primitive.ownString(true);
                    }
                    break;
            }

            return true;
        }

        @Override
        public boolean startObject(int depth)
        {
            // Tickets
            if (4 == depth)
            {
                // The previous ticket is complete once the next object starts, so it is added
                // before a new handler replaces `ticketRef`.
                addCurrentTicket();
                ticketRef = new TicketParsers.TicketHandler(stack);
                stack.pushHandler(ticketRef, 1);
            }

            return true;
        }

        @Override
        public boolean endArray(int depth)
        {
            // End of the tickets array: add the last ticket.
            if (3 == depth)
            {
                addCurrentTicket();
            }

            return true;
        }

        @Override
        public boolean endObject(int depth)
        {
            if (1 == depth)
            {
                stack.popHandler();
            }

            return true;
        }


        private void addCurrentTicket()
        {
            // Make sure we have something to add.
            if (null == ticketRef)
            {
                return;
            }

            // Roll the ticket up in the return data.
            GTicketPrivate ticket = ticketRef.ticket;
            String id = ticket.getId();
            // Tickets without an id are dropped. When ids repeat, the list keeps every copy while
            // the map keeps the last one.
            if (Helpers.isEmpty(id))
            {
                return;
            }

            result.tickets.addElement(ticket);
            result.ticketsById.put(id, ticket);
            // Only the user's own tickets advance the last view time.
            if (ticket.isMine())
            {
                // Takes the maximum, so the latest time among the user's own tickets wins.
                result.lastViewTime = Math.max(result.lastViewTime, ticketRef.latestTime);
            }
        }
    }


    public TicketsEndpoint(GBrirotoPrivate briroto, boolean invites, long minEndTime)
    {
        this.briroto = briroto;
        this.invites = invites;
        this.minEndTime = minEndTime;
        this.historyRestored = briroto.isHistoryRestored();
        this.siblingsAllowed = this.briroto.areSiblingTicketsAllowed();
        this.viewerTrackingEnabled = this.briroto.isInviteViewersTrackingEnabled();
        // The same handler is stored twice: `response` for the base class's parsing and the typed
        // field so `process` can read `result`.
        response = ticketsResponse = new TicketsResponseHandler();
    }


    @Override
    public void cancel()
    {
        response = ticketsResponse = new TicketsResponseHandler();
    }

    @Override
    public int shouldAdd(GApiEndpoint endpoint)
    {
        // Not a tickets endpoint.
        if (!(endpoint instanceof TicketsEndpoint))
        {
            return 0;
        }

        // If invites and minEndTime are the same, group.
        TicketsEndpoint other = (TicketsEndpoint)endpoint;
        // Only another `TicketsEndpoint` with equal `invites` and `minEndTime` yields a nonzero
        // answer.
        return ((this.invites == other.invites) && (this.minEndTime == other.minEndTime)) ? 4 : 0;
    }

    @Override
    public boolean url(StringBuilder result)
    {
        // Build the URL.
        boolean hasParam = false;
        result.append("users/self/tickets");
        if (invites)
        {
            result.append("?invites=true&properties=true");
            if ( viewerTrackingEnabled
            )
            {
                result.append("&viewers=true");
            }
            hasParam = true;
        }
        if(!historyRestored)
        {
            result.append((hasParam) ? '&' : '?');
            result.append("state=active");
            hasParam = true;
        }
        if(siblingsAllowed)
        {
            result.append((hasParam)? '&' : '?');
            result.append("siblings=true");
            hasParam = true;
        }
        if (minEndTime > 0)
        {
            result.append((hasParam) ? '&' : '?');
            result.append("min_end_time=");
            result.append(minEndTime);
            hasParam = true;
        }

        return hasParam;
    }

    @Override
    public boolean process()
    {
        // Make sure server request succeeded.
        if (!getResult().equals("ok"))
        {
            return false;
        }

        // Process server response.
        ticketsResponse.result.expireLowerBound = minEndTime;
        ((GHistoryManagerPrivate)briroto.getHistoryManager()).syncedWithServer(ticketsResponse.result, invites);

        return true;
    }
}
