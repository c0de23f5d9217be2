/*
 * Applies requested changes to an existing ticket. call writes the ticket from slot 0 with
 * writeTicketExtended, passing the long held in slot 1 as its last argument, and sends it as
 * modify_ticket. handle parses the body into a fresh ticket and finds the stored ticket with the
 * same id in the history manager. It then merges invites and either extends the stored ticket or
 * modifies its duration, message and destination. Each validation failure is answered through the
 * connection protocol's error response method, with this method's name, the error and, for a
 * missing ticket, the id.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.LibFactory;

/*package*/ class ModifyTicketMethod implements GRpcMethod
{
    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters) {
        GTicket ticket = (GTicket)parameters.at(0);
        GPrimitive data = (GPrimitive)parameters.at(1);

        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive body = CoreFactory.createPrimitive(2);
        RpcTicketCodec.writeTicketExtended(ticket, body, false, data.getLong());
        message.put(Helpers.staticString("body"), body);

        gateway.sendData(connection, message);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> parameters) {
        GBriroto briroto = RpcMessages.providerUnpackBriroto(parameters);

        GPrimitive body = message.get(Helpers.staticString("body"));
        if (null == body) {
            // A missing body is reported as INVALID_BODY rather than ignored.
            GPrimitive error = CoreFactory.createPrimitive(RpcErrors.INVALID_BODY());
            GArray<Object> errorParams = RpcMessages.packParameters(getName(), error, null);
            GProtocol protocol = connection.getProtocol();
            protocol.call(gateway, connection, ErrorResponseMethod.errorResponseName(), errorParams);
            return;
        }

        GTicketPrivate parsed = LibFactory.createTicket(false);
        // parseTicket returns a non-null string on failure, and that string is sent back as the
        // error text itself.
        String errorMessage = RpcTicketCodec.parseTicket(parsed, body);
        if (null != errorMessage) {
            GPrimitive error = CoreFactory.createPrimitive(errorMessage);
            GArray<Object> errorParams = RpcMessages.packParameters(getName(), error, null);
            GProtocol protocol = connection.getProtocol();
            protocol.call(gateway, connection, ErrorResponseMethod.errorResponseName(), errorParams);
            return;
        }

        GTicket existing = briroto.getHistoryManager().findTicketByTicketId(parsed.getId());
        if (null == existing) {
            GPrimitive error = CoreFactory.createPrimitive(RpcErrors.TICKET_ID_NOT_FOUND());
            GArray<Object> errorParams = RpcMessages.packParameters(getName(), error, parsed.getId());
            GProtocol protocol = connection.getProtocol();
            protocol.call(gateway, connection, ErrorResponseMethod.errorResponseName(), errorParams);
            return;
        }

        GArray<GInvite> invites = parsed.getInvites();
        // Invites are added one at a time and only when canAddInvite approves, so rejected ones
        // are skipped without an error. This merge runs before the extend_for check, so it stays
        // in effect even when that check then fails.
        for (int i=0; i<invites.length(); i++) {
            GInvite invite = invites.at(i);
            if (existing.canAddInvite(invite)) {
                existing.addInvite(invite);
            }
        }

        if (body.hasKey(Helpers.staticString("extend_for")) && !body.get(Helpers.staticString("extend_for")).isLong()) {
            GPrimitive error = CoreFactory.createPrimitive(RpcErrors.INVALID_EXTEND_FOR());
            GArray<Object> errorParams = RpcMessages.packParameters(getName(), error, null);
            GProtocol protocol = connection.getProtocol();
            protocol.call(gateway, connection, ErrorResponseMethod.errorResponseName(), errorParams);
            return;
        }
        // When getLong yields 0, the modify branch is taken. Any nonzero value, such as 30, is
        // narrowed to int and passed to extend alone, and the parsed duration, message and
        // destination are ignored.
        long duration = body.getLong(Helpers.staticString("extend_for"));
        if (0 != duration) {
            existing.extend((int)duration);

        } else {
            duration = parsed.getDuration();
            if (0 == duration) {
                // A parsed duration of 0 is replaced by -1 before modify is called.
                duration = -1;
            }
            // Only pass the message on when it differs from the current one.
            String message1 = parsed.getMessage();
            if (Helpers.safeEquals(message1, existing.getMessage())) {
                message1 = null;
            }
            existing.modify((int)duration, message1, parsed.getDestination());
        }
    }

    @Override
    public String getName() { return Helpers.staticString("modify_ticket"); }
}
