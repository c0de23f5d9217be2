/*
 * Fetches one URL and passes its JSON body, parsed into a primitive, to a FetchListener.
 * onPreProcess sets the URL, and checkResponse accepts only a 200 with a non-empty body.
 * onProcessResponse parses only after success. onComplete reports success when parsing gave a
 * value and an error otherwise, and onAbort always reports an error. Error messages are null.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

class PrimitiveFetchJob extends HttpJob
{
    public static interface FetchListener extends GCommon
    {
        void onSuccess(GPrimitive primitive);
        void onError(String msg);
    };

    public PrimitiveFetchJob(String url, FetchListener listener)
    {
        m_url = url;
        m_listener = listener;
    }

    @Override
    public boolean checkResponse(int code, int length)
    {
        return (200 == code) &&
               (0 != length);
    }

    @Override
    public void onProcessResponse()
    {
        // Check if we were not successful
        if (!isSucceeded())
        {
            return;
        }

        m_response = JsonSerializer.toPrimitive(_connection.getResponseDataString());
    }

    @Override
    public void onPreProcess()
    {
        _connection.setUrl(m_url);
    }

    @Override
    public void onComplete()
    {
        super.onComplete();
        if (m_response != null)
        {
            m_listener.onSuccess(m_response);
        }
        else
        {
            m_listener.onError(null);
        }
    }

    @Override
    public void onAbort()
    {
        super.onAbort();
        m_listener.onError(null);
    }

    @Override
    public int getRetryInterval(int count)
    {
        // The same value is returned for every attempt count.
        return -1;
    }

    private String m_url;
    private GPrimitive m_response;
    private FetchListener m_listener;
}
