/*
 * Sends a ticket's current location track under the name location_update, with an optional code
 * and id, and passes matching incoming bodies to a listener. call takes the ticket, code and id
 * from parameter slots 1 to 3, encodes the track with MessageTrack.encodeTrack and omits any
 * absent code or id key. A null ticket sends nothing.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/*package*/ class LocationUpdateMethod implements GRpcMethod
{
    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters) {
        GTicket ticket = (GTicket)parameters.at(1);
        String code = (String)parameters.at(2);
        String id = (String)parameters.at(3);
        if (null == ticket) {
            return;
        }
        GPrimitive track = CoreFactory.createPrimitive(1);
        MessageTrack.encodeTrack(ticket, track);
        if (null == track) {
            return;
        }

        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive body = CoreFactory.createPrimitive(2);
        if (null != code) {
            body.put(Helpers.staticString("code"), code);
        }
        if (null != id) {
            body.put(Helpers.staticString("id"), id);
        }
        body.put(Helpers.staticString("track"), track);
        message.put(Helpers.staticString("body"), body);

        gateway.sendData(connection, message);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> parameters) {
        // handle checks only the message's shape, in this order: a body, then at least one of id
        // and code, then a track. On any miss it returns without reporting an error.
        GEventListener sink = RpcMessages.consumerUnpackSink(parameters);

        GPrimitive body = message.get(Helpers.staticString("body"));
        if (null == body) {
            return;
        }

        String id = body.getString(Helpers.staticString("id"));
        String code = body.getString(Helpers.staticString("code"));
        if (null == id && null == code) {
            return;
        }

        GPrimitive track = body.get(Helpers.staticString("track"));
        if (null == track) {
            return;
        }

        // The full body goes to the consumer-side sink, so the receiver can read id, code and
        // track together.
        sink.eventsOccurred(null, 2, 524288, body);
    }

    @Override
    public String getName() { return Helpers.staticString("location_update"); }
}
