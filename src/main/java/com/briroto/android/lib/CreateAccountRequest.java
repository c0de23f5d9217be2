/*
 * Builds and interprets the server request that creates an account. Each constructor sets the
 * listener, the API key and a fresh response handler. It then stores either nothing, a GPrimitive
 * of account data, or a key id with data and secret; url turns these values into query parameters,
 * and post turns account data into a JSON body. The JSON handler collects the reply's fields, and
 * process turns them into exactly one listener call: success with id and password, a retry
 * request, or a failure carrying a ConfirmResult chosen from the error string.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

class CreateAccountRequest extends BaseRequest
{
    /**
     * Same object as the base class response, so fields parsed through the base handler are read
     * here with their concrete type.
     */
    protected AccountCreateResponse response;

    // Passed values.
    protected GAccountListener listener;
    protected String apiKey;
    protected GPrimitive accountData;
    private String keyId;
    private String data;
    private String secret;
    private String postBody;

    public CreateAccountRequest(GBrirotoPrivate briroto, GAccountListener listener)
    {
        init(briroto, listener);
    }

    public CreateAccountRequest(GBrirotoPrivate briroto, GAccountListener listener, GPrimitive accountData)
    {
        init(briroto, listener);
        this.accountData = accountData;
    }

    public CreateAccountRequest(GBrirotoPrivate briroto, GAccountListener listener, String keyId, String data, String secret)
    {
        init(briroto, listener);
        this.keyId  = keyId;
        this.data   = data;
        this.secret = secret;
    }

    private void init(GBrirotoPrivate briroto, GAccountListener listener)
    {
        this.listener = listener;
        this.apiKey   = briroto.getApiKey();
        super.response = this.response = new AccountCreateResponse();
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("account/create?api_key=")
           .append(Helpers.urlEncode(apiKey));

        // Each optional parameter is appended only when its value is set. With the two-argument
        // constructor only api_key is sent. With account data, type is also sent if the data
        // carries a "type" string.
        if (null != keyId) {
            url.append("&key_id=");
            url.append(Helpers.urlEncode(keyId));
        }

        if (null != data) {
            url.append("&data=");
            url.append(data);
        }

        if (null != secret) {
            url.append("&secret=");
            url.append(secret);
        }

        if (null != accountData) {
            String tag = accountData.getString(Helpers.staticString("type"));
            if ((null != tag)) {
                url.append("&type=");
                url.append(Helpers.urlEncode(tag));
            }
        }

        return true;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean userAgent()
    {
        return true;
    }

    @Override
    public String post()
    {
        // The body is serialized once and then cached. Without account data it stays at whatever
        // postBody holds, initially null.
        if (Helpers.isEmpty(postBody) && (null != accountData)) {
            postBody = JsonSerializer.toString(accountData);
        }

        return postBody;
    }

    @Override
    public boolean process()
    {
        // A reply of "ok" that lacks either the id or the password is not treated as success and
        // falls through to the error checks below.
        if (response.result.equals("ok") && !Helpers.isEmpty(response.accountId) && !Helpers.isEmpty(response.password)) {
            listener.accountCreated(response.accountId, response.password);
            return true;
        } else if (response.result.equals("retry")) {
            listener.retryAccountCreate(accountData);
            return false;
        } else if (response.error.equals("access_denied")) {
            listener.failedToCreate(true, 2, new ConfirmResult(3, response.error, response.errorDetail));
            return false;
        } else if (response.error.equals("invalid_argument") || response.error.equals("serialization_error")) {
            listener.failedToCreate(true, 2, new ConfirmResult(2, response.error, response.errorDetail));
            return false;
        } else if (response.error.equals("link_failed") || response.error.equals("required_argument")) {
            listener.failedToCreate(true, 2, new ConfirmResult(4, response.error, response.errorDetail));
            return false;
        } else if (response.error.equals("disabled")) {
            listener.failedToCreate(true, 2, new ConfirmResult(9, response.error, response.errorDetail));
            return false;
        }
        // Any error string not matched above is reported with the generic ConfirmResult.
        listener.failedToCreate(true, 2, new ConfirmResult(1, response.error, response.errorDetail));
        return false;
    }

    @Override
    public void cancel()
    {
        // Discards fields parsed so far by swapping in a new handler, again shared by both fields.
        super.response = this.response = new AccountCreateResponse();
    }

    protected static class AccountCreateResponse extends JsonHandler
    {
        public String accountId;
        public String password;

        public AccountCreateResponse()
        {
            accountId = Helpers.emptyString();
            password = Helpers.emptyString();
        }

        @Override
        public boolean primitive(int trigger, GJsonPrimitive p)
        {
            // Keys other than these six are ignored, and parsing continues because true is
            // returned for every value.
            if (key.equals("result"))
            {
                result = p.ownString(true);
            }
            else if (key.equals("id"))
            {
                accountId = p.ownString(true);
            }
            else if (key.equals("password"))
            {
                password = p.ownString(true);
            }
            else if (key.equals("time"))
            {
                time = p.getLong();
            }
            else if (key.equals("error"))
            {
                error = p.ownString(true);
            }
            else if (key.equals("error_detail"))
            {
                errorDetail = p.ownString(true);
            }

            return true;
        }

        @Override
        public boolean endObject(int level)
        {
            // Closing the object at level 1 hands control back from this handler to the previous
            // one on the stack; deeper objects leave it in place.
            if (1 == level) {
                stack.popHandler();
            }
            return true;
        }
    }
}
