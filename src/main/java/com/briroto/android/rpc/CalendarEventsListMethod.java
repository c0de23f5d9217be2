/*
 * Turns calendar events into tickets and sends them as one RPC message; on the receiving side, it
 * decodes that message back into tickets for a listener. call reads the events, drops all-day
 * ones, names each ticket after its event with a fixed duration, and writes the list under "body"
 * with RpcTicketCodec.writeTicketArray. handle reverses this with RpcTicketCodec.parseTicketList
 * and passes the resulting vector to the consumer sink.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GCalendarEvent;
import com.briroto.android.lib.GTicketPrivate;

class CalendarEventsListMethod implements GRpcMethod {
    @Override
    public String getName() {
        return Helpers.staticString("calendar_events_list");
    }

    @Override
    public void call(GMessageGateway gateway, GConnection clientConnection, GArray<Object> args) {
        // Index 1 of args is expected to hold a GArray of GCalendarEvent; any other array type
        // there fails the cast.
        GArray<GCalendarEvent> calendarEvents = (GArray<GCalendarEvent>)args.at(1);
        int n = calendarEvents.length();
        GVector<GTicket> tickets = new GVector<GTicket>(n);
        for (int i = 0; i < n; ++i) {
            GCalendarEvent calendarEvent = calendarEvents.at(i);
            if (calendarEvent.isAllDay()) {
                // We ignore all-day events.
                continue;
            }

            // The cast requires toTicket to return a GTicketPrivate, so that the name and duration
            // setters below can be called.
            GTicketPrivate ticket = (GTicketPrivate)calendarEvent.toTicket();
            ticket.setName(calendarEvent.getTitle());
            ticket.setDuration(1800000); // 30 minutes default.
            tickets.addElement(ticket);
        }

        // When the array is empty or every event is all-day, nothing is sent at all, so the other
        // side receives no message rather than an empty list.
        if (tickets.length() == 0) {
            // There are no tickets to send to server.
            return;
        }

        GPrimitive message = RpcMessages.createMessage(this.getName());
        GPrimitive ticketsJson = CoreFactory.createPrimitive(1);
        RpcTicketCodec.writeTicketArray(tickets, ticketsJson);
        message.put(Helpers.staticString("body"), ticketsJson);
        gateway.sendData(clientConnection, message);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection serverConnection, GPrimitive message, GArray<Object> args) {
        GEventListener consumerSink = RpcMessages.consumerUnpackSink(args);

        GVector<GTicket> tickets = new GVector<GTicket>();
        GPrimitive ticketsJson = message.get(Helpers.staticString("body"));
        RpcTicketCodec.parseTicketList(tickets, ticketsJson);
        // A missing "body" leaves the vector empty, because parseTicketList returns at once on
        // null, but the listener is still called with that empty vector.
        consumerSink.eventsOccurred(null, 2, 1, tickets);
    }
}
