package com.briroto.android.hal;

/**
 * One HTTP request and its response. Configure it, call establish() (which blocks until the
 * response is read), then read the response.
 */
public interface GHttpConnection
{
    void setUrl(String url);
    String getUrl();

    /**
     * The request method code; methodType() returns it.
     */
    void setRequestMethod(int value);
    int methodType();
    void setRequestHeader(String type, String value);
    void setRequestData(String data);
    void setRequestData(byte[] data, int length);
    void setConnectTimeout(int timeout);
    void setReadTimeout(int timeout);
    void setFollowRedirects(boolean on);
    String getCookie(String key);
    void setCookie(String key, String value);

    /**
     * Set every request field before this call; it blocks, so keep it off the main thread.
     */
    void establish();
    void close();

    /**
     * The response can only be read after establish returns.
     */
    int getResponseCode();
    String getResponseHeader(String type);
    byte[] getResponseData();
    int getResponseDataLength();
    String getResponseDataString();
}
