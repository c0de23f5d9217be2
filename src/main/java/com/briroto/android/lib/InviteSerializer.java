/*
 * Holds an action description made of type, url, method, headers and a json payload, and converts
 * it to and from a GPrimitive map under keys of the same names. decode() reads all five entries,
 * encode() writes all five back, and the constructor, getters and setters give direct access to
 * the same fields.
 */
package com.briroto.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class InviteSerializer implements GActionPrivate {

    @Override
    public void decode(GPrimitive data) {
        // type, url and method are read as strings, while headers and json are kept as nested
        // primitives.
        this.type = data.getString(Helpers.staticString("type"));
        this.url = data.getString(Helpers.staticString("url"));
        this.headers = data.get(Helpers.staticString("headers"));
        this.method = data.getString(Helpers.staticString("method"));
        this.json = data.get(Helpers.staticString("json"));
    }

    @Override
    public void encode(GPrimitive data, int flags) {
        data.put(Helpers.staticString("type"), this.type);
        data.put(Helpers.staticString("url"), this.url);
        data.put(Helpers.staticString("method"), this.method);
        // A missing headers or json is replaced by an empty createPrimitive(2) object that is also
        // stored in the field. Encoded output therefore always has both keys, and later
        // getHeaders()/getJson() calls return that object instead of null.
        if (null == this.headers) this.headers = CoreFactory.createPrimitive(2);
        data.put(Helpers.staticString("headers"), this.headers);
        if (null == this.json) this.json = CoreFactory.createPrimitive(2);
        data.put(Helpers.staticString("json"), this.json);
    }

    /**
     * Used when the fields will be filled by decode() or the setters.
     */
    public InviteSerializer(){}

    public InviteSerializer(String type, String url, GPrimitive headers, String method, GPrimitive json)
    {
        this.type = type;
        this.url = url;
        this.headers = headers;
        this.method = method;
        this.json = json;
    }

    @Override
    public String getType() {
        return this.type;
    }

    @Override
    public String getUrl() {
        return this.url;
    }

    @Override
    public GPrimitive getHeaders() {
        return this.headers;
    }

    @Override
    public String getMethod() {
        return this.method;
    }

    @Override
    public GPrimitive getJson() {
        return this.json;
    }

    //--------------------
    // Members
    //--------------------
    private String type;
    private String url;
    private GPrimitive headers;
    private String method;
    private GPrimitive json;

    @Override
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public void setHeaders(GPrimitive headers) {
        this.headers = headers;
    }

    @Override
    public void setMethod(String method) {
        this.method = method;
    }

    @Override
    public void setJson(GPrimitive json) {
        this.json = json;
    }
}
