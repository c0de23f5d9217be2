/*
 * Reports the outcome of a stop-sharing request back to the peer and delivers received outcomes to
 * a listener. call sends result "success" when it gets no parameters, or result "failed" with the
 * error string as "reason" when it gets one. handle passes the received body unchanged to the
 * consumer sink listener, which has to read result and reason itself. responseName is static, so
 * StopSharingToCardMethod can name this method without creating an instance.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventListener;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class StopSharingToCardResponseMethod implements GRpcMethod
{
    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters)
    {
        String error = null;
        // Null parameters count as zero, so both a null array and an empty one produce success.
        int paramCount = (parameters != null) ? parameters.length() : 0;
        // StopSharingToCardMethod packs the error as the only parameter, at index 0.
        if (paramCount > 0)
        {
            GPrimitive json = (GPrimitive)parameters.at(0);
            error = json.getString();
        }

        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive body = CoreFactory.createPrimitive(2);

        // For example, the error "invalid_access" gives a body with result "failed" and reason
        // "invalid_access".
        if (error != null)
        {
            body.put(Helpers.staticString("result"), Helpers.staticString("failed"));
            body.put(Helpers.staticString("reason"), error);
        }
        else
        {
            body.put(Helpers.staticString("result"), Helpers.staticString("success"));
        }

        message.put(Helpers.staticString("body"), body);

        gateway.sendData(connection, message);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive data, GArray<Object> parameters)
    {
        // unpack
        GEventListener listener = RpcMessages.consumerUnpackSink(parameters);

        // handle
        GPrimitive body = data.get(Helpers.staticString("body"));
        if (body == null) {
            return;
        }

        // notify
        listener.eventsOccurred(null, 2, 33554432, body);
    }

    @Override
    public String getName()
    {
        // Returns responseName, so the name this method answers to and the name
        // StopSharingToCardMethod calls come from one place.
        return responseName();
    }

    public static String responseName()
    {
        return Helpers.staticString("stop_sharing_to_card_response");
    }
}
