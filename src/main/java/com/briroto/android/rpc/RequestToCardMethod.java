/*
 * Asks the peer to start a request on a card. call() packs the card id, the ticket (through
 * CardCodec) and optional member ids into a "body" object sent as "request_to_card". handle()
 * looks the card up by id, rebuilds the ticket and members in a card ticket builder and calls
 * card.startRequesting. Each outcome is answered through RequestToCardResponseMethod: an error
 * string for an unknown card, a missing ticket or a failed start, and null parameters for success.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GCard;
import com.briroto.android.api.GCardMemberDescriptor;
import com.briroto.android.api.GCardTicketBuilder;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GCardMemberPrivate;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.LibFactory;

class RequestToCardMethod implements GRpcMethod {
    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters) {
        // Parameter layout: index 0 is the card, 1 the ticket, 2 an optional array of member
        // descriptors.
        GCard card = (GCard)parameters.at(0);
        GTicket ticket = (GTicket)parameters.at(1);
        GArray<GCardMemberDescriptor> members = (GArray<GCardMemberDescriptor>)parameters.at(2);
        GPrimitive jsonTicket = CoreFactory.createPrimitive(2);
        CardCodec.packTicket(ticket, jsonTicket);
        GPrimitive jsonMembers = null;
        // A null or empty member array leaves "members" out of the body, so the receiver's null
        // check skips the member loop.
        if (null != members && 0 < members.length()) {
            jsonMembers = CoreFactory.createPrimitive(1);
            // Each member becomes an object holding only its member_id, appended in descriptor
            // order.
            for (int i = 0, size = members.length(); i < size; ++i) {
                GCardMemberDescriptor descriptor = members.at(i);
                GPrimitive member = CoreFactory.createPrimitive(2);
                member.put(Helpers.staticString("member_id"), descriptor.getId());
                jsonMembers.put(member);
            }
        }

        GPrimitive output = RpcMessages.createMessage(getName());
        GPrimitive arguments = CoreFactory.createPrimitive(2);
        arguments.put(Helpers.staticString("card_id"), card.getId());
        if (null != jsonMembers) {
            arguments.put(Helpers.staticString("members"), jsonMembers);
        }
        arguments.put(Helpers.staticString("ticket"), jsonTicket);
        output.put(Helpers.staticString("body"), arguments);
        gateway.sendData(connection, output);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> sharedArgs) {
        GBriroto briroto = RpcMessages.providerUnpackBriroto(sharedArgs);
        GPrimitive body = message.get(Helpers.staticString("body"));
        String id = body.getString(Helpers.staticString("card_id"));
        GCard card = briroto.getCardManager().findCardByCardId(id);

        // Card not found
        GPrimitive output;
        // An unknown card id is answered with "invalid_access" instead of being dropped, so the
        // caller still gets a response.
        if (null == card) {
            output = CoreFactory.createPrimitive(Helpers.staticString("invalid_access"));
            // The error string is wrapped as a primitive and packed so that
            // RequestToCardResponseMethod.call finds it at index 0.
            connection.getProtocol().call(gateway, connection, RequestToCardResponseMethod.responseName(), RpcMessages.packParameters(output));
            return;
        }

        // Fill out request ticket
        GCardTicketBuilder requestBuilder = BrirotoFactory.createCardTicketBuilder(2);
        GPrimitive jsonTicket = body.get(Helpers.staticString("ticket"));
        // A body without a ticket is refused with "invalid_arguments" before any member is read.
        if (null == jsonTicket) {
            output = CoreFactory.createPrimitive(Helpers.staticString("invalid_arguments"));
            connection.getProtocol().call(gateway, connection, RequestToCardResponseMethod.responseName(), RpcMessages.packParameters(output));
            return;
        }

        GTicketPrivate requestTicket = LibFactory.createTicket(false);
        CardCodec.parseTicket(requestTicket, jsonTicket);
        requestBuilder.setTicket(requestTicket);
        GPrimitive jsonMembers = body.get(Helpers.staticString("members"));
        if (null != jsonMembers) {
            // Only member_id is taken from each entry; any other fields the peer sends are
            // ignored.
            for (int i = 0, size = jsonMembers.size(); i < size; ++i) {
                GPrimitive jsonMember = jsonMembers.get(i);
                GCardMemberPrivate member = LibFactory.createCardMember();
                member.setId(jsonMember.getString(Helpers.staticString("member_id")));
                requestBuilder.addCardMember(member);
            }
        }

        // Now send the request
        boolean success = card.startRequesting(requestBuilder.getCardTicket());
        // A false result is reported as "failed_to_create_request"; on success the response is
        // sent with null parameters, which makes the response method write result "success".
        if (!success) {
            output = CoreFactory.createPrimitive(Helpers.staticString("failed_to_create_request"));
            connection.getProtocol().call(gateway, connection, RequestToCardResponseMethod.responseName(), RpcMessages.packParameters(output));
            return;
        }

        // Report success back
        connection.getProtocol().call(gateway, connection, RequestToCardResponseMethod.responseName(), null);
    }

    @Override
    public String getName() {
        return Helpers.staticString("request_to_card");
    }
}
