/*
 * Implements get_phone_favorites. call sends a bare message that holds only the method name and
 * ignores params. handle, on the provider side, hands the gateway, the connection and the unpacked
 * Briroto instance to PhoneFavoritesSync.start.
 */
package com.briroto.android.rpc;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

class PhoneFavoritesMethod implements GRpcMethod
{
    /**
     * Starts collecting the phone favorites for the requesting connection.
     */
    public void handle(
        GMessageGateway gateway,
        GConnection connection,
        GPrimitive obj,
        GArray<Object> environment)
    {
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(environment);
        // Nothing in the incoming message is read, so any arguments it carries are ignored.
        PhoneFavoritesSync.start(gateway, connection, briroto);
    }

    /**
     * Requests the favorites list from the phone.
     */
    public void call(
        GMessageGateway gateway,
        GConnection connection,
        GArray<Object> params)
    {
        GPrimitive obj = RpcMessages.createMessage(this.getName());
        gateway.sendData(connection, obj);
    }

    public String getName()
    {
        return Helpers.staticString("get_phone_favorites");
    }
}
