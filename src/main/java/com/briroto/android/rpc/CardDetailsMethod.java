/*
 * Sends the details of one card and turns a received card message into a card object. call looks
 * the card up by id in the card manager and returns without sending anything when it is not found.
 * Otherwise it packs the card with CardCodec under "body", together with the follow and mine
 * flags. handle parses "body" into a new card from LibFactory and passes it to the sink listener.
 * A message with no body is dropped silently.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GCardPrivate;
import com.briroto.android.lib.LibFactory;

class CardDetailsMethod implements GRpcMethod
{
    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters)
    {
        GBriroto briroto = RpcMessages.providerUnpackBriroto(parameters);
        // Parameters are the Briroto instance, then the card id, follow flag and mine flag, in
        // that order.
        String id = ((GPrimitive)parameters.at(1)).getString();
        boolean follow = ((GPrimitive)parameters.at(2)).getBool();
        boolean mine = ((GPrimitive)parameters.at(3)).getBool();

        // An unknown id means no reply is sent at all, so the peer gets neither details nor an
        // error.
        GCardPrivate card = (GCardPrivate)briroto.getCardManager().findCardByCardId(id);
        if (card == null) {
            return;
        }

        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive details = CoreFactory.createPrimitive(2);
        CardCodec.packCard(card, details, follow, mine);

        message.put(Helpers.staticString("body"), details);

        gateway.sendData(connection, message);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive data, GArray<Object> parameters)
    {
        // unpack
        GEventListener listener = RpcMessages.consumerUnpackSink(parameters);
        // The card is created before the body check, so for an empty message it is simply
        // discarded.
        GCardPrivate card = LibFactory.createCard();

        // handle
        GPrimitive details = data.get(Helpers.staticString("body"));
        if (details == null) {
            return;
        }
        // parseCard fills the card created above in place.
        CardCodec.parseCard(card, details);

        // notify
        listener.eventsOccurred(null, 2, 16777216, card);
    }

    @Override
    public String getName()
    {
        return Helpers.staticString("card_details");
    }
}
