package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonHandler;
import com.briroto.android.lib.json.GJsonHandlerStack;

public interface GApiEndpoint
{
    int methodType();
    String post();
    boolean userAgent();
    GJsonHandler getHandler(GJsonHandlerStack stack);
    String getResult();
    long getTime();
    String getError();
    String getErrorDetail();
    void setCode(long responseCode);
    long getCode();
    /**
     * The first retry delay is an int; later retries are decided by shouldRetry.
     */
    int getInitialRetryInterval();
    /**
     * Gets both whether any HTTP response arrived and the response code.
     */
    boolean shouldRetry(boolean httpResponse, int responseCode);
    int shouldAdd(GApiEndpoint endpoint);
    /**
     * Writes into the caller's builder and returns a boolean, so building the URL can fail.
     */
    boolean url(StringBuilder out);
    boolean process();
    void cancel();
}
