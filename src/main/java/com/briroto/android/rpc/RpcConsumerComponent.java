/*
 * Holds the consumer end of one RPC connection. connected stores the connection, gives it a base
 * protocol and sends session_request. Incoming text is handled by that connection's protocol with
 * selfParams, which start builds from this component. Events, listeners and context all go through
 * one CommonSink, which is also told about disconnection and peer loss. Outgoing calls are dropped
 * unless both a gateway and a connection are set, so attachGateway must run before connected or
 * the session request is lost.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.CommonSink;
import com.briroto.android.lib.GMemoryCache;
import com.briroto.android.lib.LibFactory;

import java.util.Enumeration;

class RpcConsumerComponent
    implements GRpcComponent
{
    public RpcConsumerComponent()
    {
        // A single memory cache serves every connection and is flushed on disconnect and on stop.
        objectCache = LibFactory.createMemoryCache(24, 32);
        sink = new CommonSink(Helpers.staticString("Consumer"));
    }

    //! @name GRpcComponent interface

    @Override
    public void attachGateway(GMessageGateway gateway)
    {
        this.gateway = gateway;
    }

    @Override
    public void connected(GConnection connection)
    {
        this.connection = connection;
        GRpcProtocol protocol = VersionedRpcProtocol.createBaseProtocol();
        connection.setProtocol(protocol);
        // Sent right after the protocol is set; the base protocol knows only the session request
        // and response, so any other method name fails at this point.
        invoke(Helpers.staticString("session_request"), null);
    }

    @Override
    public void disconnected(GConnection connection)
    {
        this.connection = null;
        objectCache.onLowMemory();
        // Listeners get type 1 with code 2 here, while peerUnavailable reports code 4.
        eventsOccurred(null, 1, 2, null);
    }

    @Override
    public void peerUnavailable()
    {
        eventsOccurred(null, 1, 4, null);
    }

    @Override
    public void invoke(GConnection connection, String method, GArray<Object> params)
    {
        invoke(method, params);
    }

    @Override
    public void invoke(String method, GArray<Object> params)
    {
        // With no gateway or no connection the call is dropped silently, and the caller gets no
        // error.
        if ((gateway != null) && (this.connection != null)) {
            GRpcProtocol protocol = this.connection.getProtocol();
            protocol.call(gateway, connection, method, params);
        }
    }

    @Override
    public void dataReceived(GConnection connection, String data)
    {
        if ((gateway != null) && (this.connection != null)) {
            GRpcProtocol protocol = connection.getProtocol();
            // The protocol is taken from the passed connection, but the handler gets the stored
            // connection and selfParams.
            protocol.handle(gateway, this.connection, data, selfParams);
        }
    }

    @Override
    public GConnection getConnection(String id)
    {
        // The id is ignored: the component keeps one connection, so every lookup returns it, or
        // null after disconnect.
        return connection;
    }

    @Override
    public GMemoryCache getObjectCache(GConnection connection)
    {
        return objectCache;
    }

    @Override
    public boolean addListener(GEventListener listener)
    {
        return sink.addListener(listener);
    }

    @Override
    public void associateContext(long key, Object context)
    {
        sink.associateContext(key, context);
    }

    @Override
    public void clearContext(long key)
    {
        sink.clearContext(key);
    }

    @Override
    public void deriveContext(GEventSink source)
    {
        sink.deriveContext(source);
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object target)
    {
        sink.eventsOccurred(briroto, type, code, target);
    }

    @Override
    public Object getContext(long key)
    {
        return sink.getContext(key);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return sink.getContextKeys();
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return sink.getListeners();
    }

    @Override
    public boolean hasContext(long key)
    {
        return sink.hasContext(key);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return sink.removeListener(listener);
    }

    @Override
    public void stop()
    {
        objectCache.onLowMemory();
        // selfParams stays null until start runs again.
        selfParams = null;
    }

    @Override
    public void start(GBriroto briroto)
    {
        selfParams = RpcMessages.packParameters(Helpers.wrapThis(this));
    }

    private GMessageGateway gateway;

    private GConnection connection;

    private GArray<Object> selfParams;

    private GMemoryCache objectCache;

    private CommonSink sink;
}
