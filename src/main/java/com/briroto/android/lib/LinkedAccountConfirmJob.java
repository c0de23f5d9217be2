/*
 * Posts a confirmation for one linked account and reports the result to the event sink as category
 * 20. Flag 1 carries the payload on an ok result, and flag 2 carries a ConfirmResult otherwise.
 * The request body is the payload serialized to JSON once and then cached. The URL adds the
 * encoded account id and the platform locale and region.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.json.JsonSerializer;

class LinkedAccountConfirmJob
        extends BaseApiEndpoint
{
    public LinkedAccountConfirmJob(GBrirotoPrivate briroto, GEventSink eventSink, String id, GPrimitive info)
    {
        // Initialize
        _briroto = briroto;
        _eventSink = eventSink;
        _accountId = id;
        _payload = info;
        // response and _responseHandler point at the same handler, so the parsed reply is what
        // process reads; cancel replaces both with a fresh one.
        response = _responseHandler = new ServerResponseHandler();
    }

    @Override
    public void cancel()
    {
        response = _responseHandler = new ServerResponseHandler();
    }

    @Override
    public String post()
    {
        // If we already generated the string once, simply return it.
        if (!Helpers.isEmpty(_cachedBody))
        {
            return _cachedBody;
        }

        // Serialize the current payload to JSON so that it can be posted with the request
        _cachedBody = JsonSerializer.toString(_payload);
        return _cachedBody;
    }

    @Override
    public boolean process()
    {
        // Success
        if (_responseHandler.result.equals("ok"))
        {
            _eventSink.eventsOccurred(_briroto, 20, 1, _payload);
            return true;
        }

        // Report the failure, distinguishing invalid arguments from other errors
        ConfirmResult error;
        // ConfirmResult gets code 2 for invalid_argument and code 1 for any other error, with the
        // server's error text and detail.
        if (_responseHandler.error.equals("invalid_argument"))
        {
            error = new ConfirmResult(2, _responseHandler.error, _responseHandler.errorDetail, _payload);
        }
        else
        {
            error = new ConfirmResult(1, _responseHandler.error, _responseHandler.errorDetail, _payload);
        }
        _eventSink.eventsOccurred(_briroto, 20, 2, error);
        return false;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean url(StringBuilder sb)
    {
        sb.append("users/self/linked_accounts/");
        // The account id is URL-encoded because it goes into the path; locale and region come
        // straight from the platform.
        sb.append(Helpers.urlEncode(_accountId));
        sb.append("/confirm");
        sb.append("?locale=");
        sb.append(Platform.getLanguage());
        sb.append("&region=");
        sb.append(Platform.getRegion());
        return true;
    }

    protected GBrirotoPrivate _briroto;
    protected String _accountId;
    protected GPrimitive _payload;
    protected String _cachedBody;
    protected ServerResponseHandler _responseHandler;
    protected GEventSink _eventSink;
}
