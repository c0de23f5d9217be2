/*
 * Sends every card held by the card manager in one message and delivers a received list to a
 * listener. call packs the whole array with CardCodec.packCards under "body", with no paging.
 * handle parses "body" into a new vector with parseCards and notifies the sink listener. Messages
 * that carry no body are ignored.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GCard;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

class CardsListMethod implements GRpcMethod
{
    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters)
    {
        // unpack
        GBriroto briroto = RpcMessages.providerUnpackBriroto(parameters);

        // handle
        GArray<GCard> cards = briroto.getCardManager().getCards();

        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive body = CoreFactory.createPrimitive(1);
        CardCodec.packCards(cards, body);

        message.put(Helpers.staticString("body"), body);

        gateway.sendData(connection, message);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive data, GArray<Object> parameters)
    {
        // unpack
        GEventListener listener = RpcMessages.consumerUnpackSink(parameters);

        // handle
        GVector<GCard> cards = new GVector<GCard>();
        GPrimitive body = data.get(Helpers.staticString("body"));
        if (body == null) {
            // Without a body the listener is not notified at all, unlike CallLogMethod, which
            // reports an empty list.
            return;
        }
        CardCodec.parseCards(cards, body);

        // notify
        listener.eventsOccurred(null, 2, 8388608, cards);
    }

    @Override
    public String getName()
    {
        return Helpers.staticString("cards_list");
    }
}
