/*
 * Sends and receives error replies for other RPC methods. call builds an error_response message
 * from positional args (the name of the method being answered, an error-code primitive and an
 * optional offending input) and sends it; handle forwards the received arguments primitive to the
 * consumer's event sink.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventListener;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class ErrorResponseMethod implements GRpcMethod {
    /**
     * Static so that other methods, such as expire_ticket, can send an error through the
     * connection's protocol by this name without needing an instance.
     */
    public static String errorResponseName() { return Helpers.staticString("error_response"); }


    @Override
    public String getName() {
        return errorResponseName();
    }

    @Override
    public void call(GMessageGateway gw, GConnection c, GArray<Object> args) {
        int size = args.length();
        String responseTo = (String)args.at(0);
        String errorCode = ((GPrimitive)args.at(1)).getString();
        String invalidInput = null;
        // The third arg is optional; with only two args invalidInput stays null and no
        // invalid_input key is written.
        if (size > 2) {
            invalidInput = (String)args.at(2);
        }

        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive arguments = CoreFactory.createPrimitive(2);
        if (responseTo != null) {
            arguments.put(Helpers.staticString("response_to"), responseTo);
        }
        if (errorCode != null) {
            arguments.put(Helpers.staticString("error_code"), errorCode);
        }
        if (invalidInput != null) {
            arguments.put(Helpers.staticString("invalid_input"), invalidInput);
        }
        message.put(Helpers.staticString("arguments"), arguments);
        gw.sendData(c, message);
    }

    @Override
    public void handle(GMessageGateway gw, GConnection c, GPrimitive message, GArray<Object> sinks) {
        GEventListener sink = RpcMessages.consumerUnpackSink(sinks);
        GPrimitive arguments = message.get(Helpers.staticString("arguments"));
        // A message without arguments produces no event; otherwise the arguments are forwarded
        // unparsed.
        if (arguments == null) {
            return;
        }
        sink.eventsOccurred(null, 2, 2 * 1024 * 1024, arguments);
    }
}
