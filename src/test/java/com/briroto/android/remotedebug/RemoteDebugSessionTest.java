package com.briroto.android.remotedebug;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.briroto.android.api.BrirotoConstants;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.glympseexpress.App;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class RemoteDebugSessionTest
{
    /**
     * The server binds on its own thread; getPort() is meaningful only after onStart has counted
     * this down.
     */
    private final CountDownLatch _started = new CountDownLatch(1);
    private final BlockingQueue<String> _received = new LinkedBlockingQueue<String>();
    /**
     * Set on the server's thread in onOpen and read on the test thread.
     */
    private volatile WebSocket _client;
    private WebSocketServer _server;
    private RemoteDebugSession _session;

    @After
    public void tearDown() throws Exception
    {
        if (null != _session)
        {
            _session.stop();
        }
        _server.stop(2000);
    }

    @Test
    public void sendsHelloAnswersGetDocumentWithTheHistoryAndReconnects() throws Exception
    {
        // Port 0 lets the system pick a free port, read back with getPort().
        _server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0))
        {
            @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { _client = conn; }
            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { }
            @Override public void onMessage(WebSocket conn, String message) { _received.add(message); }
            @Override public void onError(WebSocket conn, Exception ex) { }
            @Override public void onStart() { _started.countDown(); }
        };
        _server.start();
        assertTrue(_started.await(5, TimeUnit.SECONDS));

        GBriroto briroto = App.instance().getBrirotoManager().getBriroto();
        // As the app's consent dialog does when the user accepts.
        briroto.getConsentManager().grantConsent(BrirotoConstants.CONSENT_TYPE_SUBJECT(), 0);
        assertTrue(briroto.sendTicket(BrirotoFactory.createTicket(3600000, "debug me", null)));
        // Runs the posted work so the sent ticket is in the history that DOM.getDocument returns.
        shadowOf(Looper.getMainLooper()).idle();

        _session = new RemoteDebugSession();
        _session.start(briroto, "ws://127.0.0.1:" + _server.getPort() + "/", "token");

        String hello = _received.poll(5, TimeUnit.SECONDS);
        assertTrue(hello, hello.contains("Console.messageAdded") && hello.contains("Connected: "));

        // The reply must echo id 7; that is how the console pairs an answer with its request.
        _client.send("{\"id\":7,\"method\":\"DOM.getDocument\",\"params\":{}}");
        String reply = _received.poll(5, TimeUnit.SECONDS);
        assertTrue(reply, reply.contains("\"id\":7") && reply.contains("recent_tickets")
                && reply.contains("debug me"));

        // The console drops the connection: the channel retries after its back-off, on the SDK's
        // handler, and the new connection gets its own hello.
        _client.close();
        String again = null;
        // The back-off is scheduled on the main looper, which moves only when idled. Each round
        // advances it 2 s and then polls the real socket, for 40 s of looper time at most.
        for (int i = 0; i < 20 && null == again; i++)
        {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            again = _received.poll(250, TimeUnit.MILLISECONDS);
        }
        assertTrue(again, null != again && again.contains("Connected: "));
    }
}
