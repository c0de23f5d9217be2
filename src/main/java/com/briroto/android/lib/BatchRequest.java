/*
 * Batches several API endpoints into one request and maps the server's single reply back onto
 * them. buildBatchBody serializes the pending endpoints into a JSON array and records each URL in
 * the same order. parseResponse then fills the batch status, error fields, server time, config
 * levels and m_parsedEndpoints. handleBatchResponse pairs the i-th parsed endpoint with the i-th
 * recorded URL, so the build must come before the response is handled. Endpoints to retry are put
 * back into m_endpoints. handleNextEndpoint instead consumes m_endpoints one head element per
 * call, and abortBatch reports failure without processing anything.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonHandler;
import com.briroto.android.lib.json.JsonParser;

import java.util.Enumeration;

class BatchRequest implements GCommon
{
    public BatchRequest(GBrirotoPrivate briroto, CommandHandler batchCallbacks, GVector<GApiEndpoint> endpoints)
    {
        m_briroto = briroto;
        m_batchCallbacks = batchCallbacks;
        m_endpoints = endpoints;
        m_requestUrls = new GVector<String>();
        m_parsedEndpoints = new GVector<GApiEndpoint>();
        m_serverTime = 0;
        // The token is captured now, so accessTokenRefused later reports the token this batch was
        // actually sent with, even if the stored one has since changed.
        m_accessToken = m_briroto.getServerPost().getAccessToken();
    }

    public void handleBatchResponse()
    {
        // A zero time means the response carried none; setServerTime ignores it.
        setServerTime(m_serverTime);

        if (!Helpers.isEmpty(m_status) && m_status.equals("ok"))
        {
            // Empty the endpoints vector before processing results;
            // endpoints that need a retry are added back below.
            m_endpoints.removeAllElements();

            // The loop also stops early once the instance is no longer started, leaving the
            // remaining parsed endpoints unprocessed.
            for (int i = 0, s = m_parsedEndpoints.size(); i < s && m_briroto.isStarted(); ++i)
            {
                GApiEndpoint ep = m_parsedEndpoints.elementAt(i);
                // Index i pairs this endpoint with the URL recorded for it in buildBatchBody.
                String url = m_requestUrls.elementAt(i);

                String result = ep.getResult();
                long   code = ep.getCode();

                // Handle results that are not ok
                if (!result.equals("ok"))
                {
                    if (result.equals("retry"))
                    {
                        m_endpoints.addElement(ep);
                        Debug.log(3, url + " needs to be retried");
                        continue;
                    }
                    else if (result.equals("failure") && (code > 501))
                    {
                        // Only codes above 501 are requeued: a failure with code 502 is retried,
                        // while 500 or 404 falls through to process() below.
                        m_endpoints.addElement(ep);
                        Debug.log(3, url + " failed with status code " + Helpers.toString(code) + " and needs to be retried.");
                        continue;
                    }
                    else if (result.equals("rate_limited"))
                    {
                        // A rate-limited endpoint is neither requeued nor processed; its URL is
                        // only logged.
                        m_briroto.getServerPost().rememberEvents(134217728);
                        Debug.log(3, url + " was rate limited");
                        continue;
                    }
                }

                // Reached for "ok" results and for any other non-ok result not matched above, such
                // as "failure" with code 404; process() decides success.
                if (ep.process())
                {
                    Debug.log(3, url + " succeeded");
                }
                else
                {
                    Debug.log(4, url + " failed with error: " + Helpers.safeStr(ep.getError()) + " details: " + Helpers.safeStr(ep.getErrorDetail()));
                }
            }

            // Update briroto configuration
            GConfigPrivate config = (GConfigPrivate)m_briroto.getConfig();
            // A null level leaves the config's current value unchanged.
            if (null != fileLevel)
            {
                config.setFileLevel(fileLevel);
            }
            if (null != debugLevel)
            {
                config.setDebugLevel(debugLevel);
            }

            // Reported as completed even when some endpoints were put back; m_endpoints now holds
            // only those retries.
            m_batchCallbacks.batchCompleted(Helpers.wrapThis(this));
        }
        else
        {
            Debug.log(4, "http://batch: failed with error: " + Helpers.safeStr(m_errorMessage) + " details: " + Helpers.safeStr(m_errorDetail));

            // With no error message nothing is requeued and the batch is not reported as failed.
            if (Helpers.isEmpty(m_errorMessage))
            {
                return;
            }

            // Clearing m_endpoints on a batch-wide rate limit leaves nothing queued for another
            // attempt.
            if (m_errorMessage.equals("rate_limited"))
            {
                // Remember the rate limit
                m_briroto.getServerPost().rememberEvents(134217728);

                m_endpoints.removeAllElements();
            }

            // batchFailed is always reported before accessTokenRefused, so the failure callback
            // runs first.
            m_batchCallbacks.batchFailed(Helpers.wrapThis(this));

            if (m_errorMessage.equals("oauth_token"))
            {
                m_batchCallbacks.accessTokenRefused(m_accessToken);
            }
        }
    }

    public boolean handleNextEndpoint(String url)
    {
        // Assumes at least one endpoint remains; the head is removed only after it has been
        // processed.
        GApiEndpoint endpoint = m_endpoints.elementAt(0);
        // Each endpoint carries its own time here, unlike the batch path, which uses the single
        // batch time.
        setServerTime(endpoint.getTime());

        if (!endpoint.getResult().equals("ok"))
        {
            String error = endpoint.getError();
            if (error.equals("oauth_token"))
            {
                m_batchCallbacks.batchFailed(Helpers.wrapThis(this));
                m_batchCallbacks.accessTokenRefused(m_accessToken);
                // Returning false leaves the endpoint at the head and stops the caller.
                return false;
            }
            else if (error.equals("rate_limited"))
            {
                // Remember the rate limit
                m_briroto.getServerPost().rememberEvents(134217728);
                // The rate-limited case stops without processing, without removing the endpoint
                // and without any batch callback.
                return false;
            }
        }

        // Process results
        if (endpoint.process())
        {
            Debug.log(3, url + " succeeded");
        }
        else
        {
            Debug.log(4, url + " failed with error: " + endpoint.getError() + " details: " + endpoint.getErrorDetail());
        }

        if (!m_briroto.isStarted())
        {
            // If the instance stopped during processing, the endpoint stays at the head and no
            // completion is reported.
            return false;
        }

        // Remove this one and see if there are any others remaining
        m_endpoints.removeElementAt(0);
        // With three endpoints, the first two calls return true and the third fires batchCompleted
        // and returns false.
        if (m_endpoints.size() == 0)
        {
            m_batchCallbacks.batchCompleted(Helpers.wrapThis(this));
            return false;
        }

        return true;
    }

    public boolean parseResponse(String data)
    {
        JsonParser parser = new JsonParser();
        // The handler reads the sent endpoints and appends to m_parsedEndpoints, which
        // handleBatchResponse later walks.
        ResponseHandler resp = new ResponseHandler(m_endpoints, m_parsedEndpoints, parser);
        parser.pushHandler(resp);
        boolean success = parser.parse(data);
        // The parsed fields are copied out whether or not parsing succeeded, so a partial parse
        // can still set status or errors.
        parser.clearStack();
        m_status = resp.result;
        m_errorMessage = resp.error;
        m_errorDetail = resp.errorDetail;
        m_serverTime = resp.time;
        fileLevel = resp.file;
        debugLevel = resp.debug;
        return success;
    }

    public void abortBatch(boolean job_removed)
    {
        // If the jobs were removed, cancel the batch endpoints
        if (job_removed)
        {
            // Cancelling happens only when the jobs were removed; batchFailed is reported in
            // either case.
            Enumeration<GApiEndpoint> e = m_endpoints.elements();
            while (e.hasMoreElements())
            {
                e.nextElement().cancel();
            }
        }

        m_batchCallbacks.batchFailed(Helpers.wrapThis(this));
    }

    public GVector<GApiEndpoint> getEndpoints()
    {
        // Returns the live vector, so changes made by the caller affect this batch.
        return m_endpoints;
    }

    public GApiEndpoint peekEndpoint()
    {
        return m_endpoints.elementAt(0);
    }

    public void setEndpoints(GVector<GApiEndpoint> endpoints)
    {
        m_endpoints = endpoints;
    }

    public String buildBatchBody(GPrimitive userAgentRequired)
    {
        // Size up front the string buffer based on 1K per entry
        int count = m_endpoints.size();
        // For example, 3 endpoints reserve 3072 characters; zero endpoints yield just "[]".
        StringBuilder sb = new StringBuilder(count * 1024);

        sb.append('[');
        boolean userAgent = false;

        for (int i = 0; i < count; i++)
        {
            GApiEndpoint ep = m_endpoints.elementAt(i);
            String url = BaseApiEndpoint.buildUrl(true, null, ep);
            String post = ep.post();
            boolean hasBody = !Helpers.isEmpty(post);
            // The chosen method depends on whether a body exists as well as on the endpoint's own
            // method type.
            int method = HttpJob.pickMethod(ep.methodType(), hasBody);

            sb.append("{\"method\":\"");
            sb.append(HttpJob.httpMethodEnumToString(method));
            sb.append("\",\"url\":\"");
            sb.append(url);
            sb.append('"');
            
            if (hasBody)
            {
                // The body is appended unquoted because post() already returns serialized JSON.
                sb.append(",\"body\":");
                sb.append(post);
            }

            sb.append('}');

            // A comma goes between entries only, so the array never has a trailing comma.
            if (i < (count - 1))
            {
                sb.append(',');
            }

            // URLs are recorded in send order so the response handling can match them by index.
            m_requestUrls.addElement(url);

            if (userAgent || ep.userAgent())
            {
                userAgent = true;
            }
        }

        sb.append(']');

        // The flag is ORed into the caller's value, so this call can set it but never clear it.
        userAgentRequired.set(userAgentRequired.getBool() | userAgent);

        return sb.toString();
    }


    /*
     * Private
     */
    private void setServerTime(long serverTime)
    {
        // Zero means no server time was reported.
        if (0 == serverTime)
        {
            return;
        }

        GCorrectedTime correctedTime = m_briroto.getCorrectedTime();
        // The old bias state is read first so the network event fires only on the call that first
        // sets the bias.
        boolean old = correctedTime.isBiasSet();
        correctedTime.setServerTime(serverTime);
        if (!old)
        {
            m_briroto.getNetworkManager().eventsOccurred(m_briroto, 5, 512, null);
        }
    }


    /*
     * Private data
     */
    private String                m_status;
    private String                m_errorMessage;
    private String                m_errorDetail;
    private GBrirotoPrivate       m_briroto;
    private CommandHandler    m_batchCallbacks;
    private GVector<GApiEndpoint> m_endpoints;
    /**
     * URLs in the order they were serialized, one per endpoint.
     */
    private GVector<String>       m_requestUrls;
    /**
     * Endpoints in the order the response handler parsed them, aligned by index with
     * m_requestUrls.
     */
    private GVector<GApiEndpoint> m_parsedEndpoints;
    private String                m_accessToken;
    private long                  m_serverTime;
    /**
     * Public and set by parseResponse from the response; null means the response gave no value.
     */
    public String                 fileLevel;
    public String                 debugLevel;
    private GJsonHandler          jsonHandler;
}
