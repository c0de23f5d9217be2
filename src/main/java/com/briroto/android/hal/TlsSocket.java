/*
 * Opens a plain or TLS TCP connection on a shared thread pool and reports connected, failed,
 * disconnected and received data to a GSocketListener. After open() checks its input, ConnectTask
 * creates the socket and marks it connected, then starts ReadTask, which passes each chunk to the
 * listener until the stream ends or throws. While connected, write() queues one WriteTask per
 * call. close() sets _closeRequested and schedules StopTask, and ConnectTask checks that flag so a
 * close during connecting still tears the socket down. Errors are swallowed and reported as failed
 * or disconnected callbacks.
 */
package com.briroto.android.hal;

import com.briroto.android.lib.Debug;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

/**
 * @exclude
 */
class TlsSocket implements GSocket
{
	public TlsSocket()
	{
	}

	@Override
	public void close()
	{
		_closeRequested = true;
		if (_connected)
		{
			scheduleStop();
		}
	}

	@Override
	public void open(String host, String port, boolean secure, GSocketListener listener)
	{
		// _opened is set before any check, so only the first call does anything, even if that call
		// fails.
		if (_opened)
		{
			return;
		}
		_opened = true;

		// With a null listener the socket counts as opened but is never started, and a later
		// open() cannot recover it.
		if (null == listener)
		{
			return;
		}

		_listener = listener;
		_host = host;
		_secure = secure;

		// ensure we are online; if not, fail
		if (!ConnectivityChecker.isConnected())
		{
			Debug.log(1, "[BrirotoSocket.open] Not connected");
			notifyFailed();
			return;
		}

		try
		{
			// A non-numeric port such as "80a" throws here and is reported as failed instead of
			// reaching start().
			_port = Integer.valueOf(port);
		}
		catch (Throwable t)
		{
			notifyFailed();
			return;
		}
		start();
	}

	@Override
	public void write(byte[] data)
	{
		try
		{
			// Data passed before the connection is up, or after stop() cleared _connected, is
			// dropped without a callback.
			if (_connected)
			{
				_threadPool.submit(new WriteTask(data));
			}
		}
		catch (Throwable t)
		{
			// Swallow.
		}
	}

	private Socket openSocket()
	{
		// Both factories are static and stay null if their setup in the static block threw, which
		// makes the connection fail.
		SocketFactory factory = _secure ? _tlsSocketFactory : _plainSocketFactory;
		if (factory == null)
		{
			return null;
		}

		try
		{
			Socket socket = factory.createSocket(_host, _port);
			if (_secure)
			{
				// getSession() runs the TLS handshake if it has not happened yet. The host name is
				// then checked against the certificate, and on a mismatch the socket is closed and
				// the open fails.
				SSLSession session = ((SSLSocket) socket).getSession();
				if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(_host, session))
				{
					socket.close();
					return null;
				}
			}
			return socket;
		}
		catch (Throwable t)
		{
		}

