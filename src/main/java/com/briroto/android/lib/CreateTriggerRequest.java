/*
 * Sends a trigger description to the server: the constructor stores the listener and trigger,
 * post() serializes the trigger to JSON as the request body, and url() appends the fixed
 * users/self/triggers path.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

class CreateTriggerRequest extends ServerRequestTask
{
    public CreateTriggerRequest(RequestListener listener, GPrimitive trigger)
    {
        this.listener = listener;
        m_trigger = trigger;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public String post()
    {
        return JsonSerializer.toString(m_trigger);
    }

    @Override
    public boolean url(StringBuilder s)
    {
        s.append("users/self/triggers");
        return false;
    }

    private GPrimitive m_trigger;
}
