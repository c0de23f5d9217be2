/*
 * Builds the account login request and parses its JSON reply. The constructor captures the API
 * key, credentials, device id and viewer token, and url() encodes them into a query string.
 * LoginResponse is a streaming handler that records result, token, expiry, config label and error
 * fields as pairs arrive. It pushes a nested handler to collect the logging object. process() then
 * turns a successful reply into an expiry time, may queue a config fetch, notifies the listener
 * and applies log levels, or reports a failure code.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Login request - used to authenticate the client with the server with an account ID and password before performing additional actions.
 */
class LoginRequest extends BaseApiEndpoint
{
/*- Constructor ------------------------------------------------------------------------------*/

    public LoginRequest(GBrirotoPrivate briroto, String id, String password, GAccountListener listener)
    {
        //  Init data
        m_briroto = briroto;
        m_config = (GConfigPrivate) m_briroto.getConfig();
        m_listener = listener;

        // Parameters for the url
        m_apiKey = briroto.getApiKey();
        m_id = id;
        m_password = password;
        // Read once here, so config changes after construction do not reach this request.
        m_viewerToken = m_config.getViewerToken();
        m_deviceId = m_config.getDeviceId();

        //  Start response handler
        response = m_loginResponse = new LoginResponse();
    }

/*- Overrides: BaseApiEndpoint ---------------------------------------------------------------*/


    @Override
    public void cancel()
    {
        //  Reset the response handler
        response = m_loginResponse = new LoginResponse();
    }

    /**
     * Success needs both result "ok" and a non-empty token; "ok" without a token falls through to
     * the error branches.
     */
    @Override
    public boolean process()
    {
        //  Check for successful login and valid access token
        if (m_loginResponse.result.equals("ok") && !Helpers.isEmpty(m_loginResponse.accessToken))
        {
            // Convert access token to expiration time.  Set expiration one minute before server expiration.
            long expires = m_briroto.getTime() + m_loginResponse.expiresInMillis -
                    60000L;

            // May need to update server configuration information if our local config is out-of-date
            if (!Helpers.safeEquals(m_config.getConfigLabel(),
                            m_loginResponse.config))
            {
                // The config fetch is queued before the listener hears of the login, whenever the
                // server's config label differs from the local one.
                GServerPost server = m_briroto.getServerPost();
                server.invokeEndpoint(new ConfigFetchEndpoint(m_briroto), false);
            }

            // Notify of successful login
            m_listener.loggedIn(m_loginResponse.accessToken, expires);

            // Update logging levels
            String file = m_loginResponse.fileLevel;
            // Each level is applied only if the reply's logging object supplied it; otherwise the
            // config keeps its current value.
            if (file != null)
            {
                m_config.setFileLevel(file);
            }
            String debug = m_loginResponse.debugLevel;
            if (debug != null)
            {
                m_config.setDebugLevel(debug);
            }
            // Returns true only on success; all three failure branches return false after
            // notifying the listener.
            return true;
        }
        else if (m_loginResponse.error.equals("access_denied"))
        {
            // Notify of failed login
            m_listener.failedToLogin(8, new ConfirmResult(3, m_loginResponse.error, m_loginResponse.errorDetail));

            // An access_denied error is reported with ConfirmResult code 3.
            return false;
        }
        else if (m_loginResponse.error.equals("disabled"))
        {
            // Notify of failed login
            m_listener.failedToLogin(8, new ConfirmResult(9, m_loginResponse.error, m_loginResponse.errorDetail));

            // A disabled error is reported with code 9.
            return false;
        }
        else
        {
            //  General failure, default error handling
            m_listener.failedToLogin(8, new ConfirmResult(1, m_loginResponse.error, m_loginResponse.errorDetail));

            // Any other error, including an unrecognised one, gets code 1.
            return false;
        }
    }

