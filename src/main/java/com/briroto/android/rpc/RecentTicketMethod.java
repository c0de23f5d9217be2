/*
 * Sends one ticket in detailed form and rebuilds it on the receiving side. call writes the ticket
 * at args index 1, in full or minimized form according to the boolean at index 2. handle parses
 * the body into a new ticket and passes it to the consumer's event sink.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.LibFactory;

class RecentTicketMethod implements GRpcMethod {
    @Override
    public String getName() {
        return Helpers.staticString("recent_ticket");
    }

    @Override
    public void call(GMessageGateway gw, GConnection c, GArray<Object> args) {
        // The briroto instance is unpacked and then not used; the ticket and the minimized flag
        // come from indices 1 and 2.
        RpcMessages.providerUnpackBriroto(args);
        GTicket ticket = (GTicket) args.at(1);
        boolean minimized = ((GPrimitive)args.at(2)).getBool();
        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive body = CoreFactory.createPrimitive(2);
        RpcTicketCodec.writeTicketDetailed(ticket, body, minimized);
        message.put(Helpers.staticString("body"), body);
        gw.sendData(c, message);
    }

    @Override
    public void handle(GMessageGateway gw, GConnection c, GPrimitive message, GArray<Object> sinks) {
        GEventListener sink = RpcMessages.consumerUnpackSink(sinks);

        // The ticket is created before the body check, so a message without a body discards it and
        // fires no event.
        GTicketPrivate ticket = LibFactory.createTicket(false);
        GPrimitive body = message.get(Helpers.staticString("body"));
        if (body == null) {
            return;
        }
        RpcTicketCodec.parseTicket(ticket, body);
        sink.eventsOccurred(null, 2, 1024 * 4, ticket);
    }
}
