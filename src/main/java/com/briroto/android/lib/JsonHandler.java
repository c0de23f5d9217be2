package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.JsonHandlerBasic;

/**
 * Base of the handlers that parse a server reply. It holds the reply's status fields
 * ("result" at the top level, "time", "error" and "error_detail" in "meta"), the parse stack
 * the handler runs on and the key of the pair being parsed.
 */
class JsonHandler extends JsonHandlerBasic
{
    /**
     * The status fields start from Helpers.emptyString() and time from 0, and keep those values
     * for a reply that never sets them.
     */
    public JsonHandler()
    {
        result = Helpers.emptyString();
        error = Helpers.emptyString();
        errorDetail = Helpers.emptyString();
        time = 0;
    }

    /**
     * Remembers the key of the pair that starts, for the primitive() that follows.
     */
    @Override
    public boolean startPair(int depth, String name)
    {
        // Returning true keeps the parse going. The key is replaced at every pair, including pairs
        // inside nested objects.
        key = name;
        return true;
    }

    // Status of the reply: "ok" on success, else "failure", "retry" or "rate_limited"
    public String result;

    // Server time of the reply, in milliseconds
    public long time;

    // Error code and its description, empty when the reply had none
    public String error;
    public String errorDetail;

    // The parse stack
    public GJsonHandlerStack stack;

    // The key of the current pair
    public String key;
}
