/*
 * Requests the user list and answers it by handing off to UsersListMethod. call sends the
 * collection and expired primitives from parameter slots 0 and 1 under "arguments". handle reads
 * both back and fills in a default for whichever is absent. It then calls UsersListMethod right
 * away with the instance, the collection and expired, so the reply is sent within handle on the
 * same connection.
 */
package com.briroto.android.rpc;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

class GetUsersMethod implements GRpcMethod
{
    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters)
    {
        GPrimitive collection = (GPrimitive)parameters.at(0);
        GPrimitive expired = (GPrimitive)parameters.at(1);

        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive arguments = CoreFactory.createPrimitive(2);
        arguments.put(Helpers.staticString("collection"), collection);
        arguments.put(Helpers.staticString("expired"), expired);

        message.put(Helpers.staticString("arguments"), arguments);

        gateway.sendData(connection, message);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive data, GArray<Object> parameters)
    {
        // unpack
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(parameters);

        // handle
        GPrimitive collection = null;
        GPrimitive expired = null;
        // A missing arguments object is allowed; both values then fall back to their defaults.
        GPrimitive arguments = data.get(Helpers.staticString("arguments"));
        if (arguments != null)
        {
            collection = arguments.get(Helpers.staticString("collection"));
            expired = arguments.get(Helpers.staticString("expired"));
        }

        if (collection == null) {
            // For example, a request with no arguments behaves like collection "standalone" with
            // expired true.
            collection = CoreFactory.createPrimitive(Helpers.staticString("standalone"));
        }

        if (expired == null) {
            // An absent expired flag defaults to true.
            expired = CoreFactory.createPrimitive(true);
        }

        UsersListMethod method = new UsersListMethod();
        method.call(gateway, connection, RpcMessages.packParameters(briroto, collection, expired));
    }

    @Override
    public String getName()
    {
        return Helpers.staticString("get_users");
    }
}
