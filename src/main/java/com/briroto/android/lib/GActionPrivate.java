package com.briroto.android.lib;

import com.briroto.android.api.GAction;
import com.briroto.android.core.GPrimitive;

/**
 * The request behind a GAction: type, URL, method, headers and JSON body, each with its own
 * setter.
 */
public interface GActionPrivate extends GAction
{
    String getType();
    String getUrl();
    GPrimitive getHeaders();
    String getMethod();
    GPrimitive getJson();
    void setType(String type);
    void setUrl(String url);
    void setHeaders(GPrimitive headers);
    void setMethod(String method);
    void setJson(GPrimitive json);
}
