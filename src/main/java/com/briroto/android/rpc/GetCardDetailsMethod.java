/*
 * Implements the get_card_details call in both directions. call sends a card's id with the
 * requested member and invite attributes. handle reads those arguments back on the receiving side
 * and answers by running CardDetailsMethod on the same gateway and connection. The two sides share
 * only the argument keys id, members and invites, so renaming a key on one side alone breaks the
 * exchange.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GCard;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

class GetCardDetailsMethod
    implements GRpcMethod
{
    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> params)
    {
        // params must hold the card at index 0 and the member and invite attribute primitives at 1
        // and 2; an element of another type makes the cast throw ClassCastException.
        GCard card = (GCard)(params.at(0));
        GPrimitive membersAttrs = (GPrimitive)(params.at(1));
        GPrimitive invitesAttrs = (GPrimitive)(params.at(2));

        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive arguments = CoreFactory.createPrimitive(2);
        arguments.put(Helpers.staticString("id"), card.getId());
        arguments.put(Helpers.staticString("members"), membersAttrs);
        arguments.put(Helpers.staticString("invites"), invitesAttrs);
        message.put(Helpers.staticString("arguments"), arguments);

        gateway.sendData(connection, message);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> params)
    {
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(params);
        RpcMessages.providerUnpackSink(params);

        // A message without arguments or without an id gets no reply at all, because the answer is
        // built around that id.
        GPrimitive arguments = message.get(Helpers.staticString("arguments"));
        if (arguments == null) return;

        GPrimitive id = arguments.get(Helpers.staticString("id"));
        if (id == null) return;

        GPrimitive members = arguments.get(Helpers.staticString("members"));
        GPrimitive invites = arguments.get(Helpers.staticString("invites"));

        // Absent attribute sets default to a false primitive, so CardDetailsMethod is always
        // handed four parameters in the order briroto, id, members, invites.
        if (members == null) {
            members = CoreFactory.createPrimitive(false);
        }

        if (invites == null) {
            invites = CoreFactory.createPrimitive(false);
        }

        GRpcMethod rpcMethod = new CardDetailsMethod();
        GArray<Object> rpcParams = RpcMessages.packParameters(briroto, id, members, invites);
        rpcMethod.call(gateway, connection, rpcParams);
    }

    @Override
    public String getName()
    {
        return Helpers.staticString("get_card_details");
    }
}
