package com.briroto.android.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventListener;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.glympseexpress.App;
import com.briroto.android.lib.json.JsonSerializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * A consumer and a provider on the app's Briroto object, joined by an in-memory gateway pair that
 * carries JSON text and delivers it on the main looper, as a host transport would.
 */
@RunWith(RobolectricTestRunner.class)
public class RpcExchangeTest
{
    /**
     * One pipe per direction. self is the component that sends through it, and peer is the one
     * that receives.
     */
    private static class Pipe implements GMessageGateway
    {
        GRpcComponent peer;
        GConnection peerConnection;
        GRpcComponent self;
        boolean closed;

        public void sendData(GConnection connection, final GPrimitive message)
        {
            // The message crosses as JSON text, so the receiver parses it and shares no objects
            // with the sender.
            final String text = JsonSerializer.toString(message);
            // Posted rather than called, so nothing arrives until the test idles the main looper.
            new Handler(Looper.getMainLooper()).post(() -> peer.dataReceived(peerConnection, text));
        }

        public void disconnect(final GConnection connection)
        {
            closed = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                // Only one end calls disconnect, so the pipe tells both components.
                self.disconnected(connection);
                peer.disconnected(peerConnection);
            });
        }
    }

    private final List<int[]> events = new ArrayList<>();
    private final List<Object> extras = new ArrayList<>();
    private GRpcComponent provider;
    private GRpcComponent consumer;
    private Pipe toConsumer;
    private Pipe toProvider;

    @Before
    public void connect()
    {
        GBriroto briroto = App.instance().getBrirotoManager().getBriroto();
        provider = RpcFactory.createProvider();
        consumer = RpcFactory.createConsumer();
        // Each component knows its connection by the name given here. The provider's is "watch",
        // as getConnection("watch") expects.
        GConnection providerSide = RpcFactory.createConnection("watch", 1);
        GConnection consumerSide = RpcFactory.createConnection("phone", 1);
        // The brand is set on the consumer's side only; the test checks that it reaches the
        // provider.
        consumerSide.setBrand("acme");

        toConsumer = new Pipe();
        toConsumer.self = provider;
        toConsumer.peer = consumer;
        toConsumer.peerConnection = consumerSide;
        toProvider = new Pipe();
        toProvider.self = consumer;
        toProvider.peer = provider;
        toProvider.peerConnection = providerSide;

        provider.attachGateway(toConsumer);
        provider.start(briroto);
        consumer.attachGateway(toProvider);
        consumer.start(null);
        // Added before connecting so the session-ready event is caught. events and extras grow
        // together, so index i of each belongs to the same event.
        consumer.addListener((GEventListener) (b, type, code, extra) -> {
            events.add(new int[] { type, code });
            extras.add(extra);
        });

        provider.connected(providerSide);
        consumer.connected(consumerSide);
        // Delivers the handshake messages the pipes posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void handshakeThenSystemHealthComesBack()
    {
        // session_response "ok" raised session-ready, and session_init gave the provider the brand.
        assertEquals(1, events.size());
        assertEquals(1, events.get(0)[0]);
        assertEquals(1, events.get(0)[1]);
        assertEquals("acme", provider.getConnection("watch").getBrand());

        RpcMethods.getSystemHealth(consumer);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, events.size());
        assertEquals(2, events.get(1)[0]);
        assertEquals(512, events.get(1)[1]);
        GPrimitive health = (GPrimitive) extras.get(1);
        assertEquals("ok", health.getString("network"));
        assertEquals("ok", health.getString("battery"));
    }

    @Test
    public void unknownTicketIsAnsweredWithRpcErrorAndUnknownMethodClosesTheLink()
    {
        // connect() already recorded the session event at index 0, so this reply is at index 1.
        consumer.invoke("expire_ticket", RpcMessages.packParameters("no-such-ticket"));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, events.get(1)[0]);
        assertEquals(2 * 1024 * 1024, events.get(1)[1]);
        GPrimitive error = (GPrimitive) extras.get(1);
        assertEquals("expire_ticket", error.getString("response_to"));
        assertEquals(RpcErrors.TICKET_ID_NOT_FOUND(), error.getString("error_code"));
        assertEquals("no-such-ticket", error.getString("invalid_input"));

        // Fed straight into the provider, bypassing the consumer, to reach its handling of an
        // unknown method.
        provider.dataReceived(provider.getConnection("watch"), "{\"method\":\"no_such_method\"}");
        shadowOf(Looper.getMainLooper()).idle();

        // The provider closes through its own gateway, toConsumer. After idling, neither side
        // still holds the connection.
        assertTrue(toConsumer.closed);
        assertNull(provider.getConnection("watch"));
        assertNull(consumer.getConnection(null));
    }
}
