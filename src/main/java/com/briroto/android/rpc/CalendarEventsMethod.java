/*
 * Requests calendar events over RPC: call sends a message carrying only the method name, and
 * handle answers it by starting a calendar snapshot listener for that connection with the briroto
 * instance taken from the sinks.
 */
package com.briroto.android.rpc;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

class CalendarEventsMethod implements GRpcMethod {
    @Override
    public String getName() {
        return Helpers.staticString("get_calendar_events");
    }

    @Override
    public void handle(GMessageGateway gw, GConnection c, GPrimitive message, GArray<Object> sinks) {
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(sinks);
        CalendarSnapshotListener.start(gw, c, briroto);
    }

    @Override
    public void call(GMessageGateway gw, GConnection c, GArray<Object> args) {
        // The request has no arguments or body, so args are not read.
        gw.sendData(c, RpcMessages.createMessage(getName()));
    }
}
