/*
 * Implements GHttpConnection on top of HttpURLConnection. setUrl() must come first: it creates the
 * connection, and if the device is offline or the URL is invalid on a fresh object, every later
 * setter and getter does nothing. After the method, headers, timeouts and body are set,
 * establish() writes the body. getResponseCode() and the response getters then drive the exchange.
 * The body is read at most once and cached in _response and _responseString. close() disconnects,
 * handing the work to the thread pool when called on the main thread.
 */
package com.briroto.android.hal;

import android.os.Looper;

import com.briroto.android.lib.Debug;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;

/**
 * @exclude
 */
class UrlHttpConnection implements GHttpConnection
{
	public UrlHttpConnection()
	{
	}

	@Override
	public void close()
	{
		if (_connection != null)
		{
			try
			{
				// Never disconnect on the main thread; hand it off to the pool instead.
				if (Looper.myLooper() == Looper.getMainLooper())
				{
					// CloseTask calls close() again from a pool thread, where this check fails and
					// the disconnect goes ahead. If submit throws, the code falls through and
					// disconnects on the current thread.
					BrirotoThreadPool.instance().submit(new CloseTask());
					return;
				}
			}
			catch (Throwable t)
			{
			}
			try
			{
				_connection.disconnect();
			}
			catch (Throwable t)
			{
			}
			// After this the setters and header getters do nothing, but a body that was already
			// read stays cached.
			_connection = null;
		}
	}

	@Override
	public void establish()
	{
		if (_connection == null)
		{
			return;
		}

		OutputStream request = null;

		DebugBase.logMemory(null);
		// With no body nothing is written here. The request is sent later, when the response code
		// or data is first asked for.
		if (_requestLength > 0)
		{
			try
			{
				if (null != _connection)
				{
					// Fixed-length streaming sends Content-Length equal to _requestLength and
					// streams the body without buffering it. Only the first _requestLength bytes
					// of _requestData are written.
					_connection.setFixedLengthStreamingMode(_requestLength);
				}
				request = openOutputStream();
				if (request != null)
				{
					request.write(_requestData, 0, _requestLength);
					request.flush();
				}
			}
			catch (Throwable t)
			{
				// A write failure is only logged. The caller sees it through getResponseCode().
				Debug.ex(t, false);
			}
			finally
			{
				if (request != null)
				{
					try
					{
						request.close();
					}
					catch (Throwable t)
					{
						Debug.ex(t, false);
					}
				}
			}
		}
	}

	@Override
	public int getResponseCode()
	{
		Throwable lastErr = null;
		if (null != _connection)
		{
			try
			{
				// This call connects and sends the request if that has not happened yet.
				return _connection.getResponseCode();
			}
			catch (Throwable t)
			{
				lastErr = t;
				// Fall back to the status from the headers.
				try
				{
					// This is the fallback when getResponseCode() throws. For example, "401
					// Unauthorized" is split on the space, "401" is parsed, and 401 is returned. A
					// code of 0 or less, or a parse error, falls through.
					String response = _connection.getHeaderField("status");
					if (!Helpers.isEmpty(response))
					{
						int code = Helpers.parseInt((String)Helpers.strSplit(response, ' ').elementAt(0));
						if (code > 0)
						{
							return code;
						}
					}
				}
				catch (Throwable t2)
				{
					Debug.ex(t2, false);
				}
			}
		}

		// If we got an exception, return 0 to indicate failure.
		if (lastErr != null)
		{
			// The check matches the exact class IOException, not its subclasses, and needs that
			// exact message.
			if ((lastErr.getClass().equals(IOException.class)) && (Helpers.safeEquals(lastErr.getMessage(), "Received authentication challenge is null")))
			{
				// Actually, that's a HTTP 401 in 'disguise'!
				return 401;
			}

			Debug.log(4, "BrirotoHttpConnection.getResponseCode() threw " + lastErr.getMessage());
		}

		// 0 means there is no connection or no status could be found.
		return 0;
	}

	@Override
	public byte[] getResponseData()
	{
		// readResponse() sets _readResponse before reading, so a failed read is not retried and
		// later calls return null.
		if (!_readResponse)
		{
			readResponse();
		}

		return _response;
	}

