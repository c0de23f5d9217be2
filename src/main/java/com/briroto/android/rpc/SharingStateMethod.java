/*
 * Reports whether sharing is on. call runs on the side that holds the briroto, since
 * GetSharingStateMethod.handle invokes it there. It scans the history manager's leading active
 * tickets for the latest expiry and sends "sharing", "current_time" and, when a ticket was found,
 * "expire_time" under "arguments". handle passes those arguments unchanged to the consumer sink,
 * or does nothing when they are missing.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

class SharingStateMethod implements GRpcMethod {
    // GRpcMethod interface.
    @Override
    public String getName() {
        return SharingStateMethod.sharingStateName();
    }

    public static String sharingStateName() {
        return Helpers.staticString("sharing_state");
    }

    @Override
    public void call(GMessageGateway gateway, GConnection serverConnection, GArray<Object> args) {
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(args);
        GArray<GTicket> tickets = briroto.getHistoryManager().getTickets();
        int numTickets = tickets.length();
        GTicket lastExpiringTicket = null;
        long expireTime = 0;
        for (int i = 0; i < numTickets; ++i) {
            GTicket ticket = tickets.at(i);
            if (!ticket.isActive()) {
                // We assume array indices are sorted by active state.
                // Early out when the ticket is no longer active.
                break;
            }

            long ticketExpireTime = ticket.getExpireTime();
            // The comparison is strict and starts from 0. With expire times 500, 900 and 900, the
            // first ticket expiring at 900 is kept. A ticket expiring at 0 or earlier never sets
            // lastExpiringTicket, so expire_time is then left out.
            if (expireTime < ticketExpireTime) {
                expireTime = ticketExpireTime;
                lastExpiringTicket = ticket;
            }
        }

        // expire_time is included only when an active ticket was found.
        // Send this information back to the user.
        GPrimitive message = RpcMessages.createMessage(this.getName());
        GPrimitive messageArguments = CoreFactory.createPrimitive(2);
        messageArguments.put(Helpers.staticString("sharing"), briroto.isSharing());
        messageArguments.put(Helpers.staticString("current_time"), briroto.getTime());
        if (lastExpiringTicket != null) {
            messageArguments.put(Helpers.staticString("expire_time"), expireTime);
        }
        message.put(Helpers.staticString("arguments"), messageArguments);
        gateway.sendData(serverConnection, message);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection serverConnection, GPrimitive message, GArray<Object> args) {
        GEventListener consumerSink = RpcMessages.consumerUnpackSink(args);
        GPrimitive sharing_state_arguments = message.get(Helpers.staticString("arguments"));
        // A message without "arguments" raises no event.
        if (sharing_state_arguments == null) {
            return;
        }
        consumerSink.eventsOccurred(null, 2, 1024, sharing_state_arguments);
    }
}
