/*
 * Sends a group of API endpoints as one HTTP request and routes the outcome back to them. The
 * constructor reads the SSL flag, base URL, user agent and access token from the server post once,
 * so later changes there do not reach a job already built. onPreProcess builds the URL, headers,
 * body and starting back-off interval from the endpoint list. onProcessResponse hands the response
 * text to the batch for parsing. onRetry and a failed onComplete cancel and drop endpoints that
 * refuse another attempt, aborting once none remain. Abort and completion do nothing further while
 * Briroto is not started.
 */
package com.briroto.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

import java.util.Vector;

class BatchRequestJob extends HttpJob
{
    /**
     * Constructs an object used to handle batch requests.
     *
     * @param briroto      Briroto
     * @param endpoints endpoints
     */
    public BatchRequestJob(GBrirotoPrivate briroto, BatchRequest endpoints)
    {
        _continueOnFailure = true;
        mBriroto = briroto;
        mEndpoints = endpoints;
        // The cast requires the network manager to implement the private interface; any other
        // implementation throws ClassCastException here.
        mNetworkManager = (GNetworkManagerPrivate)briroto.getNetworkManager();

        GServerPost post = mBriroto.getServerPost();
        mSslEnabled = post.isSslEnabled();
        mUserAgent = post.getUserAgent();
        mBaseUrl = post.getBaseUrl();
        mToken = post.getAccessToken();
    }

    /** {@inheritDoc} */
    @Override
    public void onAbort()
    {
        super.onAbort();
        // If Briroto was stopped while the request ran, the batch is not told of the abort.
        if (!mBriroto.isStarted())
        {
            return;
        }

        mEndpoints.abortBatch(true);
    }

    /** {@inheritDoc} */
    @Override
    public void onComplete()
    {
        super.onComplete();

        if (!mBriroto.isStarted())
        {
            return;
        }
        // The network manager hears the outcome before any endpoint is handled, on success and
        // failure alike.
        final boolean succeeded = isSucceeded();
        mNetworkManager.requestCompleted(succeeded);

        if (!succeeded)
        {
            // Passing false lets each endpoint judge whether a failed attempt may still be
            // retried; the rejected ones are cancelled and removed, and the job aborts if none are
            // left.
            filterEndpoints(false);
            return;
        }

        mEndpoints.handleBatchResponse();
    }

    /** {@inheritDoc} */
    @Override
    public void onPreProcess()
    {
        Vector endpoints = mEndpoints.getEndpoints();
        final int count = endpoints.size();
        // With no endpoints or no token the job aborts before any connection setup, so nothing is
        // sent.
        if ((count == 0) || Helpers.isEmpty(mToken))
        {
            abort();
            return;
        }

        // Build the URL.
        StringBuilder urlBuilder = new StringBuilder(256);
        // The scheme, base URL and "batch" are joined with no separator, so the base URL must end
        // with one; for example, base "host/v1/" gives the scheme followed by "host/v1/batch".
        urlBuilder.append(mSslEnabled
                ? StaticConfig.HTTPS()
                : StaticConfig.HTTP());
        urlBuilder.append(mBaseUrl);
        urlBuilder.append("batch");

        String url = urlBuilder.toString();

        _connection.setUrl(url);

        // Add headers.
        _connection.setRequestHeader(Helpers.staticString("Content-Type"), Helpers.staticString("application/json"));

        // Build the batch body.
        GPrimitive batchInfo = CoreFactory.createPrimitive(false);
        // buildBatchBody also fills batchInfo, whose boolean is read below to decide on the user
        // agent header, so the body must be built before that check.
        String body = mEndpoints.buildBatchBody(batchInfo);

        // Add the request body.
        _connection.setRequestMethod(2);
        _connection.setRequestData(body);

        // If necessary add in the user agent.
        final boolean userAgent = batchInfo.getBool();
        if (userAgent)
        {
            _connection.setRequestHeader(Helpers.staticString("X-BrirotoAgent"), mUserAgent);
        }

        // Add the authorization header.
        setAuthorization(mToken);

        // Back-off starts at the largest initial retry interval asked for by any endpoint, never
        // below 1000 ms; for example, endpoints asking 500 and 3000 give 3000, and all asking 500
        // give 1000.
        final int defaultInitialInterval = 1000;
        int initialInterval = defaultInitialInterval;
        for (int i=0; i<count; i++)
        {
            GApiEndpoint endpoint = (GApiEndpoint)endpoints.elementAt(i);
            if (endpoint.getInitialRetryInterval() > initialInterval)
            {
                initialInterval = endpoint.getInitialRetryInterval();
            }
        }
        _backOffPolicy.setInitialIntervalMillis(initialInterval);

        Debug.dumpPackets(body);
    }

    /** {@inheritDoc} */
    @Override
    public void onRetry()
    {
        super.onRetry();
        // Endpoints that refuse another attempt at the current retry count are cancelled and
        // dropped, so later use of the endpoint list sees only the rest.
        filterEndpoints(true);
    }

    /** {@inheritDoc} */
    @Override
    public void onProcessResponse()
    {
        // A failed transport leaves parsing undone; the failure path in onComplete deals with the
        // endpoints.
        if (!isSucceeded())
        {
            return;
        }

        String response = _connection.getResponseDataString();
        if (response == null)
        {
            return;
        }
        Debug.dumpPackets(response);

        // A parse failure marks the job as failed, so onComplete filters endpoints instead of
        // handling the batch response.
        boolean succeeded = mEndpoints.parseResponse(response);
        _succeeded = succeeded;
        if (!succeeded)
        {
            Debug.log(5, "[http:batch]: failed with parsing error");
        }
    }

    /**
     * Removes endpoints that should not be retried.
     *
     * @param  okToRetry  true if ok to retry.
     */
    private void filterEndpoints(boolean okToRetry)
    {
        Vector endpoints = mEndpoints.getEndpoints();
        int count = endpoints.size();
        // Removing an element shifts the later ones left, so i and count step back and the element
        // that moved into slot i is checked next.
        for (int i=0; i<count; ++i)
        {
            GApiEndpoint endpoint = (GApiEndpoint)endpoints.elementAt(i);
            if (!endpoint.shouldRetry(okToRetry, _retryCount))
            {
                endpoint.cancel();
                endpoints.removeElementAt(i);
                i--;
                count--;
            }
        }
        if (0 == endpoints.size())
        {
            abort();
        }
    }

    protected BatchRequest mEndpoints;
    private String mToken;
    private String mBaseUrl;
    private String mUserAgent;
    private boolean mSslEnabled;
    private GBrirotoPrivate mBriroto;
    private GNetworkManagerPrivate mNetworkManager;
}
