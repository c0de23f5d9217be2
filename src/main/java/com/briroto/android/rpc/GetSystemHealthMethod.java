/*
 * Asks the other end for its system health. call sends a bare request, and handle answers it by
 * running SystemHealthMethod.call on the same connection, passing the gateway args on unchanged.
 */
package com.briroto.android.rpc;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class GetSystemHealthMethod implements GRpcMethod {

    @Override
    public void call(GMessageGateway gateway, GConnection clientConnection, GArray<Object> args) {
        gateway.sendData(clientConnection, RpcMessages.createMessage(this.getName()));
    }

    @Override
    public String getName() {
        return Helpers.staticString("get_system_health");
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection serverConnection, GPrimitive message, GArray<Object> args) {
        SystemHealthMethod method = new SystemHealthMethod();
        method.call(gateway, serverConnection, args);
    }
}
