/*
 * Relays a recent-tickets request. call sends get_recent_tickets with expired and stats values
 * under "arguments". handle, on the receiving side, fills in defaults and answers on the same
 * connection through RecentTicketsListMethod.call.
 */
package com.briroto.android.rpc;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

class GetRecentTicketsMethod implements GRpcMethod
{

    /**
     * parameters must hold GPrimitive values at index 0 (expired) and index 1 (stats), matching
     * the keys that handle reads.
     */
    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters)
    {
        GPrimitive expired = (GPrimitive)parameters.at(0);
        GPrimitive stats = (GPrimitive)parameters.at(1);

        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive arguments = CoreFactory.createPrimitive(2);
        arguments.put(Helpers.staticString("expired"), expired);
        arguments.put(Helpers.staticString("stats"), stats);
        message.put(Helpers.staticString("arguments"), arguments);

        gateway.sendData(connection, message);
    }

    /**
     * A missing "arguments" object or a missing key falls back to expired true and stats false, so
     * a bare message still gets a list.
     */
    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> parameters)
    {
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(parameters);

        GPrimitive expired = null;
        GPrimitive stats = null;

        GPrimitive arguments = message.get(Helpers.staticString("arguments"));

        if(arguments != null)
        {
            expired = arguments.get(Helpers.staticString("expired"));
            stats = arguments.get(Helpers.staticString("stats"));
        }

        if(expired == null)
        {
            expired = CoreFactory.createPrimitive(true);
        }

        if(stats == null)
        {
            stats = CoreFactory.createPrimitive(false);
        }

        // The reply parameters are ordered briroto, expired, stats for RecentTicketsListMethod.
        RecentTicketsListMethod method = new RecentTicketsListMethod();
        method.call(gateway, connection, RpcMessages.packParameters(briroto, expired, stats));
    }

    @Override
    public String getName()
    {
        return Helpers.staticString("get_recent_tickets");
    }
}
