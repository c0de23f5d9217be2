/*
 * Pairs a group name with an invite and returns both, as given, through the GGroupInvite getters.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GGroupInvite;
import com.briroto.android.api.GInvite;

class GroupInviteImpl implements GGroupInvite
{
    public GroupInviteImpl(String group, GInvite invite)
    {
        m_group = group;
        m_invite = invite;
    }

    @Override
    public String getGroupName()
    {
        return m_group;
    }

    @Override
    public GInvite getInvite()
    {
        return m_invite;
    }

    private String m_group;
    private GInvite m_invite;
}
