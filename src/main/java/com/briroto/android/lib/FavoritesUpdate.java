/*
 * Uploads the favorites as JSON to "users/self/favorites/update" and applies the server's reply. A
 * nested parser collects the result, version, time and error fields. process then stores the
 * favorites under the version the server returned, or on a version_mismatch failure queues a
 * FavoritesRequest. Through shouldAdd, a newer update replaces one already queued.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

class FavoritesUpdate extends BaseRequest
{
    private GBrirotoPrivate                 briroto;
    private GPrimitive                      favorites;
    private String                          version;
    private long                            timestamp;    
    private FavoritesUpdateParser           response;

    public FavoritesUpdate(GBrirotoPrivate briroto, GPrimitive favorites, String version, long timestamp)
    {
        // Save off params.
        this.briroto = briroto;
        this.favorites = favorites;
        this.version = version;
        this.timestamp = timestamp;

        // Create the response parser.
        this.response = new FavoritesUpdateParser();
        super.response = this.response;
    }
    
    @Override
    public void cancel()
    {
        // Reset the response parser.
        this.response = new FavoritesUpdateParser();
        // Replacing the parser in both fields discards anything already parsed, so a later process
        // call sees a fresh parser.
        super.response = this.response;
    }    

    @Override
    public boolean process()
    {
        // Init state.
        boolean result = true;
        
        // See how we completed.
        if (response.result.equals("ok")) {
            // Update favorites list.
            GFavoritesManagerPrivate mgr = (GFavoritesManagerPrivate)briroto.getFavoritesManager();
            // The stored version comes from the reply, not the one sent in the query; the
            // timestamp is the constructor's.
            mgr.updateFavorites(favorites, response.version, timestamp);
        } else if (response.result.equals("failure")) {
            // See how we failed.
            if (response.error.equals("version_mismatch")) {
                // Queue up an endpoint to get the latest from the server.
                GServerPost serverPost = briroto.getServerPost();
                // Only executeFirst is true, so queued endpoints decide the fetch's placement
                // through shouldAdd before an immediate post is scheduled.
                serverPost.invokeEndpoint(new FavoritesRequest(briroto), true);
            }
            result = false;
        }
        return result;
    }

    @Override
    public boolean url(StringBuilder buffer)
    {
        boolean post = true;
        
        buffer.append("users/self/favorites/update");
        
        // Without a version the URL has no query and false is returned; version "7" gives
        // "users/self/favorites/update?version=7" and true.
        if (null == version) {
            post = false;
        } else {
            buffer.append("?version=");
            buffer.append(version);
        }
        
        return post;
    }
    
    @Override
    public String post()
    {
        String json = JsonSerializer.toString(favorites);
        return json;
    }

    @Override
    public int shouldAdd(GApiEndpoint param)
    {
        // Init state.
        int add = 0;
        
        // Replace any existing favorite updates.
        if (param instanceof FavoritesUpdate) {
            // In ServerPost.invokeEndpoint, 2 puts the new endpoint into this queued one's slot,
            // so only the latest favorites update stays queued.
            add = 2;
        }
        
        return add;
    }

    private static class FavoritesUpdateParser extends JsonHandler
    {
        public FavoritesUpdateParser()
        {
        }
        
        public String version;
        
        @Override
        public boolean endObject(int depth)
        {
            // See if we are no longer an active handler.
            if (1 == depth) {
                // Revert to a previous handler.
                stack.popHandler();
            }
            return true;
        }
        
        @Override
        public boolean primitive(int depth, GJsonPrimitive primitive)
        {
            switch (depth)
            {
                // At depth 1 only result is read; result, time, error, errorDetail and key are
                // inherited from JsonHandler.
                case 1:
                {
                    if (key.equals("result")) {
                        result = primitive.ownString(true);
                    }
                    break;
                }
                
                // Keys at depth 2 come from a nested object; deeper values and unknown keys are
                // ignored.
                case 2:
                {
                    if (key.equals("version")) {
                        version = primitive.ownString(true);
                    } else if (key.equals("time")) {
                        time = primitive.getLong();
                    } else if (key.equals("error")) {
                        error = primitive.ownString(true);
                    } else if (key.equals("error_detail")) {
                        errorDetail = primitive.ownString(true);
                    }
                    break;
                }                
            }
            return true;
        }
    }
}
