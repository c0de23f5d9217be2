/*
 * Implements get_cards: call sends a message that holds only the method name, and handle answers
 * by running CardsListMethod.call with just the unpacked briroto, on the connection the request
 * arrived on.
 */
package com.briroto.android.rpc;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

class GetCardsMethod
    implements GRpcMethod
{
    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> params)
    {
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(params);
        RpcMessages.providerUnpackSink(params);

        GRpcMethod rpcMethod = new CardsListMethod();
        // The reply is built from briroto alone, which is why the request carries no arguments.
        GArray<Object> rpcParams = RpcMessages.packParameters(briroto);
        rpcMethod.call(gateway, connection, rpcParams);
    }

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> params)
    {
        gateway.sendData(connection, RpcMessages.createMessage(getName()));
    }

    @Override
    public String getName()
    {
        return Helpers.staticString("get_cards");
    }
}
