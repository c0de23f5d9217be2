package com.briroto.android.ws;

import com.briroto.android.core.GHandler;

import org.java_websocket.WebSocketImpl;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.enums.Opcode;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.framing.Framedata;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Creates web sockets backed by the Java-WebSocket client (RFC 6455).
 */
public class WebSocketFactory
{
    /**
     * Each call returns a new, unopened socket; one instance connects at most once.
     */
    public static GWebSocket createWebSocket()
    {
        return new ClientWebSocket();
    }

    private static class ClientWebSocket implements GWebSocket
    {
        private Client _client;
        private GWebSocketListener _listener;
        private GHandler _dataHandler;
        private GHandler _stateHandler;
        /**
         * Read only when open builds the draft, so it must be set before open to have any effect.
         */
        private boolean _validateUtf8 = true;
        /**
         * Written only inside state tasks; onClose uses it to choose between disconnected and
         * failed.
         */
        private boolean _connected;

        @Override
        public synchronized void open(String url, GWebSocketListener listener)
        {
            // A socket connects once: a second open, even after close, is ignored and its listener
            // is not stored.
            if (null != _client)
            {
                return;
            }
            _listener = listener;

            URI uri;
            try
            {
                uri = new URI(url);
            }
            catch (Exception ex)
            {
                // A syntax error is reported the same way as a URL without scheme or host.
                uri = null;
            }
            if (null == uri || null == uri.getScheme() || null == uri.getHost())
            {
                // _client stays null, so a later open can try again. With no state handler, failed
                // runs before open returns, with this object's lock held.
                postState(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The library's code for a connection that never opened, the -1 that
                        // failed documents.
                        notifyFailed(CloseFrame.NEVER_CONNECTED);
                    }
                });
                return;
            }

