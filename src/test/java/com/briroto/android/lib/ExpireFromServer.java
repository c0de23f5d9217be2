package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.lib.json.JsonParser;

/**
 * Stands for the server, which does not exist here: hands the SDK the server's "ok" answer to a
 * ticket's expire request (end_time a moment ago), parsed and processed as TicketExpireRequest
 * does with the real reply.
 */
public class ExpireFromServer
{
    public static boolean ok(GBriroto briroto, GTicket ticket)
    {
        long now = briroto.getTime();
        TicketExpireRequest request = new TicketExpireRequest((GBrirotoPrivate) briroto, ticket);
        JsonParser parser = new JsonParser();
        parser.pushHandler(request.getHandler(parser));
        parser.parse("{\"result\":\"ok\",\"response\":{\"end_time\":" + (now - 1) + "},\"meta\":{\"time\":" + now + "}}");
        parser.clearStack();
        return request.process();
    }
}
