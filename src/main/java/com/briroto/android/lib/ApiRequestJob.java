/*
 * Runs one API endpoint call as an HTTP job. onPreProcess builds the URL from the secure flag,
 * prefix and endpoint, picks the HTTP method, and attaches the endpoint's post body.
 * onProcessResponse parses the reply text with a JsonParser driven by the endpoint's own handler
 * and stores the parse result as the job's success flag. onComplete then lets the endpoint process
 * the result, or asks the endpoint whether to retry. The endpoint decides every retry, through
 * shouldRetry.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonParser;

class ApiRequestJob extends HttpJob
{
    public ApiRequestJob(boolean secure, String prefix, GApiEndpoint endpoint)
    {
        // Store the request parameters
        _https = secure;
        _prefix = prefix;
        _endpoint = endpoint;
    }

    /**
     * The endpoint decides from the timeout flag and the running _retryCount. When it refuses
     * another attempt, the endpoint is cancelled before the job aborts. When it allows one, this
     * method returns without acting.
     */
    private void retryOrAbort(boolean timeout)
    {
        if (!_endpoint.shouldRetry(timeout, _retryCount))
        {
            _endpoint.cancel();
            abort();
        }
    }

    @Override
    public void onComplete()
    {
        // Check results
        super.onComplete();

        // Check for succeeded
        if (!isSucceeded())
        {
            // A failed transfer or parse is passed as a non-timeout, so the endpoint can apply a
            // different retry rule than onRetry uses.
            retryOrAbort(false);
            return;
        }

        // Process response
        boolean ret = _endpoint.process();
        if (ret)
        {
            // _label holds the full URL built in onPreProcess, so these log lines name the exact
            // endpoint that was called.
            Debug.log(3, _label + " succeeded");
        }
        else
        {
            Debug.log(4, _label + " failed with error: " + _endpoint.getError() + " details: " + _endpoint.getErrorDetail());
        }
    }

    @Override
    public void onPreProcess()
    {
        // Cache label for later
        _label = BaseApiEndpoint.buildUrl(_https, _prefix, _endpoint);
        _connection.setUrl(_label);

        // Extract details for endpoint
        String data = _endpoint.post();
        int methodType = HttpJob.pickMethod(_endpoint.methodType(), data);
        // The JSON Content-Type header is added only when there is a body, so body-less requests
        // carry no content type.
        if (!Helpers.isEmpty(data))
        {
            _connection.setRequestHeader(Helpers.staticString("Content-Type"), Helpers.staticString("application/json"));
        }
        _connection.setRequestMethod(methodType);
        _connection.setRequestData(data);

        // Log raw packet sent to the server
        Debug.dumpPackets(data);
    }

    @Override
    public void onProcessResponse()
    {
        // Quit if we didn't post successfully
        if (!isSucceeded())
        {
            return;
        }

        // Create parser and handler that will be used for parsing
        String resultData = _connection.getResponseDataString();
        Debug.dumpPackets(resultData);
        JsonParser parser = new JsonParser();
        parser.pushHandler(_endpoint.getHandler(parser));
        boolean ret = parser.parse(resultData);
        // Empties the parser's handler stack once parsing is finished.
        parser.clearStack();

        // Record the parse result
        _succeeded = ret;
    }

    @Override
    public void onRetry()
    {
        super.onRetry();
        // A retry reached through onRetry is reported to the endpoint as a timeout.
        retryOrAbort(true);
    }

    private boolean _https;
    private String _prefix;
    private String _label;
    private GApiEndpoint _endpoint;
}
