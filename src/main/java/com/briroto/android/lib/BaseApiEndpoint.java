package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonHandler;
import com.briroto.android.lib.json.GJsonHandlerStack;

/**
 * Default endpoint behaviour: no HTTP method, no body, no user agent, a 1000 ms first retry,
 * always retry and no merging.
 */
abstract class BaseApiEndpoint implements GApiEndpoint {

    /*********************************************************************
     *
     * GApiEndpoint implementation
     *
     *********************************************************************/

    @Override
    public int methodType() {
        return TYPE_NONE;
    }

    @Override
    public String post() {
        return null;
    }

    @Override
    public boolean userAgent() {
        return false;
    }

    @Override
    public GJsonHandler getHandler(GJsonHandlerStack stack) {
        // The shared response handler is wired to the caller's parse stack before it is returned.
        response.stack = stack;
        return response;
    }

    @Override
    public String getResult() {
        return response.result;
    }

    @Override
    public long getTime() {
        return response.time;
    }

    @Override
    public String getError() {
        return response.error;
    }

    @Override
    public String getErrorDetail() {
        return response.errorDetail;
    }

    @Override
    public void setCode(long responseCode) {
        code = responseCode;
    }

    @Override
    public long getCode() {
        return code;
    }

    @Override
    public int getInitialRetryInterval() {
        return 1000;
    }

    @Override
    public boolean shouldRetry(boolean httpResponse, int responseCode) {
        return true;
    }

    @Override
    public int shouldAdd(GApiEndpoint endpoint) {
        return 0;
    }

    /*********************************************************************
     *
     * Public functions
     *
     *********************************************************************/
    /*!
     * Creates a url from an optional base host and the endpoint's path.
     *
     * @param secure    Use HTTPS if true, HTTP otherwise
     * @param baseUrl   Base url string to be used as a host, or null for the path alone
     * @param path      Path object to append
     *
     * @return - the url
     */
    public static String buildUrl(boolean secure, String baseUrl, GApiEndpoint path) {
        StringBuilder url = new StringBuilder(256);
        appendUrl(url, secure, baseUrl, path);
        return url.toString();
    }

    /*!
     * Appends a url (layout: proto://host/query) to an existing string
     * builder based on base host name and a path object.
     *
     * @param out       StringBuilder you wish this method to append to
     * @param secure    Use HTTPS if true, HTTP otherwise
     * @param baseUrl   Base url string to be used as a host, or null for the path alone
     * @param path      Path object to append
     *
     * @return - true if the appended url has a query string
     */
    public static boolean appendUrl(StringBuilder out, boolean secure, String baseUrl, GApiEndpoint path) {
        // With a null base only the path is written, giving a relative URL.
        if (null != baseUrl) {
            out.append(secure ? StaticConfig.HTTPS() : StaticConfig.HTTP());
            out.append(baseUrl);
        }
        // The return value tells whether the path already started a query string, which decides
        // whether '&' or '?' comes next.
        boolean haveQuery = path.url(out);
        // Ask the server for warnings at verbose debug levels
        if (Debug.getLevel() <= 2) {
            out.append(haveQuery ? '&' : '?');
            out.append("warnings=true");
            haveQuery = true;
        }
        return haveQuery;
    }

    /*********************************************************************
     *
     *   Constants
     *
     *********************************************************************/
    // HTTP method types
    public static final int TYPE_NONE = 0;
    public static final int TYPE_GET = 1;
    public static final int TYPE_POST = 2;
    public static final int TYPE_PUT = 3;
    public static final int TYPE_DELETE = 4;

    public static final int MAX_PAYLOAD_SIZE       = 1000000;

    public static final int MAX_RETRIES            = 100;

    public static final int MAX_CONCURRENT_REQUESTS = 8;

    /**
     * 268435455 is 2^28 - 1, the largest sequence id allowed.
     */
    public static final int MAX_SEQUENCE_ID         = 268435455;

    /*********************************************************************
     *
     *   Members
     *
     *********************************************************************/
    public JsonHandler response;
    public long code;
}
