package com.briroto.android.rpc;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Client request. The server answers by running SharingStateMethod.call on the same connection.
 */
class GetSharingStateMethod implements GRpcMethod {
    // GRpcMethod interface.
    @Override
    public String getName() {
        return Helpers.staticString("get_sharing_state");
    }

    @Override
    public void call(GMessageGateway gateway, GConnection clientConnection, GArray<Object> args) {
        gateway.sendData(clientConnection, RpcMessages.createMessage(this.getName()));
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection serverConnection, GPrimitive message, GArray<Object> args) {
        // The gateway args are handed on unchanged, so they must carry what SharingStateMethod
        // expects (the provider's briroto).
        SharingStateMethod method = new SharingStateMethod();
        method.call(gateway, serverConnection, args);
    }
}
