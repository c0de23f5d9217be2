package com.briroto.android.lib;

import com.briroto.android.api.GServerError;

/**
 * The outcome of a failed server request: a type chosen by the request from the server's error
 * (for example 1 for a plain failure, 2 for an invalid argument), the server's error code and
 * description, and an optional payload of the request (a code, or the data that was sent).
 */
class ConfirmResult implements GServerError
{
    public ConfirmResult(int type, String error, String errorDetail)
    {
        this(type, error, errorDetail, null);
    }

    public ConfirmResult(int type, String error, String errorDetail, Object payload)
    {
        _type = type;
        _error = error;
        _errorDetail = errorDetail;
        _payload = payload;
    }

    @Override
    public int getType()
    {
        return _type;
    }

    @Override
    public String toString()
    {
        // For type 2, error "bad", detail "x" and payload "abc", the text is "2: bad (x) for abc".
        // A null detail or payload drops its part.
        StringBuilder text = new StringBuilder(64);
        // A null error is printed as "null", as StringBuilder does for null strings.
        text.append(_type).append(": ").append(_error);
        if (null != _errorDetail)
        {
            text.append(" (").append(_errorDetail).append(')');
        }
        if (null != _payload)
        {
            text.append(" for ").append(_payload);
        }
        return text.toString();
    }

    private int _type;
    private String _error;
    private String _errorDetail;
    private Object _payload;
}
