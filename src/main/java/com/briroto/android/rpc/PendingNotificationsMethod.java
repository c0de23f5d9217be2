/*
 * Implements the get_pending_notifications RPC. The call method sends a message that carries only
 * the method name. On receipt, handle fires an event of type 3, code 4, on the provider's event
 * sink, passing the connection as extra.
 */
package com.briroto.android.rpc;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

class PendingNotificationsMethod implements GRpcMethod
{
    @Override
    public void handle(
        GMessageGateway gateway,
        GConnection connection, 
        GPrimitive message,
        GArray<Object> providerParams)
    {
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(providerParams);
        RpcMessages.providerUnpackSink(providerParams).eventsOccurred(briroto, 3, 4, connection);
    }

    @Override
    public void call(GMessageGateway gateway, GConnection connection, 
                     GArray<Object> providerParams)
    {
        gateway.sendData(connection, RpcMessages.createMessage(getName()));
    }

    @Override
    public String getName()
    {
        return Helpers.staticString("get_pending_notifications");
    }
}
