package com.briroto.android.lib;

import com.briroto.android.core.GHandler;
import com.briroto.android.hal.Helpers;
import com.briroto.android.ws.GWebSocket;
import com.briroto.android.ws.GWebSocketListener;
import com.briroto.android.ws.WebSocketFactory;

/**
 * Class implementing a non-blocking WebSocket channel that will automatically
 * attempt to reconnect based on a back off strategy.
 */
public class PersistentChannel implements GWebSocket
{
    // Public constructor. The handler is used to schedule the reconnect attempts.
    public PersistentChannel(GHandler handler)
    {
        // Remember provided context
        _handler = handler;

        // Create backoff strategy
        _backOff = new BackOff();
    }

    /**
     * Creates a new WebSocket and passes the associated callbacks to it.
     */
    private void connect()
    {
        // Create the socket
        _socket = WebSocketFactory.createWebSocket();

        // Copy the UTF-8 validation and the handlers over to the socket
        _socket.validateUtf8(_utf8);
        _socket.setDataHandler(_dataHandler);
        _socket.setStateHandler(_stateHandler);

        // Start the open process
        _socket.open(_url, new ChannelListener(Helpers.wrapThis(this)));
    }

    /**
     * The connection was lost, cleanup connection and
     * schedule the next retry to occur.
     */
    protected void scheduleRetry()
    {
        // There is no longer any point in keeping a reference, we'll create a new one on retry
        _socket = null;

        // Notify that we're disconnected
        _listener.disconnected(Helpers.wrapThis(this));

        // Create the runnable and post it to be executed at the next interval
        _retryTimer = new RetryTimer(Helpers.wrapThis(this));
        // Each call takes the next delay from the back-off, so delays keep growing until a
        // successful connect resets it.
        _handler.postDelayed(_retryTimer, _backOff.getNextBackOffMillis());
    }

    //  Public methods for the GWebSocket interface.
    @Override
    public void close()
    {
        // No-op if already closed (ensure we don't cleanup a second time)
        if (!_open)
        {
            // Only the first close() after open() tears things down. Later calls do nothing.
            return;
        }

        // Record that we are now closed
        _open = false;
        _opening = false;

        // If there is a socket close it out
        if (null != _socket)
        {
            // The socket is dropped after closing. Callbacks from it that arrive later then find
            // _listener null and are ignored.
            _socket.close();
            _socket = null;
        }

        // If there is a retry outstanding cancel it
        if (null != _retryTimer)
        {
            // A pending retry is cancelled so no new socket gets opened after the channel is
            // closed.
            _handler.cancel(_retryTimer);
            _retryTimer = null;
        }

        // No more listener interaction
        _listener = null;
    }
    @Override
    public void open(String url, GWebSocketListener listener)
    {
        // No-op if already open or in process of opening
        if (_opening)
        {
            // _opening stays true until close(), so a second open() returns here until the
            // channel has been closed.
            return;
        }

        // Record that we are now open
        _open = true;
        _opening = true;

        // Keep track of the provided parameters
        _url = url;
        _listener = listener;

        // Start the open process
        connect();
    }
    @Override
    public void send(String message)
    {
        // Between a drop and the next retry there is no socket, and messages sent in that window
        // are discarded without error.
        if (null != _socket)
        {
            _socket.send(message);
        }
    }
    @Override
    public void send(byte[] data)
    {
        if (null != _socket)
        {
            _socket.send(data);
        }
    }
    @Override
    public void setDataHandler(GHandler handler)
    {
        // Copy down the handler (note, we'll apply to all future connections)
        _dataHandler = handler;
        if (null != _socket)
        {
            _socket.setDataHandler(handler);
        }
    }
    @Override
    public void setStateHandler(GHandler handler)
    {
        _stateHandler = handler;
        if (null != _socket)
        {
            _socket.setStateHandler(handler);
        }
    }
    @Override
    public void validateUtf8(boolean validate)
    {
        // Copy down the value (note, we'll apply to all future connections)
        _utf8 = validate;
    }

    /**
     * Performs the retry connection operation after the backoff delay.
     */
    public void performRetry()
    {
        // Clear the retry timer as it is no longer active
        _retryTimer = null;

        // Attempt to reconnect
        connect();
    }

    /**
     * Helper runnable implementation used to perform the reconnect attempt logic.
     */
    private static class RetryTimer implements Runnable
    {
        /**
         * The timer only carries the channel. The delay itself is chosen by the caller in
         * scheduleRetry().
         */
        public RetryTimer(PersistentChannel channel)
        {
            _channel = channel;
        }

        @Override
        public void run()
        {
            Debug.log(3, "PersistedChannel.RetryTimer.run");
            _channel.performRetry();
        }

        private PersistentChannel _channel;
    }

    /**
     * Channel listener provided as the handler implementation for the underlying socket.
     */
    private static class ChannelListener implements GWebSocketListener
    {
        public ChannelListener(PersistentChannel channel)
        {
            _channel = channel;
        }

        // Public overrides for the GWebSocketListener interface.
        @Override
        public void connected(GWebSocket ws)
        {
            // Do nothing if we are now closed
            if (null == _channel._listener)
            {
                return;
            }

            // Record the connected state
            _channel._connected = true;

            // Reset back off strategy
            _channel._backOff.reset();

            // Pass the connected event along - use the original socket so the callbacks behave correctly
            _channel._listener.connected(_channel);
        }
        @Override
        public void disconnected(GWebSocket ws)
        {
            // Do nothing if we are now closed or there is a retry in progress (duplicate disconnect)
            if ((null == _channel._listener) || (null != _channel._retryTimer))
            {
                return;
            }

            // Record the disconnected state
            _channel._connected = false;

            // Cleanup and schedule a retry connection
            _channel.scheduleRetry();
        }
        @Override
        public void failed(GWebSocket ws, int error)
        {
            // We can simply handle as a disconnection
            disconnected(ws);
        }
        @Override
        public void messageReceived(GWebSocket ws, String data)
        {
            // Notify the registered listener
            if (null != _channel._listener)
            {
                _channel._listener.messageReceived(_channel, data);
            }
        }
        @Override
        public void messageReceived(GWebSocket ws, byte[] data)
        {
            // Notify the registered listener
            if (null != _channel._listener)
            {
                _channel._listener.messageReceived(_channel, data);
            }
        }

        private PersistentChannel _channel;
    }

    // Private data
    private GHandler _handler;
    private BackOff _backOff;
    private GWebSocket _socket;
    private RetryTimer _retryTimer;
    private GWebSocketListener _listener;
    private String _url;
    private boolean _utf8;
    private GHandler _dataHandler;
    private GHandler _stateHandler;
    private boolean _open = false;
    private boolean _opening = false;
    protected boolean _connected = false;
}
