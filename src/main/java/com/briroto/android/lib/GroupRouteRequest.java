/*
 * Sends a named route for one group to the server under tags/<group id>/route. The group id is
 * read once in the constructor, while post() builds a new JSON body from the stored name and route
 * on each call.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class GroupRouteRequest extends ServerRequestTask
{
    public GroupRouteRequest(RequestListener listener, GGroupPrivate group, String routeName, GPrimitive route)
    {
        this.listener = listener;
        m_groupId = group.getId();
        m_routeName = routeName;
        m_route = route;
    }

    @Override
    public String post()
    {
        GPrimitive data = new Primitive(2);
        data.put(Helpers.staticString("name"), m_routeName);
        // The route is serialized on its own first, so the outer JSON carries it as a string value
        // under route, next to the name, rather than as a nested object.
        data.put(Helpers.staticString("route"), JsonSerializer.toString(m_route));
        return JsonSerializer.toString(data);
    }

    @Override
    public boolean url(StringBuilder s)
    {
        s.append("tags/");
        s.append(m_groupId);
        s.append("/route");
        return false;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    private String          m_groupId;
    private String		    m_routeName;
    private GPrimitive      m_route;
}
