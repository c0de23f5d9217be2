package com.briroto.android.rpc;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventSink;
import com.briroto.android.core.GArray;

/**
 * One end of the RPC link (consumer or provider). The gateway reports connection changes and
 * incoming data to it, and it raises what it receives as events to its listeners.
 */
public interface GRpcComponent extends GEventSink
{
    void attachGateway(GMessageGateway gateway);
    void connected(GConnection connection);
    void disconnected(GConnection connection);
    void peerUnavailable();
    void dataReceived(GConnection connection, String data);

    GConnection getConnection(String id);
    /**
     * May return null where the component keeps no cache.
     */
    GObjectCache getObjectCache(GConnection connection);

    void invoke(String method, GArray<Object> params);
    void invoke(GConnection connection, String method, GArray<Object> params);

    void start(GBriroto briroto);
    void stop();
}
