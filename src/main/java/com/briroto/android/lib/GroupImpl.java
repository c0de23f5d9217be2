package com.briroto.android.lib;

import com.briroto.android.api.GConfig;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GGroupBranding;
import com.briroto.android.api.GGroupMember;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GImage;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Comparator;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Holds one group's metadata, members and pending invites, and posts member and order events
 * through its own event sink. Member order changes are batched: ticket events schedule one task
 * per cycle, and the sort itself waits until the members are next read with sorting.
 */
class GroupImpl implements GGroupPrivate
{
    /**
     * Constructor
     */
    public GroupImpl()
    {
    }

    /**
     * Internal implementation of GEventSink.
     */
    private CommonSink  eventSink = new CommonSink(Helpers.staticString("Group"));

    /**
     * Pending order change task handler;
     */
    private PendingOrderTask pendingOrderTask;

    /**
     * Listener for ticket events.
     */
    private BrirotoListener brirotoListener;

    /**
     * The Briroto instance for associating members with tickets.
     */
    private GBrirotoPrivate briroto;

    /**
     * Group id.
     */
    private String id = null;

    /**
     * Group name.
     */
    private String name;

    /**
     * Group code for invite link.
     */
    private String code;

    /**
     * Group state.
     */
    private int state = 0;

    /**
     * Group ownership flag.
     */
    private boolean owned = false;

    /**
     * Group owner id.
     */
    private String ownerId = null;

    /**
     * Group premium flag.
     */
    private boolean premium = false;

    /**
     * Group password flag.
     */
    private boolean passwordProtected = false;

    /**
     * Group avatar.
     */
    private GImage avatar;

    /**
     * Group members.
     */
    private GVector<GGroupMember> members = new GVector<GGroupMember>();

    /**
     * True if the members collection needs sorting.
     */
    private boolean sortNeeded = false;

    /**
     * A comparator for sorting members.
     */
    private Comparator<GGroupMember> memberComparator = new GroupMember.MemberSortComparator();

    /**
     * Group invites.
     */
    private GVector<GInvite> invites = new GVector<GInvite>();

    /**
     * Events-next value of the group.
     */
    private long eventsNext = 0;

    /**
     * Group branding data manager.
     */
    private GGroupBrandingPrivate branding = new GroupBrandingStore();

    /**
     * Group expiration time.
     */
    private long expirationTime = 0;

    /**
     * The subscription group ID
     */
    private String subscriptionGroupId = null;

    /**
     * Listener for ticket change notifications.
     */
    private static class BrirotoListener implements GEventListener
    {
        /**
         * Keeps a back reference to the group so ticket events can be turned into order changes.
         */
        public BrirotoListener(GroupImpl group)
        {
            m_group = group;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int events, int detail0, Object detail1)
        {
            // Either flag bit only schedules an order change, so several ticket events arriving
            // together still produce a single pending task.
            if ((detail0 & 4) != 0)
            {
                m_group.scheduleOrderChange();
            }
            else if ((detail0 & 2) != 0)
            {
                m_group.scheduleOrderChange();
            }
        }

        private GroupImpl m_group;
    }

    /**
     * The order change task handler;
     */
    private static class PendingOrderTask implements Runnable
    {
        /**
         * Runs on the briroto handler after being posted by scheduleOrderChange.
         */
        public PendingOrderTask(GroupImpl group)
        {
            m_group = group;
        }

        @Override
        public void run()
        {
            m_group.orderChanged();
        }

        private GroupImpl   m_group;
    }