    /**
     * Every value is URL-encoded; the viewer parameter is added only when a viewer token was
     * present at construction.
     */
    @Override
    public boolean url(StringBuilder sb)
    {
        //  Construct the login URL
        sb.append("account/login?api_key=");
        sb.append(Helpers.urlEncode(m_apiKey));
        sb.append("&id=");
        sb.append(Helpers.urlEncode(m_id));
        sb.append("&password=");
        sb.append(Helpers.urlEncode(m_password));
        sb.append("&device=");
        sb.append(Helpers.urlEncode(m_deviceId));

        //  If viewer info was provided, add it to the end of the URL
        if (Helpers.isEmpty(m_viewerToken) == false)
        {
            sb.append("&viewer=");
            sb.append(Helpers.urlEncode(m_viewerToken));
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

/*- Data -------------------------------------------------------------------------------------*/

    private GBrirotoPrivate       m_briroto;
    private GConfigPrivate        m_config;
    private GAccountListener      m_listener;
    private String                m_apiKey;
    private String                m_id;
    private String                m_password;
    private String                m_viewerToken;
    private String                m_deviceId;
    /**
     * The same object as the base class's response field; cancel() replaces both so a retry starts
     * with empty fields.
     */
    private LoginResponse         m_loginResponse;

/*- Helpers ----------------------------------------------------------------------------------*/

    private static class LoginResponse extends JsonHandler
    {
        /**
         * Starts empty, so a reply with no access_token fails the token check in process().
         */
        public String accessToken = Helpers.emptyString();
        public long expiresInMillis = 0;
        public String config = Helpers.emptyString();
        /**
         * Null until a logging object supplies it, and process() skips null levels.
         */
        public String fileLevel;
        public String debugLevel;
        /**
         * Not null only while the logging value is being parsed, from startPair until its matching
         * endObject.
         */
        private JsonSerializer.PrimitiveHandler loggingParser;

        @Override
        public boolean endObject(int type)
        {
            // Type 1 pops the handler that is on top of the stack.
            if (1 == type)
            {
                stack.popHandler();
            }
            else if (2 == type)
            {
                if (loggingParser != null)
                {
                    GPrimitive logging = loggingParser.getResult();
                    // Levels are read only when the collected value is an object; any other shape
                    // leaves both null.
                    if (logging.isObject())
                    {
                        fileLevel = logging.getString(Helpers.staticString("file"));
                        debugLevel = logging.getString(Helpers.staticString("debug"));
                    }
                    // Cleared so that later end events do not read the same result again.
                    loggingParser = null;
                }
            }
            return true;
        }

        @Override
        public boolean primitive(int type, GJsonPrimitive prim)
        {
            // Dispatches on the key recorded by the latest startPair; unknown keys are ignored.
            if (key.equals("result"))
            {
                result = prim.ownString(true);
            }
            else if (key.equals("access_token"))
            {
                accessToken = prim.ownString(true);
            }
            else if (key.equals("expires_in"))
            {
                // Scaled by 1000 into the millis field: 3600 becomes 3,600,000, so process() sets
                // the expiry to getTime() + 3,540,000 after taking off one minute.
                expiresInMillis = 1000L * prim.getLong();
            }
            else if (key.equals("error"))
            {
                error = prim.ownString(true);
            }
            else if (key.equals("error_detail"))
            {
                errorDetail = prim.ownString(true);
            }
            else if (key.equals("time"))
            {
                time = prim.getLong();
            }
            else if (key.equals("config"))
            {
                config = prim.ownString(true);
            }
            return true;
        }

        @Override
        public boolean startPair(int type, String name)
        {
            key = name;
            // For the logging key with type 2, a PrimitiveHandler is pushed so the whole nested
            // value is collected; endObject later reads it.
            if (2 == type && name.equals("logging"))
            {
                loggingParser = new JsonSerializer.PrimitiveHandler(stack, type);
                stack.pushHandler(loggingParser);
            }
            return true;
        }
    }
}
