/*
 * Sends and checks the answer to an invite request. call sends the invite code with either an
 * accepted flag or a full action, chosen by the type of the action primitive. handle checks that a
 * code and at least one of action or accepted are present. If either check fails it replies with
 * an error response; otherwise it passes the arguments to the provider sink as an event.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventListener;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

class RequestInviteResponseMethod
    implements GRpcMethod
{
    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> params)
    {
        String code = (String)(params.at(0));
        GPrimitive action = (GPrimitive)(params.at(1));

        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive arguments = CoreFactory.createPrimitive(2);
        arguments.put(Helpers.staticString("code"), code);
        // Type 16 is sent as a plain boolean under accepted and type 32 as the whole primitive
        // under action; any other type sends the code alone, which handle then rejects with
        // INVALID_ACTION.
        int type = action.type();
        if (16 == type) {
            arguments.put(Helpers.staticString("accepted"), action.getBool());
        }
        else if (32 == type) {
            arguments.put(Helpers.staticString("action"), action);
        }
        message.put(Helpers.staticString("arguments"), arguments);

        gateway.sendData(connection, message);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> params)
    {
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(params);
        GEventListener sink = RpcMessages.providerUnpackSink(params);

        GPrimitive arguments = message.get(Helpers.staticString("arguments"));
        if (arguments == null) return;
        String code = arguments.getString(Helpers.staticString("code"));
        // Errors are sent through the connection's protocol by method name, with this method's
        // name and the error primitive. With VersionedRpcProtocol that works only once the error
        // response method is registered, which happens from version 1.1 on; otherwise the protocol
        // call returns false and nothing is sent.
        if (code == null) {
            GPrimitive error = CoreFactory.createPrimitive(RpcErrors.INVITE_CODE_NOT_FOUND());
            GArray<Object> errorParams = RpcMessages.packParameters(getName(), error, null);
            connection.getProtocol().call(gateway, connection, ErrorResponseMethod.errorResponseName(), errorParams);
            return;
        }

        if ((!arguments.hasKey(Helpers.staticString("action"))
            && (!arguments.hasKey(Helpers.staticString("accepted"))))) {
            GPrimitive error = CoreFactory.createPrimitive(RpcErrors.INVALID_ACTION());
            GArray<Object> errorParams = RpcMessages.packParameters(getName(), error, null);
            connection.getProtocol().call(gateway, connection, ErrorResponseMethod.errorResponseName(), errorParams);
            return;
        }
        // The arguments go to the sink as received; neither accepted nor action is type-checked
        // here.
        sink.eventsOccurred(briroto, 3, 1, arguments);
    }

    @Override
    public String getName()
    {
        return Helpers.staticString("request_invite_response");
    }
}
