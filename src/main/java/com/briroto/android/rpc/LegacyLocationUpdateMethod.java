/*
 * Sends a ticket's location track, tagged with an optional code and id, and delivers incoming ones
 * to a listener. It matches LocationUpdateMethod except that the track is built with
 * MessageTrack.encodeTrackLegacy, and it uses the same location_update name. call reads the
 * ticket, code and id from parameter slots 1, 2 and 3. handle accepts a body only when it carries
 * a track and at least one of id or code.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/*package*/ class LegacyLocationUpdateMethod implements GRpcMethod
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
        MessageTrack.encodeTrackLegacy(ticket, track);
        if (null == track) {
            return;
        }

        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive body = CoreFactory.createPrimitive(2);
        // A null code or id is left out of the body instead of being written as a key.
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
        GEventListener sink = RpcMessages.consumerUnpackSink(parameters);

        GPrimitive body = message.get(Helpers.staticString("body"));
        if (null == body) {
            return;
        }

        String id = body.getString(Helpers.staticString("id"));
        String code = body.getString(Helpers.staticString("code"));
        // For example, a body with only code and track passes, while a body with neither id nor
        // code is dropped without an error.
        if (null == id && null == code) {
            return;
        }

        GPrimitive track = body.get(Helpers.staticString("track"));
        if (null == track) {
            return;
        }

        sink.eventsOccurred(null, 2, 524288, body);
    }

    @Override
    public String getName() { return Helpers.staticString("location_update"); }
}
