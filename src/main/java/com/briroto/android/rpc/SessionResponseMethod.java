/*
 * Sends and consumes the session_response message. call turns a positional array (Briroto
 * instance, result, optional version, optional reason) into an arguments dictionary and leaves out
 * the absent fields. handle, on the consumer side, treats "ok" by upgrading the protocol to the
 * consumer version, sending session init with the connection's brand and notifying the sink. Any
 * other result is checked only for the VERSION_NOT_SUPPORTED reason, which raises a separate sink
 * event.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventListener;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Session response: sent by the provider in reply to a `session_request`.
 */
class SessionResponseMethod implements GRpcMethod
{
    public void call(
        GMessageGateway gateway,
        GConnection connection,
        GArray<Object> params)
    {
        // Index 0 holds the Briroto instance from the sender, so the result starts at index 1.
        String result = (String)params.at(1);

        String version = null;
        // The version and reason slots are optional; for example, sendOk's two-entry array leaves
        // both null.
        if (params.length() > 2)
        {
            version = (String)params.at(2);
        }

        String reason = null;
        if (params.length() > 3)
        {
            reason = (String)params.at(3);
        }

        // Create the message with an arguments sub-dictionary describing the
        // result.
        GPrimitive obj = RpcMessages.createMessage(this.getName());

        GPrimitive args = CoreFactory.createPrimitive(2);
        args.put(Helpers.staticString("result"), result);

        // The version and reason keys are added only when values exist, so the receiver finds no
        // key at all for an absent field.
        if (null != version)
        {
            args.put(Helpers.staticString("version"), version);
        }

        if (null != reason)
        {
            args.put(Helpers.staticString("reason"), reason);
        }

        obj.put(Helpers.staticString("arguments"), args);
        gateway.sendData(connection, obj);
    }

    public void handle(
        GMessageGateway gateway,
        GConnection connection,
        GPrimitive obj,
        GArray<Object> environment)
    {
        GEventListener sink = RpcMessages.consumerUnpackSink(environment);

        GPrimitive arguments = obj.get(Helpers.staticString("arguments"));
        if (null == arguments)
        {
            return;
        }

        String result = arguments.getString(Helpers.staticString("result"));
        // The check is null-safe, so a missing result is handled like a failure.
        if (result != null && result.equals("ok"))
        {
            // The upgrade happens before SessionInitMethod is called, so the init message goes out
            // after the protocol switch; the upgrade's return value is ignored.
            connection.getProtocol().upgrade(
                RpcConstants.CONSUMER_PROTOCOL_VERSION_DOUBLE());
            SessionInitMethod sessinit =
                new SessionInitMethod();
            sessinit.call(gateway, connection,
                RpcMessages.packParameters(connection.getBrand()));

            // The sink is told with event type 1, info 1 only after session init has been sent.
            sink.eventsOccurred(null, 1, 1, null);
            return;
        }

        String reason = arguments.getString(Helpers.staticString("reason"));
        // A failure without a reason raises no event.
        if (null == reason)
        {
            return;
        }

        if (reason.equals(RpcConstants.VERSION_NOT_SUPPORTED()))
        {
            // Any other reason, such as INVALID_VERSION or INVALID_ARGUMENTS, raises no event.
            sink.eventsOccurred(null, 2, 1048576, null);
        }
    }

    public String getName()
    {
        return Helpers.staticString("session_response");
    }
}
