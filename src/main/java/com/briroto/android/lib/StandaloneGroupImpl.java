/*
 * Group whose member list follows the standalone users of the attached briroto instance.
 * setBriroto starts a MemberSyncListener that turns each standalone user into a member and keeps
 * listening for users being added or removed, for member order changes and for user updates, which
 * it relays as group events. Most other group fields are not stored: their setters do nothing and
 * their getters return fixed values. Sorting is lazy: orderChanged only marks the list dirty and
 * getMembers(true) sorts it on the next read. Events go out through a CommonSink with this group
 * as the sender.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GGroupBranding;
import com.briroto.android.api.GGroupMember;
import com.briroto.android.api.GImage;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Comparator;
import java.util.Enumeration;

/**
 * Group whose members mirror the standalone users of the attached briroto instance; most group
 * fields are not stored.
 */
class StandaloneGroupImpl implements GGroupPrivate {
    /**
     * The empty list starts out clean, so no sort runs until orderChanged is called.
     */
    public StandaloneGroupImpl() {
        // Initialize
        members = new GVector<GGroupMember>();
        memberComparator = new GroupMember.MemberSortComparator();
        orderDirty = false;
        tracking = false;

        // Create sink
        base = new CommonSink(Helpers.staticString("Group"));
    }

    /**
     * The member is appended at the end and reported with type 10, code 16, using whatever briroto
     * instance is currently attached.
     */
    @Override
    public void addMember(GGroupMemberPrivate member) {
        // Add the member and notify
        members.addElement(member);
        eventsOccurred(briroto, 10, 16, member);
    }

    @Override
    public void clearInvites() {
    }

    @Override
    public void clearMembers() {
    }

    @Override
    public void mergeMember(GGroupMemberPrivate member, GGroupMemberPrivate updates) {
    }

    @Override
    public void mergeMember(GGroupMemberPrivate core, String memberId) {
    }

    @Override
    public void mergeMembers(GVector<GGroupMemberPrivate> members) {
    }

    /**
     * Code 32 is sent even when the member was not in the list.
     */
    @Override
    public void removeMember(GGroupMemberPrivate member) {
        // Remove the member
        members.removeElement(member);
        eventsOccurred(briroto, 10, 32, member);
    }

    @Override
    public GArray<GInvite> getInvites() {
        return null;
    }

    /**
     * Linear scan returning the first member whose non-empty user id equals userId; null or empty
     * input, and members with no user id, never match.
     */
    @Override
    public GGroupMember findMemberByUserId(String userId) {
        // Check for null string
        if (Helpers.isEmpty(userId)) {
            return null;
        }

        // Try to find the member
        int len = members.size();
        for (int i = 0; i < len; ++i) {
            GGroupMemberPrivate member = (GGroupMemberPrivate) members.elementAt(i);
            String memberUserId = member.getUserId();
            if (!Helpers.isEmpty(memberUserId) && userId.equals(memberUserId)) {
                return member;
            }
        }
        return null;
    }

    @Override
    public GArray<GGroupMember> getMembers() {
        return getMembers(true);
    }

    /**
     * Returns the stored vector itself; a sorted read reorders it in place, so callers holding the
     * array see the new order.
     */
    @Override
    public GArray<GGroupMember> getMembers(boolean sorted) {
        if (sorted) {
            // Check if we've changed
            sortIfDirty();
        }

        return members;
    }

    /**
     * Only the first call after a sort dispatches type 10, code 64; later calls return early until
     * sortIfDirty clears the flag. Without an attached briroto the flag is still set but nothing
     * is sent, and further calls stay silent until the next sort.
     */
    public void orderChanged() {
        if (orderDirty) {
            // No need to tell anyone
            return;
        }

        // Remember we're out-of-order
        orderDirty = true;

        // Dispatch only when attached to a briroto instance
        if (null != briroto) {
            eventsOccurred(briroto, 10, 64, Helpers.wrapThis(this));
        }
    }

    public boolean isTracking() {
        return tracking;
    }

    @Override
    public void setCode(String code) {
    }

    @Override
    public void setEventsNext(long eventsNext) {
    }

    @Override
    public void setExpirationTime(long expiry) {
    }

    /**
     * A non-null instance creates and starts a new MemberSyncListener, which adds a member for
     * every current standalone user; null stops the current listener, detaching it from briroto
     * and from every member's user, and drops it.
     */
    @Override
    public void setBriroto(GBrirotoPrivate briroto) {
        this.briroto = briroto;

        // Create and attach appropriate listeners
        if (null != briroto) {
            memberSync = new MemberSyncListener(Helpers.wrapThis(this));
            memberSync.start(this.briroto);
        } else {
            memberSync.stop();
            memberSync = null;
        }
    }

    @Override
    public GBrirotoPrivate getBriroto() {
        return briroto;
    }

