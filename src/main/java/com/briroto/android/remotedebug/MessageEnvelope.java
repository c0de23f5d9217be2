package com.briroto.android.remotedebug;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Frames the messages sent to the debugger console: console messages the app sends on its own
 * are wrapped in a Console.messageAdded notification, and answers carry the id of their request.
 */
class MessageEnvelope
{
    /**
     * Wraps a console message ({source, level, text}) in a Console.messageAdded notification.
     */
    public static GPrimitive wrap(GPrimitive message)
    {
        GPrimitive params = CoreFactory.createPrimitive(2);
        params.put(Helpers.staticString("message"), message);

        GPrimitive notification = CoreFactory.createPrimitive(2);
        notification.put(Helpers.staticString("method"), Helpers.staticString("Console.messageAdded"));
        notification.put(Helpers.staticString("params"), params);
        return notification;
    }

    /**
     * Builds the answer to a request: {"id": id of the request, "result": result}.
     */
    public static GPrimitive reply(GPrimitive request, GPrimitive result)
    {
        GPrimitive response = CoreFactory.createPrimitive(2);
        response.put(Helpers.staticString("id"), request.getLong(Helpers.staticString("id")));
        response.put(Helpers.staticString("result"), result);
        return response;
    }
}
