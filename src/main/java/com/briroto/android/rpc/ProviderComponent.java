/*
 * Runs the provider end of the RPC link. start() binds a Briroto instance and registers this
 * component, wrapped as a listener, on it and on its battery and network managers. It also packs
 * the Briroto and that listener into sharedArgs, which each incoming message handler receives.
 * Status events are turned into method calls broadcast to the connected peers and then relayed to
 * local listeners through CommonSink. stop() undoes start(): it disconnects the peers first, then
 * removes the listeners.
 */
package com.briroto.android.rpc;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.CommonSink;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GMemoryCache;

import java.util.Enumeration;

/**
 * Provider side of the RPC link: tracks connections by id, forwards incoming text to each
 * connection's protocol, and pushes status changes from the Briroto instance to every connected
 * peer.
 */
class ProviderComponent implements GRpcComponent {

    /**
     * Keyed by GConnection.getId(); a second connect with an id already present replaces the
     * earlier entry.
     */
    private GHashtable<String, GConnection> connections = new GHashtable<String, GConnection>();
    private CommonSink eventSink = new CommonSink(Helpers.staticString("Provider"));
    private GMessageGateway gateway;
    private GBrirotoPrivate briroto;
    private GArray<Object> sharedArgs;

    public ProviderComponent() {
    }

    @Override
    public void attachGateway(GMessageGateway gateway) {
        this.gateway = gateway;
    }

    @Override
    public void connected(final GConnection connection) {
        connections.put(connection.getId(), connection);
        // A new connection starts on the base protocol; dataReceived later hands all parsing to
        // whatever protocol object the connection holds.
        connection.setProtocol(VersionedRpcProtocol.createBaseProtocol());
    }

    @Override
    public void dataReceived(GConnection connection, String text) {
        // Text that arrives before start() or after stop() is dropped, because the handlers need
        // the sharedArgs built in start().
        if (null == briroto || null == gateway) {
            return;
        }

        GRpcProtocol protocol = connection.getProtocol();
        // A false return from the protocol means the text could not be handled, and the peer is
        // disconnected.
        if (!protocol.handle(gateway, connection, text, sharedArgs)) {
            gateway.disconnect(connection);
        }
    }

    @Override
    public void disconnected(GConnection connection) {
        connections.remove(connection.getId());
    }

    @Override
    public void eventsOccurred(GBriroto object, int eventKey, int eventBits, Object extra) {
        // Ignore if not started yet or already stopped
        if (null == briroto || null == gateway) {
            return;
        }

        // For key 1, extra is a GUserTicket: bit 0x100000 sends TicketInviteMethod and bit
        // 0x200000 sends RequestInviteMethod. These are separate ifs, so one event can send both.
        if (1 == eventKey) {
            if (0 != (0x100000 & eventBits)) {
                sendTicketAdded((GUserTicket)extra);
            }
            if (0 != (0x200000 & eventBits)) {
                sendTicketRemoved((GUserTicket)extra);
            }

        } else if (65538 == eventKey) {
            // The mask 0x6000 covers bits 0x2000 and 0x4000; either one triggers a sharing-state
            // push.
            if (0 != (0x6000 & eventBits)) {
                sendNetworkStatus();
            }
        } else if (5 == eventKey) {
            // Bits 1 and 2 lead to the same push, and the else-if sends it once when both are set,
            // e.g. bits 3 gives a single sendBatteryStatus.
            if (0 != (1 & eventBits)) {
                sendBatteryStatus();

            } else if (0 != (2 & eventBits)) {
                sendBatteryStatus();
            }
        } else if (6 == eventKey) {
            if (0 != (1 & eventBits)) {
                sendBatteryStatus();
            }
        }

        // Notify any listeners
        eventSink.eventsOccurred(object, eventKey, eventBits, extra);
    }

    @Override
    public void invoke(String method, GArray<Object> args) {
        // With no gateway nothing can be sent, so calls made before attachGateway or after stop()
        // do nothing.
        if (null == gateway) {
            return;
        }

        // Each connection's own protocol object performs the call, so every peer gets the call
        // serialised by the protocol it negotiated.
        Enumeration<String> e = connections.keys();
        for (; e.hasMoreElements();) {
            String id = e.nextElement();
            GConnection conn = connections.get(id);
            conn.getProtocol().call(gateway, conn, method, args);
        }
    }

