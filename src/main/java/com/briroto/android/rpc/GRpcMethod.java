package com.briroto.android.rpc;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;

/**
 * One method of the protocol: call builds and sends its message, handle acts on a received one.
 */
public interface GRpcMethod
{
    void call(GMessageGateway gateway, GConnection connection, GArray<Object> params);
    void handle(GMessageGateway gateway, GConnection connection, GPrimitive message, GArray<Object> params);
    /**
     * The wire name, sent under "method".
     */
    String getName();
}
