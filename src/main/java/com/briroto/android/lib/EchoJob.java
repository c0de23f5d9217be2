/*
 * Calls the echo endpoint with the given data appended to the URL query, and reports success only
 * when the server's result is "ok".
 */
package com.briroto.android.lib;

class EchoJob extends BaseApiEndpoint
{
    public EchoJob(GBrirotoPrivate briroto, String data)
    {
        m_data = data;
        response = m_response = new ServerResponseHandler();
    }

    @Override
    public void cancel()
    {
        // A fresh handler drops any earlier result. It keeps response and m_response on one
        // object, so process reads what was parsed.
        response = m_response = new ServerResponseHandler();
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean url(StringBuilder sb)
    {
        sb.append("users/self/echo?data=");
        sb.append(m_data);
        return true;
    }

    @Override
    public boolean process()
    {
        ServerResponseHandler r = m_response;

        if (r.result.equals("ok"))
        {
            return true;
        }
        return false;
    }

    private String m_data;
    private ServerResponseHandler m_response;
}
