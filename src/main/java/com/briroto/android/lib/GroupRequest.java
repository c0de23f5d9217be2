/*
 * Builds a request for "groups/" followed by the URL-encoded group name, with method type 1. The
 * name is read once in the constructor, so renaming the group later does not change the URL.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

class GroupRequest extends ServerRequestTask
{
    private GGroupPrivate m_group;
    private String m_name;

    //=========================================================================
    // Public Methods
    //=========================================================================

    public GroupRequest(RequestListener listener, GGroupPrivate group)
    {
        this.listener = listener;
        m_group = group;
        m_name = group.getName();
    }

    @Override
    public boolean url(StringBuilder outUrl)
    {
        outUrl.append("groups/");
        outUrl.append(Helpers.urlEncode(m_name));
        return false;
    }

    @Override
    public int methodType()
    {
        return 1;
    }
}
