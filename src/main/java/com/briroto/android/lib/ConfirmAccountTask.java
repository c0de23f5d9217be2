package com.briroto.android.lib;

import com.briroto.android.api.GEventSink;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Posts an account confirmation and reports success as event 20/1 and failure as event 20/2 on the
 * given sink.
 */
class ConfirmAccountTask extends BaseRequest
{
    /**
     * Constructor.
     */
    public ConfirmAccountTask(GBrirotoPrivate briroto, GEventSink sink, String type, GPrimitive payload)
    {
        // Save the briroto instance
        this.briroto = briroto;

        // Save the event sink instance
        this.sink = sink;

        // Store the apikey
        this.apiKey = briroto.getApiKey();

        // Store the account confirmation type
        this.type = type;

        // Store the payload
        this.payload = payload;

        // Attach our response handler
        response = confirmResponse = new ServerResponseHandler();
    }

    /* Protected Overrides */

    @Override
    public void cancel()
    {
        // Cancelling swaps in a fresh handler, so a late response lands in an empty result.
        response = confirmResponse = new ServerResponseHandler();
    }

    @Override
    public String post()
    {
        // Don't regenerate on retry, reuse the saved JSON string
        if (!Helpers.isEmpty(body))
        {
            return body;
        }

        // Convert to a string
        body = JsonSerializer.toString(payload);
        return body;
    }

    @Override
    public boolean process()
    {
        final ServerResponseHandler handler = confirmResponse;
        // Any result other than "ok" is a failure, and process returns false.
        if (handler.result.equals("ok"))
        {
            // Notify any listeners
            sink.eventsOccurred(briroto, 20, 1, payload);
        }
        else
        {
            ConfirmResult result;
            // invalid_argument is reported with code 2, and every other error with code 1.
            if (handler.error.equals("invalid_argument"))
            {
                result = new ConfirmResult(2, handler.error, handler.errorDetail, payload);
            }
            else
            {
                result = new ConfirmResult(1, handler.error, handler.errorDetail, payload);
            }

            // Notify any listeners
            sink.eventsOccurred(briroto, 20, 2, result);
            return false;
        }

        return true;
    }

    @Override
    public boolean url(StringBuilder urlBase)
    {
        urlBase.append("account/confirm?api_key=");
        urlBase.append(Helpers.urlEncode(apiKey));
        urlBase.append("&type=");
        urlBase.append(Helpers.urlEncode(type));
        urlBase.append("&locale=");
        // The locale and region are appended without URL encoding, unlike the api key and type.
        urlBase.append(Platform.getLanguage());
        urlBase.append("&region=");
        urlBase.append(Platform.getRegion());
        return true;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    /* Protected Data Members */

    protected GBrirotoPrivate briroto;

    protected GEventSink sink;

    protected String apiKey;

    protected String type;

    protected ServerResponseHandler confirmResponse;

    protected String body;

    protected GPrimitive payload;
}
