/*
 * Asks the peer to stop sharing to a card, identified by its card id. call sends the id of the
 * card in slot 0 under "body"/"card_id". handle looks the card up in the card manager. An unknown
 * id gets an "invalid_access" reply; otherwise handle calls stopSharing on the card and replies
 * with no parameters. Both outcomes are reported through StopSharingToCardResponseMethod on the
 * connection's protocol, not through the shared error response.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GCard;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class StopSharingToCardMethod implements GRpcMethod
{
    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters)
    {
        GCard card = (GCard)parameters.at(0);

        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive body = CoreFactory.createPrimitive(2);

        body.put(Helpers.staticString("card_id"), card.getId());

        message.put(Helpers.staticString("body"), body);

        gateway.sendData(connection, message);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive data, GArray<Object> parameters)
    {
        // unpack
        GBriroto briroto = RpcMessages.providerUnpackBriroto(parameters);

        // handle
        GPrimitive body = data.get(Helpers.staticString("body"));
        String id = body.getString(Helpers.staticString("card_id"));

        GCard card = briroto.getCardManager().findCardByCardId(id);
        if (null == card)
        {
            GPrimitive error = CoreFactory.createPrimitive(Helpers.staticString("invalid_access"));
            // The error is passed as the single parameter, which the response method reads at
            // index 0 and sends as a failed result.
            connection.getProtocol().call(gateway, connection, StopSharingToCardResponseMethod.responseName(), RpcMessages.packParameters(error));
            return;
        }

        card.stopSharing();

        // Null parameters count as zero in StopSharingToCardResponseMethod, which therefore
        // reports success.
        connection.getProtocol().call(gateway, connection, StopSharingToCardResponseMethod.responseName(), null);
    }

    @Override
    public String getName()
    {
        return Helpers.staticString("stop_sharing_to_card");
    }
}
