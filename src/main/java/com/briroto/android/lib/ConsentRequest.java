/*
 * Sends the user's consent settings as a JSON body to the users/self/consent path through the
 * ServerRequestTask hooks.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

/**
 *
 * <code>ConsentRequest</code> posts the user's consent settings.
 *
 */
class ConsentRequest extends ServerRequestTask
{
    private GPrimitive  consents;

    public ConsentRequest(RequestListener listener, GPrimitive consents)
    {
        this.listener = listener;
        this.consents = consents;
    }

    @Override
    public int methodType()
    {
        return 2;
    }
    @Override
    public String post()
    {
        // Serializes the stored primitive on each call, so later changes to that object show up in
        // the body.
        return JsonSerializer.toString(this.consents);
    }
    @Override
    public boolean url(StringBuilder sb)
    {
        sb.append("users/self/consent");
        return false;
    }
}
