/*
 * Sends phone favorites to the peer as tickets. call converts each phone favorite into a ticket,
 * names it after the favorite and gives it a fixed duration, then sends the tickets as one array.
 * handle parses the array and passes the tickets to the consumer's event sink.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GPhoneFavorite;
import com.briroto.android.lib.GTicketPrivate;

class PhoneFavoritesListMethod implements GRpcMethod {
    @Override
    public String getName() {
        return Helpers.staticString("phone_favorites_list");
    }

    @Override
    public void call(GMessageGateway gw, GConnection c, GArray<Object> args) {
        GArray<GPhoneFavorite> phoneFavorites = (GArray<GPhoneFavorite>)args.at(1);
        int numPhoneFavorites = phoneFavorites.length();
        GVector<GTicket> tickets = new GVector<GTicket>(numPhoneFavorites);
        for (int i=0; i<numPhoneFavorites; i++) {
            GPhoneFavorite phoneFavorite = phoneFavorites.at(i);
            GTicketPrivate ticket = (GTicketPrivate)phoneFavorite.toTicket();
            ticket.setName(phoneFavorite.getName());
            // Every ticket gets the same duration, 30 * 60 * 1000 = 1,800,000.
            ticket.setDuration(30 * 60 * 1000);
            tickets.addElement(ticket);
        }
        // An empty phone favorites list sends nothing, so the peer never receives an empty list
        // from this method.
        if (tickets.length() == 0) {
            return;
        }

        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive body = CoreFactory.createPrimitive(1);
        RpcTicketCodec.writeTicketArray(tickets, body);
        message.put(Helpers.staticString("body"), body);
        gw.sendData(c, message);
    }

    @Override
    public void handle(GMessageGateway gw, GConnection c, GPrimitive message, GArray<Object> sinks) {
        GEventListener sink = RpcMessages.consumerUnpackSink(sinks);
        GVector<GTicket> tickets = new GVector<GTicket>();
        GPrimitive body = message.get(Helpers.staticString("body"));
        // There is no body check here; the body, possibly null, goes straight to the codec.
        RpcTicketCodec.parseTicketList(tickets, body);
        sink.eventsOccurred(null, 2, 4, tickets);
    }
}
