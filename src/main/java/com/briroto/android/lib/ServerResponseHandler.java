/*
 * Streams a server reply envelope as JSON, keeping the top-level result string and, on request,
 * handing the response and meta subtrees to PrimitiveHandlers that build them into primitives.
 * Depth-2 time, error and error_detail values are recorded as they are read. The getters return
 * the collected primitives, falling back to empty ones.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

class ServerResponseHandler extends JsonHandler
{
    private JsonSerializer.PrimitiveHandler responseHandler;
    private JsonSerializer.PrimitiveHandler metaHandler;
    private boolean wantResponse;
    private boolean wantMeta;

    public ServerResponseHandler()
    {
        // By default neither subtree is collected; only result and the depth-2 fields are
        // recorded.
        wantResponse = false;
        wantMeta = false;
    }

    public ServerResponseHandler(boolean wantResponse, boolean wantMeta)
    {
        this.wantResponse = wantResponse;
        this.wantMeta = wantMeta;
    }

    public boolean startPair(int depth, String key)
    {
        // The key is kept because primitive() receives only the depth and the value.
        this.key = key;

        if (1 == depth)
        {
            if (key.equals("response"))
            {
                if (wantResponse)
                {
                    // The PrimitiveHandler is given the current depth and pushed on the shared
                    // stack so it collects this pair's value.
                    responseHandler = new JsonSerializer.PrimitiveHandler(stack, depth);
                    stack.pushHandler(responseHandler);
                }
            }
            else if (this.key.equals("meta"))
            {
                if (wantMeta)
                {
                    metaHandler = new JsonSerializer.PrimitiveHandler(stack, depth);
                    stack.pushHandler(metaHandler);
                }
            }
        }

        return true;
    }

    public boolean endObject(int depth)
    {
        if (1 == depth)
        {
            stack.popHandler();
        }

        return true;
    }

    public boolean primitive(int depth, GJsonPrimitive primitive)
    {
        if (depth == 1)
        {
            if (key.equals("result"))
            {
                result = primitive.ownString(true);
            }
        }
        else if (depth == 2)
        {
            if (key.equals("time"))
            {
                time = primitive.getLong();
            }
            else if (key.equals("error"))
            {
                error = primitive.ownString(true);
            }
            else if (key.equals("error_detail"))
            {
                errorDetail = primitive.ownString(true);
            }
        }

        return true;
    }

    public GPrimitive getMetaPrimitive()
    {
        GPrimitive map = null;

        if (metaHandler != null)
        {
            map = metaHandler.getResult();
        }

        // Make sure we always have a non-null primitive
        if (map == null)
        {
            map = new Primitive(2);
        }

        // These three fields are overwritten from the map even when it is the empty fallback,
        // replacing whatever primitive() recorded during parsing.
        time = map.getLong(Helpers.staticString("time"));
        error = map.getString(Helpers.staticString("error"));
        errorDetail = map.getString(Helpers.staticString("error_detail"));

        return map;
    }

    public GPrimitive getResponsePrimitive()
    {
        GPrimitive map = null;

        // Unlike getMetaPrimitive, this leaves the recorded fields untouched.
        if (responseHandler != null)
        {
            map = responseHandler.getResult();
        }

        // Make sure we always have a non-null primitive
        if (map == null)
        {
            map = new Primitive(2);
        }

        return map;
    }
}
