/*
 * Fetches the user's favorites from "users/self/favorites" and parses the JSON reply into a
 * FavoritesResponse as it streams in. The parser keeps the top-level "result". From an object one
 * level down it keeps the "data" subtree plus "version", "time", "error" and "error_detail".
 * process() passes data and version to the favorites manager only when the result is "ok".
 * cancel() swaps in an empty response, so values parsed earlier are dropped.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Handles asynchronous communication with the Briroto server for favorites API calls.
 */
class FavoritesRequest extends BaseRequest
{
    private GBrirotoPrivate m_briroto;
    private FavoritesResponse m_response;

    public FavoritesRequest(GBrirotoPrivate briroto)
    {
        m_briroto = briroto;
        m_response = new FavoritesResponse();
        // m_response and the inherited response are always assigned together, here and in
        // cancel(), so both refer to one object.
        response = m_response;
    }

    //====== Ovverides ========================================================

    @Override
    public void cancel()
    {
        m_response = new FavoritesResponse();
        response = m_response;
    }

    @Override
    public int shouldAdd(GApiEndpoint newEndpoint)
    {
        if (!(newEndpoint instanceof FavoritesRequest))
        {
            return 0;
        }

        // Another FavoritesRequest gives 4, and any other endpoint gives 0.
        return 4;
    }

    @Override
    public boolean url(StringBuilder outUrl)
    {
        outUrl.append("users/self/favorites");
        return false;
    }

    @Override
    public boolean process()
    {
        boolean processed = false;

        // Handle contact response
        FavoritesResponse response = m_response;
        // Only "ok" updates the favorites, with -1 as the third argument; any other result returns
        // false and leaves the manager untouched.
        if (response.result.equals("ok"))
        {
            ((GFavoritesManagerPrivate)m_briroto.getFavoritesManager()).updateFavorites(response.data, response.version, -1);
            processed = true;
        }
        return processed;
    }

    //============ Enhanced (Async) Model ============

    private static class FavoritesResponse extends JsonHandler
    {
        public GPrimitive data;
        public String version;

        public boolean startPair(int depth, String key)
        {
            this.key = key;

            // The "data" key one level down hands its subtree to a PrimitiveHandler pushed onto
            // the parse stack, which builds a GPrimitive from it.
            if (2 == depth)
            {
                if (key.equals("data"))
                {
                    jsonHandler = new JsonSerializer.PrimitiveHandler(stack, depth);
                    stack.pushHandler(jsonHandler);
                }
            }

            return true;
        }

        public boolean endObject(int depth)
        {
            switch (depth)
            {
                case 1:
                {
                    // The end of the top-level object pops this handler off the stack.
                    stack.popHandler();
                    break;
                }
                case 2:
                {
                    if (null != jsonHandler)
                    {
                        // The data is collected when the nested object closes. If no "data" key
                        // appeared, the handler is null and data stays null.
                        data = jsonHandler.getResult();
                    }
                    break;
                }
            }
            return true;
        }

        public boolean primitive(int depth, GJsonPrimitive primitive)
        {
            switch (depth)
            {
                case 1:
                {
                    if (key.equals("result"))
                    {
                        result = primitive.ownString(true);
                    }
                    break;
                }
                case 2:
                {
                    if (key.equals("version"))
                    {
                        version = primitive.ownString(false);
                    }
                    else if (key.equals("time"))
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
                    break;
                }
            }

            return true;
        }

        private JsonSerializer.PrimitiveHandler jsonHandler;
    }
}