            // The draft takes the validation flag now; since an instance opens only once, later
            // validateUtf8 calls never reach this connection.
            _client = new Client(uri, new Utf8Draft(_validateUtf8));
            // connect starts the library's own thread and returns at once; the outcome arrives in
            // Client's callbacks.
            _client.connect();
        }

        @Override
        public synchronized void close()
        {
            // Before open, or after a rejected URL, there is nothing to close and no callback
            // follows.
            if (null != _client)
            {
                // _client is kept, so the socket can never be reopened.
                _client.close();
            }
        }

        /**
         * Messages sent while the socket is not open are dropped.
         */
        @Override
        public void send(String message)
        {
            // Not synchronized, so a slow send does not hold the lock; the client is read once
            // under it.
            Client client = getClient();
            // isOpen is only a check in time: the connection can close before send runs, hence the
            // catch.
            if (null != client && client.isOpen())
            {
                try
                {
                    client.send(message);
                }
                catch (WebsocketNotConnectedException ex)
                {
                    // Closed meanwhile; the message is dropped.
                }
            }
        }

        @Override
        public void send(byte[] data)
        {
            Client client = getClient();
            if (null != client && client.isOpen())
            {
                try
                {
                    client.send(data);
                }
                catch (WebsocketNotConnectedException ex)
                {
                    // Closed meanwhile; the message is dropped.
                }
            }
        }

        @Override
        public synchronized void setDataHandler(GHandler handler)
        {
            _dataHandler = handler;
        }

        @Override
        public synchronized void setStateHandler(GHandler handler)
        {
            _stateHandler = handler;
        }

        @Override
        public synchronized void validateUtf8(boolean validate)
        {
            _validateUtf8 = validate;
        }

        /**
         * Gives the unsynchronized send methods the latest client.
         */
        private synchronized Client getClient()
        {
            return _client;
        }

        private void postState(Runnable task)
        {
            GHandler handler;
            synchronized (this)
            {
                // The lock is dropped before posting or running, so a task that arrives through a
                // library callback never runs holding it.
                handler = _stateHandler;
            }
            if (null != handler)
            {
                handler.post(task);
            }
            else
            {
                // Without a handler the task runs on the calling thread: the library's thread for
                // callbacks, the caller's for a rejected URL.
                task.run();
            }
        }

        private void postData(Runnable task)
        {
            GHandler handler;
            synchronized (this)
            {
                handler = _dataHandler;
            }
            if (null != handler)
            {
                handler.post(task);
            }
            else
            {
                task.run();
            }
        }

        private void notifyFailed(int code)
        {
            GWebSocketListener listener = _listener;
            if (null != listener)
            {
                listener.failed(this, code);
            }
        }

        private class Client extends WebSocketClient
        {
            Client(URI uri, Draft draft)
            {
                super(uri, draft);
            }

            @Override
            public void onOpen(ServerHandshake handshake)
            {
                postState(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Set inside the state task, so it is ordered with onClose's check when
                        // both go through the same state handler.
                        _connected = true;
                        GWebSocketListener listener = _listener;
                        if (null != listener)
                        {
                            listener.connected(ClientWebSocket.this);
                        }
                    }
                });
            }

            @Override
            public void onMessage(final String message)
            {
                postData(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        GWebSocketListener listener = _listener;
                        if (null != listener)
                        {
                            listener.messageReceived(ClientWebSocket.this, message);
                        }
                    }
                });
            }

            @Override
            public void onMessage(ByteBuffer buffer)
            {
                // Copied before posting, so the task no longer depends on the buffer's position or
                // contents after onMessage returns.
                final byte[] data = new byte[buffer.remaining()];
                buffer.get(data);
                postData(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        GWebSocketListener listener = _listener;
                        if (null != listener)
                        {
                            listener.messageReceived(ClientWebSocket.this, data);
                        }
                    }
                });
            }

            /**
             * A close before the connection opened is a failure; after it, a disconnection.
             */
            @Override
            public void onClose(final int code, String reason, boolean remote)
            {
                // A close before onOpen's task ran is reported as failed with the library's close
                // code; after it, as disconnected.
                postState(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        GWebSocketListener listener = _listener;
                        if (null == listener)
                        {
                            return;
                        }
                        if (_connected)
                        {
                            // Cleared so the flag matches the now closed connection.
                            _connected = false;
                            listener.disconnected(ClientWebSocket.this);
                        }
                        else
                        {
                            listener.failed(ClientWebSocket.this, code);
                        }
                    }
                });
            }

            @Override
            public void onError(Exception ex)
            {
                // The client closes the connection after any error, so onClose reports it.
            }
        }
    }

    /**
     * RFC 6455 framing that, when validation is off, decodes complete text frames leniently
     * (invalid sequences become U+FFFD) instead of closing the connection.
     */
    private static class Utf8Draft extends Draft_6455
    {
        private final boolean _validate;

        Utf8Draft(boolean validate)
        {
            _validate = validate;
        }

        @Override
        public Draft copyInstance()
        {
            // The library copies the draft for each connection; the copy must keep the flag, or
            // validation would turn back on.
            return new Utf8Draft(_validate);
        }

        @Override
        public void processFrame(WebSocketImpl webSocketImpl, Framedata frame) throws InvalidDataException
        {
            // Only unfragmented text frames skip validation; fragmented text and its continuation
            // frames still go through the base class, which validates them.
            if (!_validate && Opcode.TEXT == frame.getOpcode() && frame.isFin())
            {
                ByteBuffer payload = frame.getPayloadData();
                byte[] bytes = new byte[payload.remaining()];
                payload.get(bytes);
                // Delivered straight to the client's onMessage; the String constructor never
                // throws on malformed bytes.
                webSocketImpl.getWebSocketListener().onWebsocketMessage(webSocketImpl,
                    new String(bytes, StandardCharsets.UTF_8));
                // Returning skips the base class, which would validate the frame and deliver it a
                // second time.
                return;
            }
            super.processFrame(webSocketImpl, frame);
        }
    }
}
