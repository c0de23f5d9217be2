/*
 * Sends a bare "get_destinations" request with no arguments; on the receiving side it answers by
 * calling DestinationsListMethod on the same connection with the same shared arguments.
 */
package com.briroto.android.rpc;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class GetDestinationsMethod implements GRpcMethod {
    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters) {
        GPrimitive message = RpcMessages.createMessage(getName());
        gateway.sendData(connection, message);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> sharedArgs) {
        // The unpacked values are not used here; DestinationsListMethod.call gets the whole shared
        // array and reads what it needs from it.
        RpcMessages.providerUnpackBriroto(sharedArgs);
        RpcMessages.providerUnpackSink(sharedArgs);
        new DestinationsListMethod().call(gateway, connection, sharedArgs);
    }

    @Override
    public String getName() {
        return Helpers.staticString("get_destinations");
    }
}
