/*
 * Negotiates the session protocol version on both sides. call sends the consumer's protocol
 * version string under arguments.version. handle checks that arguments and version are present,
 * parses the version and rejects NaN or values below 1. handleVersion then compares the version
 * with the provider maximum and asks the connection's protocol to upgrade. Each outcome is
 * reported through SessionResponseMethod. Every failure path sends a failure response and then
 * disconnects, while success leaves the connection open.
 */
package com.briroto.android.rpc;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;

/**
 * Session request: sent by the consumer with the requested protocol version.
 * The provider answers with a `session_response`.
 */
class SessionRequestMethod implements GRpcMethod
{
    public void call(
        GMessageGateway gateway,
        GConnection connection,
        GArray<Object> params)
    {
        // Create the message with an arguments sub-dictionary describing the
        // requested version.
        GPrimitive obj = RpcMessages.createMessage(this.getName());

        GPrimitive argObj = CoreFactory.createPrimitive(2);
        argObj.put(Helpers.staticString("version"), RpcConstants.CONSUMER_PROTOCOL_VERSION_STRING());
        obj.put(Helpers.staticString("arguments"), argObj);

        gateway.sendData(connection, obj);
    }

    public void handle(
        GMessageGateway gateway,
        GConnection connection,
        GPrimitive obj,
        GArray<Object> environment)
    {
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(environment);

        GPrimitive argObj;
        argObj = obj.get(Helpers.staticString("arguments"));
        if (argObj == null)
        {
            // A missing arguments dictionary is reported as INVALID_ARGUMENTS, the same reason
            // used for a missing version.
            sendFailure(gateway, connection, briroto, RpcConstants.INVALID_ARGUMENTS());
            return;
        }

        String versionStr = argObj.getString(Helpers.staticString("version"));
        if (null == versionStr)
        {
            sendFailure(gateway, connection, briroto, RpcConstants.INVALID_ARGUMENTS());
            return;
        }

        // Parsing happens before any range check, so "0.5" fails here with INVALID_VERSION while
        // "1" passes on to handleVersion.
        double version = Helpers.toDouble(versionStr);
        if ((Double.isNaN(version)) || (1 > version))
        {
            sendFailure(gateway, connection, briroto, RpcConstants.INVALID_VERSION());
            return;
        }

        handleVersion(gateway, connection, briroto, version);
    }

    public String getName()
    {
        return Helpers.staticString("session_request");
    }

    private static void handleVersion(
        GMessageGateway gateway,
        GConnection connection,
        GBrirotoPrivate briroto,
        double version)
    {
        // Requested version is newer than the provider supports.
        if (version > RpcConstants.PROVIDER_PROTOCOL_VERSION_DOUBLE())
        {
            // VERSION_NOT_SUPPORTED is the only failure reason that SessionResponseMethod.handle
            // turns into a sink event on the consumer.
            sendFailure(gateway, connection, briroto, RpcConstants.VERSION_NOT_SUPPORTED());
            return;
        }

        // Let the protocol decide whether the requested version is
        // within our supported range.
        GRpcProtocol protocol = connection.getProtocol();
        // The protocol's upgrade result alone decides between the ok response and an
        // INVALID_VERSION failure.
        if (protocol.upgrade(version))
        {
            sendOk(gateway, connection, briroto);
            return;
        }

        // The protocol rejected the requested version.
        sendFailure(gateway, connection, briroto, RpcConstants.INVALID_VERSION());
    }

    private static void sendFailure(GMessageGateway gateway, GConnection connection,
        GBrirotoPrivate briroto, String reason)
    {
        // The order matters because SessionResponseMethod.call reads by index: Briroto at 0,
        // result at 1, "unknown" in the version slot at 2, reason at 3.
        GArray<Object> params = RpcMessages.packParameters(
            briroto,
            Helpers.staticString("failure"),
            Helpers.staticString("unknown"),
            reason
        );

        // Send to session response method for handling.
        SessionResponseMethod responseMethod = new SessionResponseMethod();
        responseMethod.call(gateway, connection, params);
        // The response is handed to the gateway before the disconnect call.
        gateway.disconnect(connection);
    }

    private static void sendOk(GMessageGateway gateway, GConnection connection,
        GBrirotoPrivate briroto)
    {
        // With only two entries, SessionResponseMethod.call leaves version and reason out of the
        // message.
        GArray<Object> params = RpcMessages.packParameters(
            briroto,
            Helpers.staticString("ok")
        );

        // Send to session response method for handling.
        SessionResponseMethod responseMethod = new SessionResponseMethod();
        responseMethod.call(gateway, connection, params);
    }
}
