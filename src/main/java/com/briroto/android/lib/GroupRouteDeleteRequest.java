/*
 * The route name goes in a JSON body produced by post(), and the group id is copied at
 * construction, so later changes to the group object do not affect the path. Method code 4 is
 * reported, as in CardMemberDeleteRequest.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Removes the named route from a group, addressed through the group id taken when the request is
 * built.
 */
class GroupRouteDeleteRequest extends ServerRequestTask
{
    public GroupRouteDeleteRequest(RequestListener listener, GGroupPrivate group, String name)
    {
        this.listener = listener;
        m_groupId = group.getId();
        m_name = name;
    }

    @Override
    public String post()
    {
        GPrimitive obj = new Primitive(2);
        // The body is a single-key object: for example, name "r1" serializes as {"name":"r1"}.
        obj.put(Helpers.staticString("name"), m_name);
        return JsonSerializer.toString(obj);
    }

    @Override
    public boolean url(StringBuilder builder)
    {
        builder.append("tags/");
        // For example, group id "g1" gives the path "tags/g1/route".
        builder.append(m_groupId);
        builder.append("/route");
        return false;
    }
    
    @Override
    public int methodType()
    {
        return 4;
    }
    
    /*
     * Private data
     */
    private String m_groupId;
    private String m_name;
}