    @Override
    public void invoke(GConnection connection, String method, GArray<Object> args) {
        if (null == gateway) {
            return;
        }

        // Unlike the broadcast form, this sends to the given connection alone and does not check
        // that it is in the table.
        connection.getProtocol().call(gateway, connection, method, args);
    }

    @Override
    public void peerUnavailable() {
    }

    @Override
    public void clearContext(long key) {
        eventSink.clearContext(key);
    }

    @Override
    public void deriveContext(GEventSink sink) {
        eventSink.deriveContext(sink);
    }

    @Override
    public Enumeration<Long> getContextKeys() {
        return eventSink.getContextKeys();
    }

    @Override
    public Object getContext(long key) {
        return eventSink.getContext(key);
    }

    @Override
    public boolean hasContext(long key) {
        return eventSink.hasContext(key);
    }

    @Override
    public void associateContext(long key, Object object) {
        eventSink.associateContext(key, object);
    }

    @Override
    public GArray<GEventListener> getListeners() {
        return eventSink.getListeners();
    }

    @Override
    public boolean addListener(GEventListener listener) {
        return eventSink.addListener(listener);
    }

    @Override
    public boolean removeListener(GEventListener listener) {
        return eventSink.removeListener(listener);
    }

    @Override
    public GConnection getConnection(String id)
    {
        return connections.get(id);
    }

    @Override
    public GMemoryCache getObjectCache(GConnection connection) {
        // The provider keeps no per-connection object cache, so callers get null.
        return null;
    }

    @Override
    public void start(GBriroto briroto) {
        // A second start() while bound, or start(null), is ignored; stop() must run before another
        // instance can be bound.
        if (null == this.briroto && null != briroto) {
            this.briroto = (GBrirotoPrivate)briroto;

            // Prepare to receive messages
            GEventListener listener = Helpers.wrapThis(this);
            // stop() gets the listener again through wrapThis instead of keeping this one, so
            // removing it relies on wrapThis giving an equal listener.
            this.briroto.addListener(listener);
            this.briroto.getBatteryManager().addListener(listener);
            this.briroto.getNetworkManager().addListener(listener);

            // Handlers read these back with providerUnpackBriroto and providerUnpackSink, so the
            // order packed here is the layout they expect.
            sharedArgs = RpcMessages.packParameters((GBrirotoPrivate)this.briroto, listener);
        }
    }

    @Override
    public void stop() {
        // Check if we're already stopped
        if (null == briroto) {
            return;
        }

        // Disconnect all active connections
        if (null != gateway) {
            // The connections are copied to a list first because disconnecting can lead to
            // disconnected(), which removes entries from the table that is being enumerated.
            int count = connections.size();
            GVector<GConnection> list = new GVector<GConnection>(count);
            Enumeration<String> ids = connections.keys();
            for (; ids.hasMoreElements();) {
                String id = ids.nextElement();
                list.addElement(connections.get(id));
            }

            for (int index = 0; index < count; ++index) {
                GConnection connection = list.elementAt(index);
                gateway.disconnect(connection);
            }
        }

        // Disassociate common arguments
        sharedArgs = null;

        // Stop receiving messages
        GEventListener listener = Helpers.wrapThis(this);
        briroto.getBatteryManager().removeListener(listener);
        briroto.getNetworkManager().removeListener(listener);
        briroto.removeListener(listener);
        // With briroto null, dataReceived and eventsOccurred return early from now on, and start()
        // can bind again.
        briroto = null;

        // Disassociate gateway
        gateway = null;
    }

    private void sendBatteryStatus() {
        // Only the Briroto instance is packed as the argument for the system-health call.
        GArray<Object> args = RpcMessages.packParameters(briroto);
        invoke(SystemHealthMethod.getSystemHealthName(), args);
    }

    private void sendNetworkStatus() {
        GArray<Object> args = RpcMessages.packParameters(briroto);
        invoke(SharingStateMethod.sharingStateName(), args);
    }

    private void sendTicketAdded(GUserTicket ticket) {
        // Added and removed tickets both send the Briroto plus the ticket; only the method name
        // differs.
        GArray<Object> args = RpcMessages.packParameters(briroto, ticket);
        invoke(TicketInviteMethod.getMethodName(), args);
    }

    private void sendTicketRemoved(GUserTicket ticket) {
        GArray<Object> args = RpcMessages.packParameters(briroto, ticket);
        invoke(RequestInviteMethod.getMethodName(), args);
    }
}
