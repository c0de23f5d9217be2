package com.briroto.android.lib;

/**
 * Builds a create-invite request scoped to a group, sending its events to the group with the event
 * ids set here.
 */
class GroupInviteRequest extends InviteCreateRequest
{
    public GroupInviteRequest(GBrirotoPrivate briroto, GGroupPrivate group, GInvitePrivate invite)
    {
        eventSink = group;
        baseEventId = 10;
        createOnlyEventId = 2;
        serverEventId = 4;
        errorEventId = 8;
        this.invite = invite;
        this.briroto = briroto;
        groupName = group.getName();
        this.text = invite.getMessage();
        loadFromInvite();
    }

    @Override
    public void appendBaseParams(StringBuilder s)
    {
        // The path is groups/<name>/create_invite, with the group name appended as captured at
        // construction.
        s.append("groups/");
        s.append(groupName);
        s.append("/create_invite");
    }

    private String groupName;
}
