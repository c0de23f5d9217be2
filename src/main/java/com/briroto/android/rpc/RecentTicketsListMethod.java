/*
 * Sends the recent ticket history, limited to the last two days, and rebuilds it on the receiving
 * side. call filters the history manager's tickets by age and by the consumer's protocol version,
 * then writes them with the minimized and cards-and-hidden flags from args. handle parses the list
 * and passes it to the consumer's event sink.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

class RecentTicketsListMethod implements GRpcMethod {
    @Override
    public String getName() {
        return Helpers.staticString("recent_tickets_list");
    }

    @Override
    public void call(GMessageGateway gw, GConnection c, GArray<Object> args) {
        GBriroto briroto = RpcMessages.providerUnpackBriroto(args);
        boolean minimized = ((GPrimitive)args.at(1)).getBool();
        boolean withCardsAndHidden = ((GPrimitive)args.at(2)).getBool();
        // Consumers reporting a version below 1.6 get every ticket that has a card_id property
        // skipped.
        boolean withoutCards = c.getProtocol().getConsumerVersion() < 1.6;
        // get the tickets, filter out by 48 hours of data.  note that
        // this assumes that the tickets are in reverse order by start time.  further
        // consideration should be applied if that assumption no longer holds.
        GArray<GTicket> tickets = briroto.getHistoryManager().getTickets();
        int length = tickets.length();
        GVector<GTicket>filtered = new GVector<GTicket>(length);
        for (int i=0; i<length; i++) {
            GTicket ticket = tickets.at(i);
            // Card tickets are skipped with continue, so they never end the scan, even when older
            // than the cutoff.
            if (withoutCards && (ticket.getProperty(0L, Helpers.staticString("card_id")) != null)) {
                continue;
            }
            // 1000 * 60 * 60 * 24 * 2 = 172,800,000, which still fits in an int; the first ticket
            // starting at or before now minus that amount ends the loop, since all later tickets
            // are taken to be older.
            if (ticket.getStartTime() <= briroto.getTime() - 1000 * 60 * 60 * 24 * 2) {
                break;
            }
            filtered.addElement(ticket);
        }
        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive body = CoreFactory.createPrimitive(1);
        RpcTicketCodec.writeTicketArrayFiltered(filtered, body, minimized, withCardsAndHidden);
        message.put(Helpers.staticString("body"), body);
        gw.sendData(c, message);
    }

    @Override
    public void handle(GMessageGateway gw, GConnection c, GPrimitive message, GArray<Object> sinks) {
        GEventListener sink = RpcMessages.consumerUnpackSink(sinks);
        GVector<GTicket> tickets = new GVector<GTicket>();
        GPrimitive body = message.get(Helpers.staticString("body"));
        // A message without a body fires no event.
        if (body == null) {
            return;
        }
        RpcTicketCodec.parseTicketList(tickets, body);
        sink.eventsOccurred(null, 2, 2048, tickets);
    }
}
