/*
 * Loads images from http-prefixed URIs with retries and lets stop() interrupt loads in progress.
 * load() makes up to five GET attempts, each on its own connection whose OS timeouts come from a
 * BackOff, with a ConnectionTimeout posted on the handler to close the connection if the platform
 * timeout passes first. While establish() runs, the connection sits in m_connections under m_lock
 * so closeConnections() can close it. A response counts only if readDrawable decodes it; otherwise
 * the loader sleeps for the next back-off interval and tries again, returning null after the last
 * attempt.
 */
package com.briroto.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GHandler;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.GHttpConnection;
import com.briroto.android.hal.GMutex;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

class HttpUriLoader extends SchemeContentProvider
{
    public HttpUriLoader(GHandler handler)
    {
        m_handler = handler;
        m_lock = HalFactory.createMutex();
        m_connections = new GVector<GHttpConnection>();

        setScheme(Helpers.staticString("http"));
    }

    @Override
    public boolean isMatches(GUri uri)
    {
        String scheme = uri.getScheme();
        // Any scheme starting with http matches, so https is accepted even though the registered
        // scheme is http.
        return !Helpers.isEmpty(scheme) && (scheme.indexOf("http", 0) == 0);
    }

    @Override
    public GCommon load(GUri uri)
    {
        String requestUri = uri.getUriString();

        // Set up backoff with a 5s initial interval
        BackOff backoff = new BackOff();
        backoff.setInitialIntervalMillis(5000);

        final int maxAttempts = 5;
        for (int ii = 0; ii < maxAttempts; ++ii)
        {
            try
            {
                // Set up HTTP connection
                GHttpConnection connection = HalFactory.createHttpConnection();

                configureGetRequest(connection, requestUri);
                connection.setConnectTimeout(backoff.getOsConnectTimeout());
                connection.setReadTimeout(backoff.getOsReadTimeout());

                // Make a runnable that will close the connection if the platform timeout is exceeded
                ConnectionTimeout timeout = new ConnectionTimeout(connection);
                // The delayed close is a second guard on top of the OS connect and read timeouts.
                m_handler.postDelayed(timeout, backoff.getPlatformTimeout());

                // Execute HTTP request
                addConnection(connection);
                try
                {
                    // Log and continue; the response is validated below
                    connection.establish();
                }
                catch (Exception ex)
                {
                    Debug.ex(ex, false);
                }
                removeConnection(connection);

                // Kill the timer
                timeout.disarm();
                // The disarm above covers a runnable the handler has already started; cancel
                // removes it if it is still queued.
                m_handler.cancel(timeout);

                // If data was returned and HTTP request is valid
                GDrawablePrivate drawable = readDrawable(connection);

                // Clean up
                connection.close();

                // A null drawable (bad status, empty body or failed decode) falls through to the
                // back-off sleep and the next attempt.
                if (null != drawable)
                {
                    return drawable;
                }
            }
            catch (Exception ex)
            {
                Debug.ex(ex, false);
            }

            // Reached after every failed attempt, including the fifth, so a load that always fails
            // sleeps five times before returning null.
            Concurrent.sleep(backoff.getNextBackOffMillis());
        }

        return null;
    }

    @Override
    public void stop()
    {
        closeConnections();
    }

    private void closeConnections()
    {
        try
        {
            // Holding the lock while closing keeps addConnection and removeConnection from
            // changing the vector mid-loop; any exception is swallowed.
            m_lock.block();
            {
                int count = m_connections.size();
                for (int ii = 0; ii < count; ++ii)
                {
                    m_connections.elementAt(ii).close();
                }
            }
            m_lock.unblock();
        }
        catch (Exception ex)
        {

        }
    }

    private void addConnection(GHttpConnection connection)
    {
        try
        {
            m_lock.block();
            {
                m_connections.addElement(connection);
            }
            m_lock.unblock();
        }
        catch (Exception ex)
        {

        }
    }

    private void removeConnection(GHttpConnection connection)
    {
        try
        {
            m_lock.block();
            {
                m_connections.removeElement(connection);
            }
            m_lock.unblock();
        }
        catch (Exception ex)
        {

        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // STATIC METHODS
    ///////////////////////////////////////////////////////////////////////////

    public static void configureGetRequest(GHttpConnection connection, String url)
    {
        // A null payload makes configureRequest pick method 1 with no body.
        configureRequest(connection, url, null, null);
    }

    public static void configureRequest(GHttpConnection connection, String url, String payload, String mimeType)
    {
        connection.setUrl(url);
        // A non-empty payload selects method 2 and becomes the body; Content-Type is set only when
        // a MIME type is given.
        if (!Helpers.isEmpty(payload))
        {
            connection.setRequestMethod(2);
            connection.setRequestData(payload);
            if (!Helpers.isEmpty(mimeType))
            {
                connection.setRequestHeader(Helpers.staticString("Content-Type"), mimeType);
            }
        }
        else
        {
            connection.setRequestMethod(1);
        }
    }

    public static GDrawablePrivate readDrawable(GHttpConnection connection)
    {
        GDrawablePrivate result = null;
        int httpResponseCode = connection.getResponseCode();
        int contentLength = connection.getResponseDataLength();
        // Only status 200 with a positive body length is decoded; a length of 0 or a negative one
        // yields null.
        if (200 == httpResponseCode && contentLength > 0)
        {
            GDrawablePrivate drawable = (GDrawablePrivate)CoreFactory.createDrawable();
            drawable.setBuffer(connection.getResponseData(), contentLength, false);
            // The drawable is returned only if decompress succeeds; otherwise the result stays
            // null.
            if (drawable.decompress(true))
            {
                result = drawable;
            }
        }
        return result;
    }

    ///////////////////////////////////////////////////////////////////////////
    // INTERNAL CLASSES
    ///////////////////////////////////////////////////////////////////////////

    private class ConnectionTimeout implements Runnable
    {
        private GHttpConnection m_connection;
        private boolean         m_disarmed;

        public ConnectionTimeout(GHttpConnection connection)
        {
            m_connection = connection;
            m_disarmed = false;
        }

        /**
         * The disarm flag covers a runnable already dequeued before cancel; without it the
         * connection could be closed while readDrawable is still reading it.
         */
        @Override
        public void run()
        {
            // If this timeout was disarmed before we could run
            if (m_disarmed)
            {
                return;
            }

            // Interrupt request
            m_connection.close();
        }

        public void disarm()
        {
            m_disarmed = true;
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // PRIVATE MEMBERS
    ///////////////////////////////////////////////////////////////////////////

    private GHandler                    m_handler;
    private GMutex                      m_lock;
    /**
     * Connections currently inside establish(), guarded by m_lock.
     */
    private GVector<GHttpConnection>    m_connections;

}
