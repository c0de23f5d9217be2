/*
 * Runs a ticket merge for removing a group member; if the merge fails, the member is still removed
 * from the local group, and notifyFailure returns false to the base task.
 */
package com.briroto.android.lib;

class RemoveMemberTask extends TicketMergeTask
{
    public RemoveMemberTask(GBrirotoPrivate briroto, GGroupPrivate group, GGroupMemberPrivate group_member,
                            GUserPrivate user, GTicketPrivate ticket)
    {
        super(briroto, user, ticket, true);
        m_group = group;
        m_group_member = group_member;
    }

    @Override
    protected boolean notifyFailure()
    {
        m_group.removeMember(m_group_member);
        return false;
    }

    protected GGroupPrivate m_group;
    protected GGroupMemberPrivate m_group_member;
}
