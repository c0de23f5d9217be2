package com.briroto.android.rpc;

import com.briroto.android.core.GArray;

/**
 * A protocol whose method table grows with the negotiated version.
 */
public interface GRpcProtocol extends GProtocol
{
    double getConsumerVersion();
    /**
     * Returns false when the version is not one the protocol knows.
     */
    boolean upgrade(double version);
    /**
     * Dispatches one incoming message to its method. Returns false when the message cannot be
     * handled.
     */
    boolean handle(GMessageGateway gateway, GConnection connection, String message, GArray<Object> params);
    void addMethod(GRpcMethod method);
}
