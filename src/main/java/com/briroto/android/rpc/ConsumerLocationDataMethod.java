/*
 * Sends a ticket's encoded track over a connection and, on receipt, hands the message body to an
 * event listener. call reads the ticket from parameter slot 0, encodes it with
 * MessageTrack.encodeTrack into a fresh primitive and sends it as body.track in a
 * consumer_location_data message. handle expects the same shape and drops messages that have no
 * body or no track.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/*package*/ class ConsumerLocationDataMethod implements GRpcMethod
{
    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters) {
        // A null ticket ends the call without sending anything.
        GTicket ticket = (GTicket)parameters.at(0);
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
        body.put(Helpers.staticString("track"), track);
        message.put(Helpers.staticString("body"), body);

        gateway.sendData(connection, message);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> parameters) {
        GEventListener sink = RpcMessages.providerUnpackSink(parameters);

        GPrimitive body = message.get(Helpers.staticString("body"));
        if (null == body) {
            return;
        }

        GPrimitive track = body.get(Helpers.staticString("track"));
        if (null == track) {
            return;
        }

        // The sink receives the whole body, not just the track, and is obtained through the
        // provider-side unpacking of the parameters.
        sink.eventsOccurred(null, 3, 4096, body);
    }

    @Override
    public String getName() { return Helpers.staticString("consumer_location_data"); }
}
