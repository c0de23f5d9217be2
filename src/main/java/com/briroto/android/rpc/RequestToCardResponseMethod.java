/*
 * Returns the outcome of a request_to_card call to the consumer. call() builds a body with result
 * "failed" and a reason when an error string is given, or result "success" when parameters are
 * null or empty. handle() passes that body unchanged to the consumer's listener as event key 2,
 * bits 33554432.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventListener;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class RequestToCardResponseMethod implements GRpcMethod {
    public static String responseName() {
        return Helpers.staticString("request_to_card_response");
    }

    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters) {
        String errors = null;
        // Any non-empty parameters mean failure; the error string is read from index 0, as packed
        // by packParameters on the sending side.
        if (null != parameters && 0 < parameters.length()) {
            GPrimitive errorObject = (GPrimitive)parameters.at(0);
            // getString() with no key reads the primitive's own string value, e.g. the
            // "invalid_access" packed by RequestToCardMethod.
            errors = errorObject.getString();
        }

        GPrimitive output = RpcMessages.createMessage(getName());
        GPrimitive results = CoreFactory.createPrimitive(2);
        if (null != errors) {
            results.put(Helpers.staticString("result"), Helpers.staticString("failed"));
            results.put(Helpers.staticString("reason"), errors);

        } else {
            results.put(Helpers.staticString("result"), Helpers.staticString("success"));
        }
        output.put(Helpers.staticString("body"), results);
        gateway.sendData(connection, output);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> sharedArgs) {
        // Get the listener to notify
        GEventListener listener = RpcMessages.consumerUnpackSink(sharedArgs);
        GPrimitive response = message.get(Helpers.staticString("body"));
        // A response without a body is dropped, and the listener is not notified.
        if (null == response) {
            return;
        }

        // No Briroto object is passed; the body is the extra, so listeners read "result" and
        // "reason" from it.
        listener.eventsOccurred(null, 2, 33554432, response);
    }

    @Override
    public String getName() {
        return responseName();
    }
}