		return null;
	}

	private void scheduleStop()
	{
		try
		{
			BrirotoThreadPool threadPool = _threadPool;
			// Before start() has run there is no pool, so a failure reported from open() schedules
			// nothing.
			if (null != threadPool)
			{
				threadPool.submit(new StopTask());
			}
		}
		catch (Throwable t)
		{
			// Swallow.
		}
	}

	private void notifyDisconnected()
	{
		// The _closed guard lets disconnected fire at most once, even when ReadTask and a failing
		// WriteTask both report it. The close() afterwards schedules the socket teardown.
		if (_closed)
		{
			return;
		}
		_closed = true;
		try
		{
			_listener.disconnected(this);
		}
		catch (Throwable t)
		{
			// Swallow.
		}

		close();
	}

	private void notifyFailed()
	{
		try
		{
			_listener.failed(this);
		}
		catch (Throwable t)
		{
			// Swallow.
		}

		scheduleStop();
	}

	private void start()
	{
		try
		{
			_threadPool = BrirotoThreadPool.instance();
			_threadPool.submit(new ConnectTask());
		}
		catch (Throwable t)
		{
			notifyFailed();
		}
	}

	private void stop()
	{
		_connected = false;

		try
		{
			if (null != _socket)
			{
				_socket.close();
			}
		}
		catch (Throwable t)
		{
		}

		_socket = null;
	}

	private class StopTask implements Runnable
	{
		public void run()
		{
			TlsSocket.this.stop();
		}
	}

	private class ConnectTask implements Runnable
	{
		public void run()
		{

			try
			{
				_socket = openSocket();
				if (null == _socket)
				{
					notifyFailed();
					return;
				}

				// _connected is set before _closeRequested is read, so a racing close() either
				// sees _connected and schedules a stop, or is caught by the check here.
				_connected = true;
				if (_closeRequested)
				{
					stop();
					return;
				}
				_listener.connected(TlsSocket.this);
				// ReadTask holds a pool thread until the stream ends.
				_threadPool.submit(new ReadTask());
			}
			catch (Throwable e)
			{
				notifyFailed();
			}
		}
	}

	private class ReadTask implements Runnable
	{
		public void run()
		{
			boolean wasConnected = false;
			InputStream is = null;

			try
			{
				// One buffer is reused for every read. The listener gets it together with the
				// count, so only the first read bytes are valid, and they are overwritten by the
				// next read.
				byte[] inputBuffer = new byte[BUFFER_SIZE];

				if (_connected && (null != _socket))
				{
					is = _socket.getInputStream();

					wasConnected = true;
					// The loop ends when read() returns -1 at end of stream, or when it throws,
					// for example after stop() closes the socket.
					while (-1 != is.available())
					{
						int read = is.read(inputBuffer);
						if (-1 == read)
						{
							break;
						}

						_listener.messageReceived(TlsSocket.this, inputBuffer, read);
					}
				}
			}
			catch (Throwable t)
			{
				// Swallow.
			}

			// Reading has ended either way: fire disconnect, and close the stream if one was opened
			if (wasConnected)
			{
				notifyDisconnected();
				if (null != is)
				{
					try
					{
						is.close();
					}
					catch (Throwable e)
					{
					}
				}
			}
			else
			{
				notifyDisconnected();
			}
		}
	}

	private class WriteTask implements Runnable
	{
		public WriteTask(byte[] data)
		{
			_data = data;
		}

		public void run()
		{
			try
			{
				// Any write error, including a null _socket after stop(), is reported as a
				// disconnect.
				OutputStream os = _socket.getOutputStream();
				os.write(_data);
				os.flush();
			}
			catch (Throwable t)
			{
				notifyDisconnected();
			}
		}

		private byte[] _data;
	}

	/**
	 * Upper bound on the bytes handed to a single messageReceived call.
	 */
	public static final int BUFFER_SIZE = 65535;

	private static SocketFactory _tlsSocketFactory;
	private static SocketFactory _plainSocketFactory;

	private BrirotoThreadPool _threadPool;
	private GSocketListener _listener;
	private String _host;
	private int _port;
	private boolean _secure;
	private Socket _socket;
	/**
	 * Records that the disconnected callback has fired, which is separate from whether the socket
	 * is closed.
	 */
	private volatile boolean _closed;
	private boolean _opened = false;
	private volatile boolean _connected = false;
	private volatile boolean _closeRequested;

	static
	{
		try
		{
			// Passing nulls to init() selects the default key managers, trust managers and random
			// source, so servers are checked against the platform's trusted certificates.
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(null, null, null);
			_tlsSocketFactory = sslContext.getSocketFactory();
		}
		catch (Throwable t) { /* Swallow.*/ }

		try
		{
			_plainSocketFactory = SocketFactory.getDefault();
		}
		catch (Throwable t) { /* Swallow.*/ }
	}
}
