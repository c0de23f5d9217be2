package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * Builds a create-invite request scoped to a group, sending its events to the group with the event
 * ids set here.
 */
class GroupInviteRequest extends InviteCreateRequest
{
    public GroupInviteRequest(GBrirotoPrivate briroto, GGroupPrivate group, GInvitePrivate invite)
    {
        m_listener = group;
        m_baseEventId = 10;
        m_unavailableEventId = 2;
        m_successEventId = 4;
        m_failureEventId = 8;
        m_invite = invite;
        m_briroto = briroto;
        groupName = group.getName();
        m_text = invite.getMessage();
        loadFromInvite();
    }

    @Override
    public void appendBaseParams(StringBuilder s)
    {
        // The path is groups/<name>/create_invite, with the group name captured at construction
        // and URL-encoded because it becomes part of the path.
        s.append("groups/");
        s.append(Helpers.urlEncode(groupName));
        s.append("/create_invite");
    }

    private String groupName;
}