	@Override
	public int getResponseDataLength()
	{
		try
		{
			byte[] result = getResponseData();
			if (result != null)
			{
				return result.length;
			}
			else if (null != _connection)
			{
				// When no body was read, the header's Content-Length is returned instead, which is
				// -1 when the server did not send one.
				return _connection.getContentLength();
			}
		}
		catch (Throwable t)
		{
			Debug.ex(t, false);
		}

		return 0;
	}

	@Override
	public String getResponseDataString()
	{
		if (_responseString != null)
		{
			return _responseString;
		}

		byte[] buf = getResponseData();
		if (buf != null)
		{
			// new String(byte[]) uses the platform default charset, which is UTF-8 on Android.
			_responseString = new String(buf);
		}

		return _responseString;
	}

	@Override
	public String getResponseHeader(String type)
	{
		try
		{
			if (null != _connection)
			{
				return _connection.getHeaderField(type);
			}
		}
		catch (Throwable t)
		{
		}
		return null;
	}

	@Override
	public void setConnectTimeout(int timeout)
	{
		try
		{
			if (null != _connection)
			{
				_connection.setConnectTimeout(timeout);
			}
		}
		catch (Throwable t)
		{
		}
	}

	@Override
	public void setFollowRedirects(boolean on)
	{
		try
		{
			if (null != _connection)
			{
				_connection.setInstanceFollowRedirects(on);
			}
		}
		catch (Throwable t)
		{
		}
	}

	@Override
	public void setReadTimeout(int timeout)
	{
		try
		{
			if (null != _connection)
			{
				_connection.setReadTimeout(timeout);
			}
		}
		catch (Throwable t)
		{
		}
	}

	@Override
	public void setRequestData(String data)
	{
		_requestData = null;
		_requestLength = 0;
		if (data != null)
		{
			try
			{
				// Length is counted in UTF-8 bytes, not characters; for example, "é" counts as 2.
				_requestData = (data != null) ? data.getBytes("UTF-8") : null;
				_requestLength = (_requestData != null) ? _requestData.length : 0;
			}
			catch (Throwable t)
			{
				Debug.ex(t, false);
			}
		}
	}

	@Override
	public void setRequestData(byte[] data, int length)
	{
		// The array is stored by reference, so changes made to it before establish() are what gets
		// sent.
		_requestData = data;
		_requestLength = length;
	}

	@Override
	public void setRequestHeader(String type, String value)
	{
		try
		{
			if (null != _connection)
			{
				_connection.setRequestProperty(type, value);
			}
		}
		catch (Throwable t)
		{
		}
	}

	@Override
	public void setRequestMethod(int value)
	{
		try
		{
			if (null != _connection)
			{
				// Method codes map as 2 to POST, 3 to PUT, 4 to DELETE, and anything else to GET.
				// The code is recorded only when a connection exists.
				_method = value;
				_connection.setDoInput(true);
				// Only POST and PUT enable output, which is what lets establish() open the output
				// stream.
				if (2 == value)
				{
					_connection.setDoOutput(true);
					_connection.setRequestMethod("POST");
				}
				else if (3 == value)
				{
					_connection.setDoOutput(true);
					_connection.setRequestMethod("PUT");
				}
				else if (4 == value)
				{
					_connection.setDoOutput(false);
					_connection.setRequestMethod("DELETE");
				}
				else
				{
					_connection.setDoOutput(false);
					_connection.setRequestMethod("GET");
				}
			}
		}
		catch (Throwable t)
		{
		}
	}

	@Override
	public void setUrl(String url)
	{
		try
		{
			// log the target URL
			Debug.log(1, "URL: \"" + url + "\"");

			// ensure we are online; if not, do nothing
			if (!ConnectivityChecker.isConnected())
			{
				// When offline, _connection and _url keep their earlier values, which are null on
				// a fresh object.
				Debug.log(1, "[BrirotoHttpConnection.setUrl] Not connected");
				return;
			}

			// create connection
			URL netUrl = new URL(url);
			_connection = (HttpURLConnection)netUrl.openConnection();
			if (_connection != null)
			{
				// configure as needed
				configureHostnameVerifier(netUrl, _connection);
			}
			// _url is recorded only when opening the connection did not throw.
			_url = url;
		}
		catch (Throwable t)
		{
			// if we get caught exception, invalidate
			_connection = null;
		}

		if (null == _connection)
		{
			Debug.log(5, "Failed to open URL: \"" + url + "\"");
		}
	}

	@Override
	public String getUrl()
	{
		return _url;
	}