    /**
     * Returns true if a recent ticket holds a matching invite addressed to this group's name.
     *
     * @return
     *      True if such an invite was found.
     */
    private boolean hasActiveInvite()
    {
        // Walks the history tickets from the start and stops at the first one that expired more
        // than the maximum ticket duration ago. This relies on the history list being ordered so
        // that older tickets come later.
        GConfig config = briroto.getConfig();
        long maximumDuration = config.getMaximumTicketDuration();
        long timeCheck = briroto.getTime() - maximumDuration;
        GHistoryManager historyManager = briroto.getHistoryManager();
        GArray<GTicket> tickets = historyManager.getTickets();
        int count = tickets.length();
        for (int i = 0; i < count; ++i)
        {
            GTicket ticket = tickets.at(i);
            if (ticket.getExpireTime() < timeCheck)
            {
                break;
            }

            GArray<GInvite> invites = ticket.getInvites();
            int invitesLength = invites.length();
            for (int j = 0; j < invitesLength; j++)
            {
                GInvite invite = invites.at(j);
                // Only invites of type 7 in state 4 whose address equals the group name count as a
                // match.
                if (7 == invite.getType())
                {
                    if (4 == invite.getState())
                    {
                        // The address is compared exactly, so a null address would throw here and
                        // a null name never matches.
                        if (invite.getAddress().equals(name))
                        {
                            return true;
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * Sort the members
     */
    private void sortMembers()
    {
        // The flag doubles as "order is stale", so repeated reads without new changes skip the
        // sort.
        if (!sortNeeded)
        {
            return;
        }

        // Clear the invalid flag before sorting.
        sortNeeded = false;

        members.sort(memberComparator);
    }

    /**
     * Set the member's new ticket and invite code.
     *
     * @param member        The GroupMember instance to which to associate this ticket and invite code.
     * @param inviteCode    The invite code issued when creating the invite.
     */
    private void setMemberInvite(GGroupMemberPrivate member, String inviteCode)
    {
        // A null invite code leaves the ticket null, which detaches the member's current ticket.
        GTicketPrivate ticket = null;

        // First lookup/create the ticket using the invite code given to us
        if (inviteCode != null)
        {
            GUserPrivate user = (GUserPrivate) member.getUser();
            // The local user's ticket already exists in history and is looked up; any other user
            // gets a new proxy ticket that is listened to and posted.
            if (user.isSelf())
            {
                // Look for self by invite code
                GHistoryManager historyManager = briroto.getHistoryManager();
                ticket = (GTicketPrivate) historyManager.findTicketByInviteCode(inviteCode);
            }
            else
            {
                // Create new proxy ticket and associate it with the user.
                ticket = createMemberTicket(member, inviteCode);

                // Listen for changes to the ticket
                if (ticket != null)
                {
                    ticket.addListener(brirotoListener);
                }

                // Post to the server if allowed
                if (briroto.okToPost())
                {
                    GServerPost serverPost = briroto.getServerPost();
                    serverPost.doPost();
                }
            }
        }

        GTicket oldTicket = member.getTicket();
        if (oldTicket != null)
        {
            // Announces the old ticket before it is replaced, while the member still refers to it.
            eventsOccurred(briroto, 10, 1024, member);
        }

        // Connect the new ticket to the group member
        member.setInviteCode(inviteCode);
        // Stamps the association with the current briroto time.
        member.setTicket(ticket, briroto.getTime());

        // Because of the above change, make sure we refresh our tracking state and order
        scheduleOrderChange();

        // Notify that the member has a new invite code and ticket
        eventsOccurred(briroto, 10, 512, member);
    }

    /**
     * Create a new ticket instance for the given member.
     *
     * @param member
     *      The briroto group member to associate the ticket with.  The ticket will
     *      be associated with the user that is associated with the member.
     *
     * @param inviteCode
     *      The ticket invite code.
     *
     * @return
     *      The new ticket instance.
     */
    private GTicketPrivate createMemberTicket(GGroupMemberPrivate member, String inviteCode)
    {
        GUserPrivate user = (GUserPrivate) member.getUser();
        GTicketPrivate ticket = new TicketImpl(true);
        ticket.setStandalone(false);
        ticket.setId(inviteCode);
        ticket.setCode(inviteCode);
        ticket.setState(2);
        user.addTicket(ticket);
        return ticket;
    }

    /**
     * Schedule a task on the handler to process pending order changes.
     */
    protected void scheduleOrderChange()
    {
        // Without a briroto instance there is no handler to post to, so nothing is scheduled.
        if (briroto == null)
        {
            // No briroto instance
            return;
        }

        // At most one task is in flight. While a sort is already pending, nothing is posted,
        // because the next sorted read will reorder anyway.
        if (pendingOrderTask == null && !sortNeeded)
        {
            pendingOrderTask = new PendingOrderTask(Helpers.wrapThis(this));
            briroto.getHandler().post(pendingOrderTask);
        }
    }

// GGroupPrivate Begin ---------------------------------------------------------------------------

    /**
     * Adds a member to the group.
     */
    @Override
    public void addMember(GGroupMemberPrivate member)
    {
        // A member whose user is not yet set is matched to a user from the user manager cache and
        // registered there if the manager does not know it yet.
        String userId = member.getUserId();

        // Add the member to the group and match up the user, if any
        members.addElement(member);
        GUserPrivate user = (GUserPrivate) member.getUser();
        if (user == null)
        {
            GUserManagerPrivate userManager = (GUserManagerPrivate) briroto.getUserManager();
            user = userManager.extractFromCache(userId, false);
            if (userManager.findUserByUserId(userId) == null)
            {
                userManager.addUser(user);
            }
            member.setUser(user);
        }

        // Try to match the loaded member's ticket invite code to a ticket, if any
        String inviteCode = member.getInviteCode();
        // An empty or null invite code leaves the member without a ticket.
        if (!Helpers.isEmpty(inviteCode))
        {
            setMemberInvite(member, inviteCode);
        }

        // The member-added event fires last, after the user and ticket are attached.
        eventsOccurred(briroto, 10, 16, member);
    }

    /**
     * Clear all group members.
     */
    @Override
    public void clearMembers()
    {
        // Always removes the first element, because removeMember shrinks the list on each pass.
        while (members.size() > 0)
        {
            GGroupMemberPrivate member = (GGroupMemberPrivate) members.elementAt(0);
            removeMember(member);
        }
    }

    /**
    * Decode a group's data from an GPrimitive instance.
    *
    * @param data The GPrimitive instance.
    */
    @Override
    public void decode(GPrimitive data)
    {
        // Only the id and name are restored. Missing keys leave whatever getString returns for
        // them.
        id = data.getString(Helpers.staticString("id"));
        name = data.getString(Helpers.staticString("nm"));
    }

    /**
     * Encode group data to an GPrimitive instance.
     *
     * @param data         The GPrimitive instance.
     * @param contextFlags The primitive context flags.
     */
    @Override
    public void encode(GPrimitive data, int contextFlags)
    {
        // Empty values are left out of the output rather than written as empty strings.
        if (!Helpers.isEmpty(id))
        {
            data.put(Helpers.staticString("id"), id);
        }

        if (!Helpers.isEmpty(name))
        {
            data.put(Helpers.staticString("nm"), name);
        }
    }

    /**
     * Searches for a GroupMember which matches a given userId.
     *
     * @param userId
     *      The userId to match (typically, the user causing an event)
     *
     * @return
     *      The matching GroupMember, if found; otherwise, null.
     */
    @Override
    public GGroupMember findMemberByUserId(String userId)
    {
        // Null or empty ids never match, even members whose own id is empty.
        if (Helpers.isEmpty(userId))
        {
            return null;
        }

        int count = members.size();
        for (int i = 0; i < count; ++i)
        {
            GGroupMemberPrivate member = (GGroupMemberPrivate) members.elementAt(i);

            String memberId = member.getUserId();
            if (!Helpers.isEmpty(memberId) && userId.equals(memberId))
            {
                return member;
            }
        }

        return null;
    }

    /**
     * Get the list of group members.
     *
     * @return A list of GroupMember objects.
     */
    @Override
    public GArray<GGroupMember> getMembers()
    {
        return getMembers(true);
    }

    /**
     * Leave this group.
     */
    @Override
    public void leave()
    {
        if (briroto == null)
        {
            return;
        }

        // A group in state 5, or one owned by the local user, cannot be left.
        if (5 == state || owned)
        {
            return;
        }

        GGroupManagerPrivate groupManager = (GGroupManagerPrivate)briroto.getGroupManager();

        // Mark the group as being removed and remove it from the group manager
        state = 6;
        // The state is set to 6 before removal, so code reacting to the removal sees the group as
        // being removed.
        groupManager.removeGroup(Helpers.wrapThis(this));
    }

    /**
     * Merge a new member into the existing member.
     *
     * @param oldMember Existing member.
     * @param newMember New member data.
     */
    @Override
    public void mergeMember(GGroupMemberPrivate oldMember, GGroupMemberPrivate newMember)
    {
        mergeMember(oldMember, newMember.getInviteCode());
    }

    /**
     * Replace the group's current members with the given new members, matching by
     * user_id.
     *
     * @param newMembers List of new group members.
     */
    @Override
    public void mergeMembers(GVector<GGroupMemberPrivate> newMembers)
    {
        // Works on a copy so that matched entries can be crossed off. Whatever remains in the copy
        // afterwards is an old member missing from the new list.
        Vector<GGroupMember> oldMembers = new GVector<GGroupMember>(members);
        int newCount = newMembers.size();
        for (int i = 0; i < newCount; ++i)
        {
            GGroupMemberPrivate newMember = (GGroupMemberPrivate) newMembers.elementAt(i);
            String newId = newMember.getUserId();
            boolean found = false;

            int oldCount = oldMembers.size();
            for (int j = 0; j < oldCount; ++j)
            {
                // Look for a member with a matching user id
                GGroupMemberPrivate oldMember = (GGroupMemberPrivate)oldMembers.elementAt(j);
                // newId is dereferenced directly, so every new member must carry a user id.
                if (newId.equals(oldMember.getUserId()))
                {
                    found = true;
                    mergeMember(oldMember, newMember);
                    // Removing the match means two new entries with the same id cannot both merge
                    // into one old member; the second is added as a new member.
                    oldMembers.removeElementAt(j);
                    break;
                }
            }

            if (!found)
            {
                addMember(newMember);
            }
        }

        int removeCount = oldMembers.size();
        // The removal runs after all the adds and merges, so members present in both lists are
        // never dropped and re-added.
        for (int i = 0; i < removeCount; ++i)
        {
            GGroupMemberPrivate oldMember = (GGroupMemberPrivate)oldMembers.elementAt(i);
            removeMember(oldMember);
        }
    }

    /**
     * Modifies the group metadata for this group.
     *
     * @param name
     *      The new group name.
     *
     * @param avatar
     *      The new avatar (or null if none).
     */
    @Override
    public void modify(String name, GImage avatar)
    {
        this.name = name;
        this.avatar = avatar;
    }

    /**
     * Runs from the posted task. It marks the members as needing a sort and notifies listeners,
     * instead of sorting right away.
     */
    protected void orderChanged()
    {
        // The task is cleared first so that later ticket events can schedule a new one.
        clearPendingTask();
        if (sortNeeded)
        {
            return;
        }

        // We need to sort
        sortNeeded = true;

        // Tell our listeners that the order of the members has changed
        if (briroto == null)
        {
            return;
        }
        eventsOccurred(briroto, 10, 64, Helpers.wrapThis(this));
    }

    @Override
    public void removeMember(GGroupMemberPrivate member)
    {
        // Remove the member from the group
        members.removeElement(member);

        // Clear up any stored state
        GEventSink ticket = member.getTicket();
        // Stops listening to the detached ticket, which otherwise would keep scheduling order
        // changes for a member no longer in the group.
        if (ticket != null)
        {
            ticket.removeListener(brirotoListener);
        }

        if (briroto != null)
        {
            eventsOccurred(briroto, 10, 32, member);
        }

        // The member's links are reset only after the removal event, so listeners still see its
        // user and ticket.
        member.setUser(null);
        member.setInviteCode(null);
        member.setTicket(null, 0);
    }

    /**
     * Sends a group invite.
     *
     * @param invite
     *      The invite instance to send.
     */
    @Override
    public boolean send(GInvite invite, String message)
    {
        if (invite == null)
        {
            return false;
        }

        GInvitePrivate priv = (GInvitePrivate) invite;
        // Every invite restarts in state 0, which setState(4) treats as not yet created on the
        // server.
        priv.setState(0);
        priv.setMessage(message);

        // Add this invite to the group...
        switch (state)
        {
            // In state 0 the invite is only queued and created later when the group reaches state
            // 4.
            case 0:
                // ...save in pending list
                invites.addElement(invite);
                break;

            case 2:
            {
                // ...save in pending list, create it if a matching invite exists
                if (briroto == null)
                {
                    return false;
                }

                invites.addElement(invite);
                // In state 2 the invite is created right away only if a recent ticket already
                // invited this group; otherwise it waits in the list.
                if (hasActiveInvite())
                {
                    GGroupManagerPrivate groupManager = (GGroupManagerPrivate)briroto.getGroupManager();
                    groupManager.createInvite(Helpers.wrapThis(this), priv);
                }
                break;
            }

            case 4:
            {
                // ...save in pending list and insert into server
                if (briroto == null)
                {
                    return false;
                }

                invites.addElement(invite);
                GGroupManagerPrivate groupManager = (GGroupManagerPrivate)briroto.getGroupManager();
                groupManager.createInvite(Helpers.wrapThis(this), priv);
                break;
            }

            // In any other state the invite is refused and not queued.
            default:
                return false;
        }

        // Successfully added invite, may need to be created on server though
        return true;
    }

    /**
     * Assign a briroto instance to a group.
     *
     * @param briroto The briroto instance.
     */
    @Override
    public void setBriroto(GBrirotoPrivate briroto)
    {
        this.briroto = briroto;
        if (briroto != null)
        {
            // A fresh listener per instance, so tickets attached under an earlier instance are not
            // served by this one.
            brirotoListener = new BrirotoListener(Helpers.wrapThis(this));
        }
        else
        {
            // Detaching the briroto instance drops all members while the listener still exists, so
            // their tickets can unregister it.
            clearMembers();
            brirotoListener = null;
            // Forgets any queued task so it is not awaited; the posted runnable itself is not
            // withdrawn.
            pendingOrderTask = null;
        }
    }

    @Override
    public GBrirotoPrivate getBriroto()
    {
        return briroto;
    }

    @Override
    public void setState(int newState)
    {
        if (newState != state)
        {
            state = newState;

            // Every real state change lets the group manager re-check whether server sync is
            // finished.
            if (briroto != null)
            {
                // Check if this event completed server sync
                GGroupManagerPrivate groupManager = (GGroupManagerPrivate)briroto.getGroupManager();
                groupManager.checkServerSyncComplete();
            }

            // Entering state 4 flushes the queued invites that are still in state 0.
            if (4 == state)
            {
                if (briroto == null)
                {
                    return;
                }

                GGroupManagerPrivate groupManager = (GGroupManagerPrivate)briroto.getGroupManager();
                GGroupPrivate group = Helpers.wrapThis(this);

                // Process any pending invites
                int length = invites.length();
                for (int i = 0; i < length; ++i)
                {
                    GInvitePrivate priv = (GInvitePrivate) invites.at(i);
                    if (priv.getState() == 0)
                    {
                        groupManager.createInvite(group, priv);
                    }
                }

                // A server post is scheduled only while the manager tracks this group.
                if (groupManager.isTracking(group))
                {
                    briroto.getServerPost().schedulePost();
                }
            }
        }
    }

    @Override
    public void setStoreData(GPrimitive primitive)
    {
        if (primitive == null)
        {
            return;
        }

        // An existing subscription group id is replaced only when the key is present.
        if (primitive.hasKey(Helpers.staticString("subscription_group_id")))
        {
            subscriptionGroupId = primitive.getString(Helpers.staticString("subscription_group_id"));
        }
    }

    /**
     * Updates the group branding.
     *
     * @param data
     *      A primitive containing the new branding information.
     */
    @Override
    public void updateBranding(GPrimitive data)
    {
        // Any branding update marks the group premium, whatever the data holds.
        branding.update(data, briroto);

        // A group with branding is marked as premium
        premium = true;
    }

// GGroupPrivate End -----------------------------------------------------------------------------

// GGroup Begin ----------------------------------------------------------------------------------

    /**
     * This function gets the list of group members, with the option to sort the
     * member list. Sorting may be expensive, so it should be avoided if not
     * necessary.
     *
     * @param sort
     *      True to sort the member list. This is an expensive operation, so
     *      care must be taken to avoid calling the function with sort set to
     *      true when not necessary.
     *
     * @return A list of GGroupMember objects.
     */
    @Override
    public GArray<GGroupMember> getMembers(boolean sort)
    {
        if (sort)
        {
            sortMembers();
        }

        // Returns the live member list, not a copy, so callers see later changes.
        return members;
    }

    /**
     * Merge the existing group member with the new member invite code.
     *
     * @param oldMember     The existing group member.
     * @param newInviteCode The new member invite code to merge.
     */
    @Override
    public void mergeMember(GGroupMemberPrivate oldMember, String newInviteCode)
    {
        GTicketPrivate oldTicket = (GTicketPrivate) oldMember.getTicket();
        // No current ticket: attach one if a code arrived. With a ticket: clear it if the code is
        // gone, or replace it if the code changed. An unchanged code does nothing.
        if (oldTicket == null)
        {
            // Merge the new ticket item, if any
            if (newInviteCode != null)
            {
                setMemberInvite(oldMember, newInviteCode);
            }
        }
        else if (newInviteCode == null)
        {
            // No invite code anymore - clear the member's invite code and ticket
            setMemberInvite(oldMember, null);
        }
        else if (!newInviteCode.equals(oldMember.getInviteCode()))
        {
            // Invite code has changed from existing member
            setMemberInvite(oldMember, newInviteCode);
        }
    }

    @Override
    public boolean isOwned()
    {
        return owned;
    }

    /**
     * Get the group owner id.
     *
     * @return The group owner id.
     */
    @Override
    public String getOwnerId()
    {
        return ownerId;
    }

    /**
     * Get the list of pending invites.
     *
     * @return List of pending invites.
     */
    @Override
    public GArray<GInvite> getInvites()
    {
        return invites;
    }

    /**
     * Set the expiration time.
     */
    @Override
    public void setExpirationTime(long expirationTime)
    {
        this.expirationTime = expirationTime;
    }

    /**
     * Get the expiration time.
     *
     * @return Expiration time.
     */
    @Override
    public long getExpirationTime()
    {
        return expirationTime;
    }

    /**
     * Get the group id.
     *
     * @return The group id.
     */
    @Override
    public String getId()
    {
        return id;
    }

    /**
     * Set the group id.
     */
    @Override
    public void setId(String id)
    {
        this.id = id;
    }

    /**
     * Get the group name.
     *
     * @return The group name.
     */
    @Override
    public String getName()
    {
        return name;
    }

    /**
     * Set the group name.
     */
    @Override
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Get the group code.
     *
     * @return The group code.
     */
    @Override
    public String getCode()
    {
        return code;
    }

    /**
     * Set the group code.
     */
    @Override
    public void setCode(String code)
    {
        this.code = code;
    }

    /**
     * Get the group avatar.
     *
     * @return The group avatar.
     */
    @Override
    public GImage getAvatar()
    {
        return avatar;
    }

    /**
     * Get the group state.
     *
     * @return The group state.
     */
    @Override
    public int getState()
    {
        return state;
    }

    /**
     * Get the group premium flag.
     *
     * @return The group premium flag.
     */
    @Override
    public boolean isPremium()
    {
        return premium;
    }

    /**
     * Set the group premium flag.
     */
    @Override
    public void setIsPremium(boolean premium)
    {
        this.premium = premium;
    }

    /**
     * Get the group password flag.
     *
     * @return The group password flag.
     */
    @Override
    public boolean hasPassword()
    {
        return passwordProtected;
    }

    /**
     * Set the group password flag.
     */
    @Override
    public void setHasPassword(boolean hasPassword)
    {
        this.passwordProtected = hasPassword;
    }

    /**
     * Get the group branding data manager
     *
     * @return The group branding data manager
     */
    @Override
    public GGroupBranding getBranding()
    {
        return branding;
    }

    @Override
    public void setOwnerId(String ownerId)
    {
        this.ownerId = ownerId;
    }

    @Override
    public void setOwned(boolean owned)
    {
        this.owned = owned;
    }

    @Override
    public void setEventsNext(long eventsNext)
    {
        this.eventsNext = eventsNext;
    }

    @Override
    public long getEventsNext()
    {
        return eventsNext;
    }

    @Override
    public String getSubscriptionGroupId()
    {
        return subscriptionGroupId;
    }

    /**
     * Clears the pending order change task.
     */
    private void clearPendingTask()
    {
        pendingOrderTask = null;
    }

// GGroup End ------------------------------------------------------------------------------------

// GEventSink Begin ------------------------------------------------------------------------------

    @Override
    public boolean addListener(GEventListener listener)
    {
        return eventSink.addListener(listener);
    }

    @Override
    public void associateContext(long key, Object context)
    {
        eventSink.associateContext(key, context);
    }

    @Override
    public void clearContext(long key)
    {
        eventSink.clearContext(key);
    }

    @Override
    public void clearInvites()
    {
        invites.removeAllElements();
    }

    @Override
    public void deriveContext(GEventSink parent)
    {
        eventSink.deriveContext(parent);
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int events, int detail0, Object detail1)
    {
        eventSink.eventsOccurred(Helpers.wrapThis(this), briroto, events, detail0, detail1);
    }

    @Override
    public Object getContext(long key)
    {
        return eventSink.getContext(key);
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return eventSink.getListeners();
    }

    @Override
    public boolean hasContext(long key)
    {
        return eventSink.hasContext(key);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return eventSink.removeListener(listener);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return eventSink.getContextKeys();
    }

// GEventSink End --------------------------------------------------------------------------------

// GTrackable Begin ------------------------------------------------------------------------------

    @Override
    public void startTracking(int type)
    {
        // noop
    }

    @Override
    public void stopTracking(int type)
    {
        // noop
    }

// GTrackable End --------------------------------------------------------------------------------

}
