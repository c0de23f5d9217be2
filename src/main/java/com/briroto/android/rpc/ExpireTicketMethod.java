/*
 * Expires tickets on request. call sends expire_ticket with an optional id argument. handle looks
 * the ticket up in the history manager by id or, failing that, by invite code, and expires it. A
 * failed lookup is answered with an error_response through the connection's protocol, and a
 * message with no arguments at all expires the active tickets at the head of the history list.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

class ExpireTicketMethod implements GRpcMethod {
    @Override
    public String getName() {
        return Helpers.staticString("expire_ticket");
    }

    @Override
    public void call(GMessageGateway gw, GConnection c, GArray<Object> args) {
        // A null or empty args array is allowed and yields a message without arguments, which the
        // handler treats as expire all.
        String id = args != null && args.length() > 0 ? (String)args.at(0) : null;
        GPrimitive message = RpcMessages.createMessage(getName());
        if (id != null) {
            GPrimitive arguments = CoreFactory.createPrimitive(2);
            arguments.put(Helpers.staticString("id"), id);
            message.put(Helpers.staticString("arguments"), arguments);
        }
        gw.sendData(c, message);
    }

    @Override
    public void handle(GMessageGateway gw, GConnection c, GPrimitive message, GArray<Object> sinks) {
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(sinks);
        GHistoryManager historyManager = briroto.getHistoryManager();

        GTicket ticket = null;
        GPrimitive arguments = message.get(Helpers.staticString("arguments"));
        if (arguments != null) {
            String id = arguments.getString(Helpers.staticString("id"));
            // An id takes precedence; the invite code is only read when id is absent.
            if (id != null) {
                ticket = historyManager.findTicketByTicketId(id);
                if (ticket == null) {
                    GPrimitive error = CoreFactory.createPrimitive(RpcErrors.TICKET_ID_NOT_FOUND());
                    // The error reply carries this method's name, the error code and the id that
                    // failed, and the handler then returns without expiring anything.
                    c.getProtocol().call(gw, c, ErrorResponseMethod.errorResponseName(), RpcMessages.packParameters(getName(), error, id));
                    return;
                }
            } else {
                String inviteCode = arguments.getString(Helpers.staticString("code"));
                // An arguments object with neither id nor code is rejected with an error; only a
                // message with no arguments object reaches expire all.
                if (inviteCode == null) {
                    GPrimitive error = CoreFactory.createPrimitive(RpcErrors.CODE_OR_ID_REQUIRED());
                    c.getProtocol().call(gw, c, ErrorResponseMethod.errorResponseName(), RpcMessages.packParameters(getName(), error, null));
                    return;
                }
                ticket = historyManager.findTicketByInviteCode(inviteCode);
                if (ticket == null) {
                    GPrimitive error = CoreFactory.createPrimitive(RpcErrors.INVITE_CODE_NOT_FOUND());
                    c.getProtocol().call(gw, c, ErrorResponseMethod.errorResponseName(), RpcMessages.packParameters(getName(), error, inviteCode));
                    return;
                }
            }
        }
        if (ticket != null) {
            expireTicket(briroto, ticket);
        } else {
            expireAllTickets(briroto);
        }
    }

    public static void expireTicket(GBrirotoPrivate briroto, GTicket ticket) {
        ticket.expire();
    }

    /**
     * Walks the history list from the start and stops at the first inactive ticket, so with states
     * active, active, inactive, active only the first two are expired.
     */
    public static void expireAllTickets(GBrirotoPrivate briroto) {
        GArray<GTicket> tickets = briroto.getHistoryManager().getTickets();
        int size = tickets.length();
        for (int i = 0; i < size; i++) {
            GTicket ticket = tickets.at(i);
            if (ticket.isActive()) {
                ticket.expire();
            } else {
                break;
            }
        }
    }
}
