/*
 * Links a user to a ticket within a group and keeps the user's reference count in step. The user
 * constructor and setUser add a reference on the new user, and setUser first releases the one held
 * on the previous user. When the ticket really changes, setTicket merges the old ticket's track
 * into the new one unless the old state is 64. It then strips listeners from the old ticket and
 * removes it from the user, unless the user is self. MemberSortComparator orders self first, then
 * members with tickets, then active tickets, then later start times.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GGroupMember;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;

import java.util.Comparator;

class GroupMember implements GGroupMemberPrivate
{
    public GroupMember()
    {
    }

    public GroupMember(GUser user, GTicket ticket)
    {
        _user = user;
        _ticket = ticket;
        if (null != _user)
        {
            ((GUserPrivate)_user).addReference();
        }
    }

    @Override
    public void setTicket(GTicket ticket, long time)
    {
        // The same instance returns early, so no merge and no detach happens.
        if (ticket == _ticket)
        {
            return;
        }
        // if the member ticket has changed, merge the old ticket's track into the new one
        if ((ticket != null) && (_ticket != null) && (64 != _ticket.getState()))
        {
            GBriroto briroto = ((GTicketPrivate)_ticket).getBriroto();
            if (null != briroto)
            {
                GTrackPrivate newTrack = (GTrackPrivate)ticket.getTrack();
                GTrackPrivate oldTrack = (GTrackPrivate)_ticket.getTrack();

                // The old track is merged at the given time, and the result is trimmed to the
                // configured window; the new track's pending new locations are then cleared.
                long trackWindow = briroto.getConfig().getTrackTrimLength();
                newTrack.merge(oldTrack, time);
                newTrack.trim(time, false, trackWindow);
                newTrack.setNewLocations(null);
            }
        }
        // detach the old ticket from a user other than self
        if (null != _ticket && null != _user)
        {
            GUserPrivate userPrivate = (GUserPrivate) _user;
            if (!userPrivate.isSelf())
            {
                // Tickets of the self user stay attached to it; only other users lose the old
                // ticket.
                CommonSink.removeAllListeners(_ticket);
                userPrivate.removeTicket((GTicketPrivate) _ticket);
            }
        }
        // A null ticket is also accepted: the old ticket is detached without any merge, and the
        // member is left with no ticket.
        _ticket = ticket;
    }

    @Override
    public void setUser(GUser user)
    {
        // release the reference held on the previous user
        if (null != _user)
        {
            ((GUserPrivate)_user).removeReference();
        }
        // Setting the same user again removes and then re-adds a reference, so the net count is
        // unchanged.
        _user = user;
        if (null != _user)
        {
            ((GUserPrivate)_user).addReference();
        }
    }

    @Override
    public GInvite getInvite()
    {
        // Returns null regardless of the stored invite code.
        return null;
    }

    @Override
    public String getInviteCode()
    {
        return _inviteCode;
    }

    @Override
    public GTicket getTicket()
    {
        return _ticket;
    }

    @Override
    public GUser getUser()
    {
        return _user;
    }

    @Override
    public void setInviteCode(String inviteCode)
    {
        _inviteCode = inviteCode;
    }

    @Override
    public void setUserId(String userId)
    {
        _userId = userId;
    }

    @Override
    public String getUserId()
    {
        return _userId;
    }

    public static class MemberSortComparator implements GroupMemberComparator
    {
        @Override
        public int compare(GGroupMember groupMember1, GGroupMember groupMember2)
        {
            // Sort self to the top.
            boolean isSelf1 = groupMember1.getUser().isSelf();
            if (isSelf1)
            {
                return -1;
            }
            boolean isSelf2 = groupMember2.getUser().isSelf();
            if (isSelf2)
            {
                return 1;
            }

            GTicket ticket1 = groupMember1.getTicket();
            GTicket ticket2 = groupMember2.getTicket();

            // Members without a ticket sort after those with one, and two members without tickets
            // compare equal.
            if (null == ticket1)
            {
                return (null == ticket2) ? 0 : 1;
            }
            else if (null == ticket2)
            {
                return -1;
            }

            // Sort active ones to the top.
            boolean isActive1 = (ticket1.getState() & 0x12) != 0;
            boolean isActive2 = (ticket2.getState() & 0x12) != 0;
            if (isActive1 != isActive2)
            {
                return isActive1 ? -1 : 1;
            }

            // And the rest are sorted by ticket start time.
            return (ticket1.getStartTime() > ticket2.getStartTime()) ? -1
                 : (ticket1.getStartTime() < ticket2.getStartTime()) ? 1 : 0;
        }
    }

    private interface GroupMemberComparator extends Comparator<GGroupMember>
    {
    }

    protected String _userId;
    /**
     * A reference on this user is held from the time it is set until it is replaced.
     */
    protected GUser _user;
    protected GTicket _ticket;
    protected String _inviteCode;
}
