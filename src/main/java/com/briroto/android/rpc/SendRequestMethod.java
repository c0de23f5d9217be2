/*
 * Sends a ticket to the provider as "send_request" and, on the provider, turns each of its invites
 * into a separate request. call() writes the ticket at parameters index 0 into "body" with
 * RpcTicketCodec.writeTicket. handle() checks and parses the body, and answers errors through
 * ResponseTypes with this method's name and an error primitive. For a valid ticket, each invite
 * gets its own request ticket and is passed to briroto.requestTicket while the SMS send mode is
 * held at 3.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.LibFactory;

class SendRequestMethod implements GRpcMethod {
    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters) {
        // Write the ticket
        GTicket ticket = (GTicket)parameters.at(0);
        GPrimitive argument = CoreFactory.createPrimitive(2);
        RpcTicketCodec.writeTicket(ticket, argument);

        // Send it across to the consumer
        GPrimitive output = RpcMessages.createMessage(getName());
        output.put(Helpers.staticString("body"), argument);
        gateway.sendData(connection, output);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> sharedArgs) {
        GBriroto briroto = RpcMessages.providerUnpackBriroto(sharedArgs);
        GPrimitive argument = message.get(Helpers.staticString("body"));
        if (null == argument) {
            // A missing body is reported with RpcErrors.INVALID_BODY, and nothing is requested.
            argument = CoreFactory.createPrimitive(RpcErrors.INVALID_BODY());
            connection.getProtocol().call(gateway, connection, ResponseTypes.getMethodName(),  RpcMessages.packParameters(getName(), argument, null));
            return;
        }
        // Any "state" sent by the peer is removed before parsing, so parseTicketChecked never sees
        // it.
        argument.remove(Helpers.staticString("state"));
        GTicketPrivate ticket = LibFactory.createTicket(false);
        // parseTicketChecked returns null on success or an error string, which is sent back in the
        // same way as the missing-body case.
        String errorMessage = RpcTicketCodec.parseTicketChecked(ticket, argument, briroto);
        if (null != errorMessage) {
            argument = CoreFactory.createPrimitive(errorMessage);
            connection.getProtocol().call(gateway, connection, ResponseTypes.getMethodName(), RpcMessages.packParameters(getName(), argument, null));
            return;
        }
        GArray<GInvite> list = ticket.getInvites();
        // The previous SMS send mode is saved here and restored after the loop, so mode 3 applies
        // only to the requests made in this loop.
        int oldValue = briroto.getSmsSendMode();
        briroto.setSmsSendMode(3);
        for (int i = 0; i < list.length(); ++i) {
            GUser self = briroto.getUserManager().getSelf();
            // A new self invite and request ticket are built on every pass, so no two invites
            // share a request ticket; for example, a ticket with 3 invites leads to 3
            // requestTicket calls.
            GInvite request = BrirotoFactory.createInvite(1, self.getNickname(), self.getId());
            GTicketPrivate requestTicket = LibFactory.createTicket(false);
            // The request ticket copies only the duration and the destination from the parsed
            // ticket.
            requestTicket.setDuration(ticket.getDuration());
            requestTicket.setDestination(ticket.getDestination());
            requestTicket.addInvite(request);
            GInvite invite = list.at(i);
            invite.setRequestTicket(requestTicket);
            // Each invite is placed alone in its own key ticket, so requestTicket receives one
            // invite per call.
            GTicket keyTicket = LibFactory.createTicket(false);
            keyTicket.addInvite(invite);
            briroto.requestTicket(keyTicket);
        }
        briroto.setSmsSendMode(oldValue);
    }

    @Override
    public String getName() {
        return Helpers.staticString("send_request");
    }
}
