package com.briroto.android.rpc;

import com.briroto.android.core.GPrimitive;

/**
 * Transport beneath the RPC components: carries messages to a connection's peer and closes
 * connections.
 */
public interface GMessageGateway
{
    void sendData(GConnection connection, GPrimitive message);
    void disconnect(GConnection connection);
}