    @Override
    public void setHasPassword(boolean flag) {
    }

    @Override
    public void setId(String id) {
    }

    @Override
    public void setIsPremium(boolean flag) {
    }

    @Override
    public void setName(String name) {
    }

    @Override
    public void setOwned(boolean flag) {
    }

    @Override
    public void setOwnerId(String id) {
    }

    @Override
    public void setState(int state) {
    }

    /**
     * Only type 1 with an attached briroto does anything. The flag is set before startTrackingAll
     * so that MemberSyncListener also starts tracking users added afterwards.
     */
    @Override
    public void startTracking(int type) {
        // Only looking at 'SingleUse' mode for now
        if ((1 == type) && (null != briroto)) {
            // Remember the tracking state
            tracking = true;

            // Sync our tracking state with our members
            briroto.getUserManager().startTrackingAll();
        }
    }

    /**
     * Only type 0 with an attached briroto clears the flag and stops tracking for all users; any
     * other call leaves the state unchanged.
     */
    @Override
    public void stopTracking(int type) {
        // Only looking at 'Off' mode for now
        if (0 == type) {
            if (null != briroto) {
                // Remember the tracking state
                tracking = false;

                // Sync our tracking state with our members
                briroto.getUserManager().stopTrackingAll(false);
            }
        }
    }

    /*************************
     *
     * GGroup
     *
     *************************/

    @Override
    public void encode(GPrimitive output, int mode) {
    }

    @Override
    public void decode(GPrimitive input) {
    }

    @Override
    public String getId() {
        return null;
    }

    @Override
    public GImage getAvatar() {
        return null;
    }

    @Override
    public String getCode() {
        return null;
    }

    @Override
    public long getEventsNext() {
        return 0;
    }

    @Override
    public long getExpirationTime() {
        return 0;
    }

