/*
 * Asks for the self user: call sends a get_self_user message with no arguments, and handle answers
 * by delegating to SelfUserMethod.call on the same connection.
 */
package com.briroto.android.rpc;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class GetSelfUserMethod implements GRpcMethod
{
    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> parameters)
    {
        RpcMessages.providerUnpackBriroto(parameters);
        RpcMessages.providerUnpackSink(parameters);

        // SelfUserMethod receives the original parameter array, not the values unpacked above.
        SelfUserMethod get_self_user = new SelfUserMethod();
        get_self_user.call(gateway, connection, parameters);
    }

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters)
    {
        GPrimitive message = RpcMessages.createMessage(getName());

        gateway.sendData(connection, message);
    }

    @Override
    public String getName()
    {
        return Helpers.staticString("get_self_user");
    }
}
