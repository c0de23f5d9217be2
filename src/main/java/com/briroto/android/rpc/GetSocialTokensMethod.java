/*
 * Requests social tokens. call sends a message that holds only the method name. handle, on the
 * providing side, raises an event on the provider sink, passing the provider's briroto and the
 * server connection that the request came in on.
 */
package com.briroto.android.rpc;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

class GetSocialTokensMethod implements GRpcMethod {
    // GRpcMethod interface.
    @Override
    public String getName() {
        return Helpers.staticString("get_social_tokens");
    }

    @Override
    public void call(GMessageGateway gateway, GConnection clientConnection, GArray<Object> args) {
        gateway.sendData(clientConnection, RpcMessages.createMessage(this.getName()));
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection serverConnection, GPrimitive message, GArray<Object> args) {
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(args);
        RpcMessages.providerUnpackSink(args).eventsOccurred(briroto, 3, 256, serverConnection);
    }
}
