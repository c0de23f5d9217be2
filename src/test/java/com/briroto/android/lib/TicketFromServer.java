package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.lib.json.JsonParser;

/**
 * Stands for the server, which does not exist here: answers the create_ticket request of a ticket
 * being sent with the ticket's id, as TicketCreateJob parses and processes the server's reply.
 */
public class TicketFromServer
{
    public static boolean created(GBriroto briroto, GTicket ticket, String id)
    {
        TicketCreateJob job = new TicketCreateJob((GBrirotoPrivate) briroto, (GTicketPrivate) ticket);
        JsonParser parser = new JsonParser();
        parser.pushHandler(job.getHandler(parser));
        parser.parse("{\"result\":\"ok\",\"response\":{\"id\":\"" + id + "\",\"start_time\":" + ticket.getStartTime()
            + ",\"end_time\":" + ticket.getExpireTime() + ",\"properties\":[]},\"meta\":{\"time\":" + briroto.getTime() + "}}");
        parser.clearStack();
        return job.process();
    }
}