    /**
     * Always reports state 4, whatever setState was given.
     */
    @Override
    public int getState() {
        return 4;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getOwnerId() {
        return null;
    }

    @Override
    public boolean hasPassword() {
        return false;
    }

    @Override
    public boolean isOwned() {
        return false;
    }

    @Override
    public boolean isPremium() {
        return false;
    }

    @Override
    public void modify(String name, GImage avatar) {
    }

    @Override
    public void updateBranding(GPrimitive branding) {
    }

    @Override
    public void setStoreData(GPrimitive primitive) {
    }

    @Override
    public GGroupBranding getBranding() {
        return null;
    }

    @Override
    public String getSubscriptionGroupId() {
        return null;
    }

    @Override
    public void leave() {
    }

    /**
     * Reports success without sending anything.
     */
    @Override
    public boolean send(GInvite invite, String method) {
        return true;
    }


    /*************************
     *
     * GEventSink
     *
     *************************/

    @Override
    public boolean addListener(GEventListener listener) {
        return base.addListener(listener);
    }

    @Override
    public void associateContext(long code, Object context) {
        base.associateContext(code, context);
    }

    @Override
    public void clearContext(long code) {
        base.clearContext(code);
    }

    @Override
    public void deriveContext(GEventSink parent) {
        base.deriveContext(parent);
    }

    /**
     * Forwards to the shared sink with this group as the sender, so listeners see the group rather
     * than the sink.
     */
    @Override
    public void eventsOccurred(GBriroto host, int type, int code, Object source) {
        base.eventsOccurred(Helpers.wrapThis(this), host, type, code, source);
    }

    @Override
    public Object getContext(long code) {
        return base.getContext(code);
    }

    @Override
    public Enumeration<Long> getContextKeys() {
        return base.getContextKeys();
    }

    @Override
    public GArray<GEventListener> getListeners() {
        return base.getListeners();
    }

    @Override
    public boolean hasContext(long code) {
        return base.hasContext(code);
    }

    @Override
    public boolean removeListener(GEventListener listener) {
        return base.removeListener(listener);
    }


    /*************************
     *
     * Group Implementation Helpers
     *
     *************************/

    private void sortIfDirty() {
        // Sorting only happens when orderChanged marked the list; the flag is cleared before the
        // sort, which reorders members in place with the member comparator.
        if (!orderDirty) {
            return;
        }

        // Clear out dirty flag
        orderDirty = false;

        // Re-sort array
        members.sort(memberComparator);
    }

    /**
     * Holds GGroupMemberPrivate instances, which findMemberByUserId relies on when it casts
     * elements.
     */
    private GVector<GGroupMember> members;
    private Comparator<GGroupMember> memberComparator;
    /**
     * True between an orderChanged call and the next sorted read.
     */
    private boolean orderDirty;
    /**
     * Read by MemberSyncListener to decide whether newly added users start tracking.
     */
    private boolean tracking;
    private GBrirotoPrivate briroto;
    private CommonSink base;
    /**
     * Non-null only while attached to a briroto instance.
     */
    private MemberSyncListener memberSync;

    /**
     * Keeps the group's member list in step with briroto's standalone users and relays user events
     * as group events. start must run before stop, since stop uses the briroto instance that start
     * stored.
     */
    private static class MemberSyncListener implements GEventListener {
        public MemberSyncListener(StandaloneGroupImpl group) {
            this.group = group;
        }

        /**
         * Existing standalone users are added first, each with this listener attached, and only
         * then is the listener registered with briroto for later additions and removals.
         */
        public void start(GBrirotoPrivate briroto) {

            this.briroto = briroto;


            final GArray<GUser> standaloneUsers = ((GUserManagerPrivate)briroto.getUserManager()).getStandaloneUsers();
            final int usersCount = standaloneUsers.length();
            for (int i = 0; i < usersCount; i++)
            {
                addUserMember(standaloneUsers.at(i));
            }

            briroto.addListener(Helpers.wrapThis(this));
        }

        /**
         * The listener is removed from briroto first so no new user events arrive while it is
         * detached from members.
         */
        public void stop() {
            // Remove the self from briroto listeners list
            this.briroto.removeListener(Helpers.wrapThis(this));

            // Remove the listener from the group users.
            final GArray<GGroupMember> members = this.group.getMembers(false);
            final int membersCount = members.length();
            if (membersCount > 0)
            {
                // The listener is wrapped once and reused for every member's user.
                final GEventListener listener = (GEventListener)Helpers.wrapThis(this);
                for (int i = 0; i < membersCount; i++)
                {
                    GUser user = members.at(i).getUser();
                    if (null != user)
                    {
                        user.removeListener(listener);
                    }
                }

            }

            // Clearing briroto means start must be called again before this listener can be
            // reused.
            this.briroto = null;
        }

        /**
         * Category 65538: bit 0x20 adds the source user as a member and starts tracking it when
         * the group is tracking, else bit 0x40 removes it; with code 0x60 only the add runs.
         * Category 1 bit 0x4000 marks the member order dirty. Category 3 relays bit 0x40 as group
         * code 1024, else bit 2 as code 512, only for users that have a member. The briroto
         * parameter, not the stored field, is used for tracking and relaying.
         */
        @Override
        public void eventsOccurred(GBriroto briroto, int eventCategory, int eventCode, Object source) {

            if (65538 == eventCategory)
            {
                if ((eventCode & 0x20) != 0)
                {
                    final GUser user = (GUser)source;
                    addUserMember(user);

                    if (group.isTracking())
                    {
                        briroto.getUserManager().startTracking(user);
                    }
                }
                else if ((eventCode & 0x40) != 0)
                {
                    removeUserMember((GUser)source);
                }
            }

            if (1 == eventCategory)
            {
                if ((eventCode & 0x4000) != 0)
                {
                    group.orderChanged();
                }
            }
            else if (3 == eventCategory)
            {
                if ((eventCode & 0x40) != 0)
                {
                    GGroupMemberPrivate member = (GGroupMemberPrivate)findMember((GUser)source);
                    if (member != null)
                    {
                        group.eventsOccurred(briroto, 10, 1024, member);
                    }
                }
                else if ((eventCode & 2) != 0)
                {
                    GGroupMemberPrivate member = (GGroupMemberPrivate)findMember((GUser)source);
                    if (member != null)
                    {
                        group.eventsOccurred(briroto, 10, 512, member);
                    }
                }
            }
        }

        /**
         * Matches by reference, not equals, and returns the first member wrapping that user, or
         * null.
         */
        private GGroupMember findMember(GUser user) {
            GArray<GGroupMember> groupMembers = group.getMembers(false);
            int len = groupMembers.length();
            for (int i = 0; i < len; ++i) {
                GGroupMember groupMember = groupMembers.at(i);
                if (user == groupMember.getUser()) {
                    return groupMember;
                }
            }
            return null;
        }

        /**
         * Each call wraps the user in a new UserTicketAdapter without checking for an existing
         * member, so adding the same user twice yields two members. Registering on the user lets
         * the user's own events reach eventsOccurred.
         */
        private void addUserMember(GUser user)
        {
            GGroupMemberPrivate member = new UserTicketAdapter(user, null);
            group.addMember(member);

            user.addListener(Helpers.wrapThis(this));
        }

        /**
         * Only the first matching member is removed; the listener is taken off the user even when
         * no member was found.
         */
        private void removeUserMember(GUser user)
        {
            GGroupMemberPrivate member = (GGroupMemberPrivate)findMember(user);
            if (member != null)
            {
                group.removeMember(member);
            }

            user.removeListener(Helpers.wrapThis(this));
        }

        private StandaloneGroupImpl group;
        private GBrirotoPrivate briroto;
    }
}
