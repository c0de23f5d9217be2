/*
 * Carries a request to dismiss a notification, identified by a type and a code, between the ends
 * of a connection. call reads a numeric type from parameter slot 1 and a code from slot 2, turns
 * the number into a wire name and sends both under arguments. handle forwards the arguments
 * primitive unchanged to the consumer-side sink and ignores messages that have none.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventListener;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/*package*/ class DismissNotificationMethod implements GRpcMethod
{
    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> parameters) {
        GPrimitive argId = (GPrimitive)parameters.at(1);
        String argCode = (String)parameters.at(2);

        // Map the numeric notification type to its wire name; other types are not sent.
        String type;
        // The long is narrowed to int before it is compared. For example, 2 sends type
        // request_invite, while 0 or 3 return before any message is built.
        int id = (int)argId.getLong();
        if (1 == id) {
            type = Helpers.staticString("ticket_invite");
        } else if (2 == id) {
            type = Helpers.staticString("request_invite");
        } else {
            return;
        }

        GPrimitive message = RpcMessages.createMessage(getName());
        GPrimitive arguments = CoreFactory.createPrimitive(2);
        arguments.put(Helpers.staticString("type"), type);
        // The code is written as given, with no null check, unlike the type, which is always one
        // of the two names.
        arguments.put(Helpers.staticString("code"), argCode);
        message.put(Helpers.staticString("arguments"), arguments);

        gateway.sendData(connection, message);
    }

    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> parameters) {
        GEventListener sink = RpcMessages.consumerUnpackSink(parameters);

        GPrimitive arguments = message.get(Helpers.staticString("arguments"));
        if (null == arguments) {
            return;
        }

        sink.eventsOccurred(null, 2, 32768, arguments);
    }

    @Override
    public String getName() { return Helpers.staticString("dismiss_notification"); }
}
