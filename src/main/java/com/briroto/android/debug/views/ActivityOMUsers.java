/*
 * Lists every user of the shared user manager, each followed directly by rows for that user's
 * tickets, with all text formatted by DebugFormatter. The rows form one flat list: user A with two
 * tickets, then user B with none, gives User, Ticket, Ticket, User.
 */
package com.briroto.android.debug.views;

import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.debug.ActivityOMExplorer;
import com.briroto.android.lib.DebugFormatter;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.GUserPrivate;

import java.util.Enumeration;

public class ActivityOMUsers extends ActivityOMListBase implements ActivityOMBase
{
    public void update() throws Exception
    {
        items.clear();
        try
        {
            Enumeration<GUser> users = ActivityOMExplorer._briroto.getUserManager().getUsers().elements();
            while (users.hasMoreElements())
            {
                final ItemInfo item = new ItemInfo();
                item._title = "User";
                // The user is cast to GUserPrivate, which both the formatter call and getTickets
                // need.
                GUserPrivate user = (GUserPrivate) users.nextElement();
                item._data = DebugFormatter.user(user, ActivityOMExplorer._briroto);
                items.add(item);
                // Ticket rows are added right after their user's row, so the row order shows which
                // user owns each ticket.
                Enumeration<GTicket> tickets = user.getTickets().elements();
                while (tickets.hasMoreElements())
                {
                    GTicketPrivate ticket = (GTicketPrivate) tickets.nextElement();
                    final ItemInfo item2 = new ItemInfo();
                    item2._title = "Ticket";
                    item2._data = DebugFormatter.ticket(ticket, ActivityOMExplorer._briroto);
                    items.add(item2);
                }
            }
        }
        finally
        {
            // Runs even after a failure, so the list cleared at the start is refreshed with
            // whatever rows were added.
            adapter.notifyDataSetChanged();
        }
    }
}
