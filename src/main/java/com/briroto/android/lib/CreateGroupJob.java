/*
 * Request task that creates a named group: the constructor keeps the listener and the group name,
 * url() adds the users/self/create_group path, and post() puts the name under the name key of a
 * new primitive and serialises it to JSON as the request body.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class CreateGroupJob extends ServerRequestTask
{
    private String m_groupName;

    public CreateGroupJob(ServerRequestTask.RequestListener listener, String groupName)
    {
        // The listener is stored directly in the field inherited from ServerRequestTask.
        this.listener = listener;
        m_groupName = groupName;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("users/self/create_group");
        return false;
    }

    @Override
    public String post()
    {
        GPrimitive parms = new Primitive(2);
        parms.put(Helpers.staticString("name"), m_groupName);
        return JsonSerializer.toString(parms);
    }
}
