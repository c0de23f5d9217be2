package com.briroto.android.rpc;

import com.briroto.android.core.GArray;

public interface GProtocol
{
    /**
     * Sends the named method to the connection's peer. Returns false when the protocol does not
     * know the method.
     */
    boolean call(GMessageGateway gateway, GConnection connection, String method, GArray<Object> params);
}