	@Override
	public int methodType()
	{
		return _method;
	}

	@Override
	public String getCookie(String key)
	{
		// TODO
		Helpers.logTODO();
		return null;
	}

	@Override
	public void setCookie(String key, String value)
	{
		// TODO
		Helpers.logTODO();
	}

	public static void configureHostnameVerifier(final URL url, HttpURLConnection connection)
	{
		String protocol = url.getProtocol();
		// For https the cast relies on openConnection() returning an HttpsURLConnection.
		// BrowserCompatHostnameVerifier then replaces the default verifier for this connection
		// only.
		if (protocol.equalsIgnoreCase("https"))
		{
			HostnameVerifier verifier = new BrowserCompatHostnameVerifier();
			((HttpsURLConnection)connection).setHostnameVerifier(verifier);
		}
	}

	private OutputStream openOutputStream()
	{
		OutputStream stream = null;
		if (null != _connection)
		{
			try
			{
				stream = _connection.getOutputStream();
			}
			catch (Throwable t)
			{
				Debug.ex(t, false);
			}
		}
		return stream;
	}

	private boolean readResponse()
	{
		boolean readSuccess = false;
		if ((null != _connection) && (!_readResponse))
		{
			_readResponse = true;
			InputStream response = null;
			try
			{
				int contentLength = _connection.getContentLength();
				Debug.log(1, "Response content-length: " + contentLength);
				// A Content-Length of 0 returns true but leaves _response null. getResponseData()
				// then returns null, and getResponseDataLength() falls back to the header, giving
				// 0.
				if (0 == contentLength)
				{
					return true;
				}

				response = openInputStream();
				if (null != response)
				{
					ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();
					// Examples: a content length of 300 gives 1024; 3000 gives min(8192, 6000) =
					// 6000; 10000 gives 8192; an unknown length of -1 gives 1024.
					int chunkSize = (contentLength <= 512) ? 1024 : Math.min(8192, 2 * contentLength);
					byte[] chunkBuffer = new byte[chunkSize];
					while (true)
					{
						int read = response.read(chunkBuffer, 0, chunkSize);
						// read() returns -1 at end of stream. A zero-byte read just loops again.
						if (0 > read)
						{
							break;
						}

						responseBuffer.write(chunkBuffer, 0, read);
					}

					Debug.log(1, "Response bytes read: " + responseBuffer.size());
					_response = responseBuffer.toByteArray();
					readSuccess = true;
				}
			}
			catch (Throwable t)
			{
				Debug.ex(t, false);
			}
			finally
			{
				if (response != null)
				{
					try
					{
						response.close();
					}
					catch (Throwable t)
					{
						Debug.ex(t, false);
					}
				}
			}
		}
		return readSuccess;
	}

	private InputStream openInputStream()
	{
		InputStream result = null;
		if (null != _connection)
		{
			try
			{
				result = _connection.getInputStream();
			}
			catch (Throwable t)
			{
				Debug.ex(t, false);
			}
			// getInputStream() throws for error statuses such as 404, so the error stream is used
			// and error bodies can still be read.
			if (null == result)
			{
				Debug.log(4, "Failed to get input stream.  Attempting to get error stream.");
				try
				{
					result = _connection.getErrorStream();
					Debug.log(4, "Error stream: " + ((null != result) ? "not null" : "null"));
				}
				catch (Throwable t)
				{
					Debug.ex(t, false);
				}
			}
			try
			{
				String name = _connection.getHeaderField("Content-Encoding");
				if (!Helpers.isEmpty(name) && name.equalsIgnoreCase("gzip"))
				{
					// The error stream is wrapped too. If result is null, or the data does not
					// start with a gzip header, the constructor throws, the error is logged, and
					// the unwrapped value is returned.
					result = new GZIPInputStream(result);
				}
			}
			catch (Throwable t)
			{
				Debug.ex(t, false);
			}
		}
		return result;
	}

	private class CloseTask implements Runnable
	{
		public void run()
		{
			close();
		}
	}

	private HttpURLConnection _connection = null;
	private String _url = null;
	/**
	 * methodType() reports 1 until setRequestMethod() runs with a connection present.
	 */
	private int _method = 1;
	private int _requestLength;
	private byte[] _requestData;
	private byte[] _response = null;
	private String _responseString = null;
	/**
	 * Set once a read of the body has been attempted, so the body is never read twice.
	 */
	private boolean _readResponse;
}
