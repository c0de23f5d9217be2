/*
 * Lists the tickets held by the shared history manager, one row titled "Ticket" per entry, in the
 * order the enumeration returns them.
 */
package com.briroto.android.debug.views;

import com.briroto.android.api.GTicket;
import com.briroto.android.debug.ActivityOMExplorer;
import com.briroto.android.lib.DebugFormatter;
import com.briroto.android.lib.GHistoryManagerPrivate;
import com.briroto.android.lib.GTicketPrivate;

import java.util.Enumeration;

public class ActivityOMTickets extends ActivityOMListBase
{
    public void update() throws Exception
    {
        items.clear();
        try
        {
            // The history manager is cast to GHistoryManagerPrivate to reach getTickets.
            Enumeration<GTicket> tickets = ((GHistoryManagerPrivate) ActivityOMExplorer._briroto.getHistoryManager()).getTickets().elements();
            while (tickets.hasMoreElements())
            {
                // A ticket that is not a GTicketPrivate throws a ClassCastException and ends the
                // rebuild early.
                GTicketPrivate ticket = (GTicketPrivate) tickets.nextElement();
                final ItemInfo item = new ItemInfo();
                item._title = "Ticket";
                item._data = DebugFormatter.ticket(ticket, ActivityOMExplorer._briroto);
                items.add(item);
            }
        }
        finally
        {
            // Notifies the adapter even on failure, so the rows added before the error stay
            // visible.
            adapter.notifyDataSetChanged();
        }
    }
}
