/*
 * Requests a pairing code from the server for the stored API key and reports the outcome. The
 * request path comes from url, the JSON reply is gathered field by field into a
 * PairingCodeResponse, and process then reads those fields. On an "ok" result it copies the code
 * and expiry into the caller's primitive and notifies the pairing manager; otherwise it reports
 * the error to both the pairing manager and the account listener.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;

class PairingCodeJob extends BaseRequest
{
    /**
     * Constructor.
     */
    public PairingCodeJob(GBrirotoPrivate briroto, GAccountListener listener, GPrimitive result)
    {
        // Initialize state
        _pairingManager = (GPairingManagerPrivate)briroto.getPairingManager();
        _accountListener = listener;
        _apiKey = briroto.getApiKey();
        // The inherited response field and the typed _response point to one handler, so the values
        // filled in while parsing are the ones process reads; cancel keeps that pairing when it
        // swaps in a fresh, empty handler.
        response = _response = new PairingCodeResponse();
        _result = result;
    }

    ////////////////////////////////////////////////////////////////////////
    // BaseRequest Methods
    ////////////////////////////////////////////////////////////////////////

    public void cancel()
    {
        // Reset state
        response = _response = new PairingCodeResponse();
    }

    public boolean process()
    {
        // Check for success
        if (_response.result.equals("ok")) {
            // The caller's primitive is written only on success, so after a failure it still holds
            // whatever it held before.
            _result.put(Helpers.staticString("code"), _response.code);
            _result.put(Helpers.staticString("expires"), _response.expires);
            _pairingManager.getCodeSucceeded(_response.code);
            return true;
        }

        // Tell account listener about failure
        ConfirmResult result = new ConfirmResult(1, _response.error, _response.errorDetail);
        // Both the pairing manager and the account listener receive the same ConfirmResult, built
        // from the parsed error and error detail.
        _pairingManager.getCodeFailed(result);
        _accountListener.failedToCreate(true, 2, result);
        return false;
    }

    public int methodType()
    {
        return 1;
    }

    public boolean url(StringBuilder buffer)
    {
        buffer.append("account/pairing");
        buffer.append("?api_key=");
        // The key is URL-encoded so that it stays a single query value.
        buffer.append(Helpers.urlEncode(_apiKey));
        return true;
    }

    // Private class for parsing pairing code server response
    private static class PairingCodeResponse extends JsonHandler
    {
        @Override
        public boolean primitive(int depth, GJsonPrimitive primitive)
        {
            // Check to see what value was found
            if (key.equals("result")) {
                result = primitive.ownString(true);
            } else if (key.equals("type")) {
                type = primitive.ownString(true);
            } else if (key.equals("code")) {
                code = primitive.ownString(true);
            } else if (key.equals("expires")) {
                expires = primitive.getLong();
            } else if (key.equals("time")) {
                time = primitive.getLong();
            } else if (key.equals("error")) {
                error = primitive.ownString(true);
            } else if (key.equals("error_detail")) {
                errorDetail = primitive.ownString(true);
            }

            // Continue parsing
            return true;
        }

        @Override
        public boolean endObject(int depth)
        {
            // Only the closing of the outermost object, at depth 1, pops this handler off the
            // stack; nested objects keep parsing with it.
            if (1 == depth) {
                // Clean up
                stack.popHandler();
            }
            return true;
        }

        public String type;
        public String code;
        public long expires;
    }

    /**
     * Account listener.
     */
    private GAccountListener _accountListener;

    /**
     * Api key for the request.
     */
    private String _apiKey;

    /**
     * Pairing manager
     */
    private GPairingManagerPrivate _pairingManager;

    /**
     * Result.
     */
    private GPrimitive _result;

    /**
     * Response handler.
     */
    private PairingCodeResponse _response;
}
