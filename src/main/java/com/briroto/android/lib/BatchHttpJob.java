package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonParser;

class BatchHttpJob extends HttpJob {
    private GNetworkManagerPrivate _networkManager;
    private GBrirotoPrivate _briroto;
    private boolean _sslEnabled;
    private String _userAgent;
    private String _accessToken;
    protected BatchRequest _session;
    protected String _baseUrl;
    private String _requestUrl;

    public BatchHttpJob(GBrirotoPrivate briroto, BatchRequest session) {
        // Keep going even if a request fails
        _continueOnFailure = true;

        _briroto = briroto;
        _session = session;

        // Cache info
        _networkManager = (GNetworkManagerPrivate)_briroto.getNetworkManager();
        GServerPost serverPost = _briroto.getServerPost();
        _sslEnabled = serverPost.isSslEnabled();
        _userAgent = serverPost.getUserAgent();
        _baseUrl = serverPost.getBaseUrl();
        _accessToken = serverPost.getAccessToken();
    }

    /**
     * Only the head endpoint is dealt with; when it will not be retried it is cancelled and
     * removed, so the next one moves to the front.
     */
    private void retryEndpoint(boolean failFast) {
        GApiEndpoint endpoint = (GApiEndpoint) _session.getEndpoints().elementAt(0);
        if (!endpoint.shouldRetry(failFast, _retryCount)) {
            // Endpoint won't be resubmitted so cancel it's task
            endpoint.cancel();

            // Remove it from the list
            _session.getEndpoints().removeElementAt(0);
        }

        // Batch failed if no endpoints can be retried
        if (_session.getEndpoints().size() == 0) {
            abort();
        }
    }

    @Override
    public void onAbort() {
        // The base abort runs first; the session is told only while Briroto is still started,
        // since once stopped it may already be torn down.
        super.onAbort();

        if (!_briroto.isStarted()) {
            return;
        }

        // Notify the session that it has been aborted
        _session.abortBatch(true);
    }

    @Override
    public void onPreProcess() {
        // If we've removed all of the batch operations then we're all done
        if (_session.getEndpoints().size() == 0) { abort(); return; }

        // Get the url for the next endpoint in the request sequence
        GApiEndpoint endpoint = _session.peekEndpoint();
        _requestUrl = BaseApiEndpoint.buildUrl(_sslEnabled, _baseUrl, endpoint);
        _connection.setUrl(_requestUrl);

        // Check whether the endpoint wants a custom userAgent
        if (endpoint.userAgent()) {
            _connection.setRequestHeader(Helpers.staticString("X-BrirotoAgent"), _userAgent);
        }

        // Now see what we're posting (this is mostly for POST or PUT REST commands)
        String buf = endpoint.post();
        int requestType = pickMethod(endpoint.methodType(), buf);
        if (!Helpers.isEmpty(buf)) {
            _connection.setRequestHeader(Helpers.staticString("Content-Type"), Helpers.staticString("application/json"));
        }
        _connection.setRequestMethod(requestType);
        setAuthorization(_accessToken);
        _connection.setRequestData(buf);

        // Set up the timeouts so that we retry intelligently
        _backOffPolicy.setInitialIntervalMillis(endpoint.getInitialRetryInterval());

        // Dump what we're sending out so that we can debug more easily
        Debug.dumpPackets(buf);
    }

    @Override
    public void onProcessResponse() {
        if (!isSucceeded()) {
            return;
        }

        // Dump what we'll be parsing so that we can debug more easily
        String response = _connection.getResponseDataString();
        Debug.dumpPackets(response);

        // If we're parsing json, then see if we can parse the response
        GApiEndpoint endpoint = (GApiEndpoint) _session.getEndpoints().elementAt(0);
        final JsonParser parser = new JsonParser();
        parser.pushHandler(endpoint.getHandler(parser));
        // A response that does not parse marks the job failed even on HTTP success, which sends it
        // down the retry path in onComplete.
        _succeeded = parser.parse(response);
        parser.clearStack();

        if (!_succeeded) {
            Debug.log(5, "http:batch: failed with parsing error");
        }
    }

    @Override
    public void onRetry() {
        super.onRetry();

        // Retry the current endpoint
        retryEndpoint(true);
    }

    @Override
    public void onComplete() {
        super.onComplete();

        // Check if Briroto was stopped already
        if (!_briroto.isStarted()) {
            return;
        }

        // Notify the net manager
        boolean succeeded = isSucceeded();
        _networkManager.requestCompleted(succeeded);

        // If it failed, then notify session to remove
        // problematic endpoint from the batch
        if (!succeeded) {
            // This is a soft failure, and unlike onRetry the endpoint gets its own retry policy
            // choice with failFast false.
            retryEndpoint(false);
            return;
        }

        // Remove the top element from the queue, and check if we're done
        if (_session.handleNextEndpoint(_requestUrl)) {
            // If there's still something left in the batch, then kick off the next request
            _briroto.getJobQueue().addJob(Helpers.wrapThis(this), true);
        }
    }
}
