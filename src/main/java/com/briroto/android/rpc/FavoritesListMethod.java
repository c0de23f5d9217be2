/*
 * Syncs the favorites list over RPC. call serializes each ticket from the favorites manager into a
 * body array and attaches an encoded preview image when the ticket holds a drawable under context
 * key 983041. handle rebuilds tickets from that array, decodes each preview back onto the same
 * context key, and passes the list to the consumer's event sink.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.LibFactory;

class FavoritesListMethod implements GRpcMethod {
    /**
     * Appends to the caller's vector rather than returning a new one; a null body leaves the
     * vector unchanged.
     */
    public static void parseTicketList(GVector<GTicket> tickets, GPrimitive body) {
        if (body == null) {
            return;
        }
        int length = body.size();
        for (int i=0; i<length; ++i) {
            GPrimitive ticketData = body.get(i);
            GTicketPrivate ticket = LibFactory.createTicket(false);
            RpcTicketCodec.parseTicket(ticket, ticketData);
            // The ticket is kept even when its preview is missing or fails to decode; only the
            // drawable is left off.
            tickets.addElement(ticket);

            GPrimitive preview = ticketData.get(Helpers.staticString("preview"));
            if (preview != null) {
                GDrawable drawable = DrawableCodec.decodeDrawable(preview.getString(Helpers.staticString("data")));
                if (drawable != null) {
                    ticket.associateContext(983041L, drawable);
                }
            }
        }
    }

    /**
     * Appends one primitive per favorite to store, in favorites-manager order; a ticket without a
     * drawable, or whose drawable fails to encode, is written without a preview key.
     */
    public static void writeFavorites(GBrirotoPrivate briroto, GPrimitive store) {
        GArray<GTicket> items = briroto.getFavoritesManager().getFavorites();
        int size = items.length();
        for(int i = 0; i < size; i++) {
            GTicket ticket = items.at(i);
            GPrimitive prim = CoreFactory.createPrimitive(2);
            RpcTicketCodec.writeTicket(ticket, prim);
            store.put(prim);
            GDrawable drawable = (GDrawable)ticket.getContext(983041L);
            if (drawable != null) {
                String data = DrawableCodec.encodeDrawable(drawable);
                if (data != null) {
                    GPrimitive preview = CoreFactory.createPrimitive(2);
                    DrawableCodec.packImageData(data, preview);
                    prim.put(Helpers.staticString("preview"), preview);
                }
            }
        }
    }

    @Override
    public String getName() {
        return Helpers.staticString("favorites_list");
    }

    @Override
    public void call(GMessageGateway gw, GConnection c, GArray<Object> args) {
        // Here args carry the provider's briroto instance, which supplies the favorites, rather
        // than request parameters.
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(args);
        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive body = CoreFactory.createPrimitive(1);
        writeFavorites(briroto, body);
        message.put(Helpers.staticString("body"), body);
        gw.sendData(c, message);
    }

    @Override
    public void handle(GMessageGateway gw, GConnection c, GPrimitive message, GArray<Object> sinks) {
        GEventListener sink = RpcMessages.consumerUnpackSink(sinks);
        GVector<GTicket> tickets = new GVector<GTicket>();
        parseTicketList(tickets, message.get(Helpers.staticString("body")));
        sink.eventsOccurred(null, 2, 8, tickets);
    }
}
