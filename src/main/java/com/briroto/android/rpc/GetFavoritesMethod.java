/*
 * Sends a "get_favorites" request with no arguments. On receipt the handler does not reply itself:
 * it raises event key 3, bits 32 on the shared listener and passes the requesting connection as
 * the extra, so that listener can answer on that connection.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventListener;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

class GetFavoritesMethod implements GRpcMethod {
    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters) {
        GPrimitive output = RpcMessages.createMessage(getName());
        gateway.sendData(connection, output);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> sharedArgs) {
        // Pass the requesting connection to the listener
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(sharedArgs);
        GEventListener sink = RpcMessages.providerUnpackSink(sharedArgs);
        // The bare connection is the event payload here, not an array packed by
        // RpcMessages.packParameters.
        sink.eventsOccurred(briroto, 3, 32, connection);
    }

    @Override
    public String getName() {
        return Helpers.staticString("get_favorites");
    }
}
