/*
 * Shares a ticket to a card over RPC. call packs the ticket with CardCodec.packTicket and sends it
 * with the card id under "body". handle finds the card, parses the ticket back with
 * CardCodec.parseTicket, wraps it in a card ticket and starts sharing. Every path through handle
 * answers with ShareToCardResponseMethod's name: an error string for an unknown card, a missing
 * ticket or failed sharing, and null parameters on success.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GCard;
import com.briroto.android.api.GCardTicket;
import com.briroto.android.api.GCardTicketBuilder;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.LibFactory;

class ShareToCardMethod implements GRpcMethod
{

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters)
    {
        // parameters must hold the card at index 0 and the ticket at index 1.
        GCard card = (GCard)parameters.at(0);
        GTicket ticket = (GTicket)parameters.at(1);

        GPrimitive info = CoreFactory.createPrimitive(2);
        CardCodec.packTicket(ticket, info);

        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive arguments = CoreFactory.createPrimitive(2);
        arguments.put(Helpers.staticString("card_id"), card.getId());
        arguments.put(Helpers.staticString("ticket"), info);
        // The fields go under "body", the key handle reads.
        message.put(Helpers.staticString("body"), arguments);

        gateway.sendData(connection, message);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> parameters)
    {
        GBriroto briroto = RpcMessages.providerUnpackBriroto(parameters);
        // body is used without a null check, so every share_to_card message must carry it.
        GPrimitive body = message.get(Helpers.staticString("body"));

        String card_id = body.getString(Helpers.staticString("card_id"));
        GCard card = briroto.getCardManager().findCardByCardId(card_id);

        // The card is checked before the ticket, so a message with an unknown card id and no
        // ticket reports invalid_access rather than invalid_arguments.
        if(card == null)
        {
            GPrimitive result = CoreFactory.createPrimitive(Helpers.staticString("invalid_access"));
            connection.getProtocol().call(gateway, connection, ShareToCardResponseMethod.shareToCardName(), RpcMessages.packParameters(result));
            return;
        }

        GPrimitive ticket_info = body.get(Helpers.staticString("ticket"));
        if(ticket_info == null)
        {
            GPrimitive result = CoreFactory.createPrimitive(Helpers.staticString("invalid_arguments"));
            connection.getProtocol().call(gateway, connection, ShareToCardResponseMethod.shareToCardName(), RpcMessages.packParameters(result));
            return;
        }

        GTicketPrivate ticket_info_private = LibFactory.createTicket(false);
        CardCodec.parseTicket(ticket_info_private, ticket_info);

        // startSharing receives this builder-made card ticket wrapping the parsed ticket, not the
        // parsed ticket itself.
        GCardTicketBuilder builder = BrirotoFactory.createCardTicketBuilder(1);
        builder.setTicket(ticket_info_private);
        GCardTicket ticket = builder.getCardTicket();

        if(!card.startSharing(ticket))
        {
            GPrimitive result = CoreFactory.createPrimitive(Helpers.staticString("failed_to_create_ticket"));
            connection.getProtocol().call(gateway, connection, ShareToCardResponseMethod.shareToCardName(), RpcMessages.packParameters(result));
            return;
        }

        // Success is signalled by calling the response with null parameters, unlike the error
        // paths, which pass a result string.
        connection.getProtocol().call(gateway, connection, ShareToCardResponseMethod.shareToCardName(), null);

    }

    @Override
    public String getName()
    {
        return Helpers.staticString("share_to_card");
    }
}
