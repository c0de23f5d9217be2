/*
 * Keeps the app's users and their tickets: an ordered user list, lookups by user id and by ticket
 * invite code, a cache of user objects, the standalone users that are saved to a settings store,
 * and counts of which users are being tracked. start() must run first: it binds the briroto
 * instance, creates the self user with its own ticket and track, then merges saved state; most
 * other methods call that instance directly. Changes to the lists raise events through the briroto
 * instance, and changes to standalone users are written back through saveState(). stop() saves,
 * clears everything and unbinds, after which start() is needed again.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPersistable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Comparator;
import java.util.Enumeration;

class UserManager implements GUserManagerPrivate
{
    /**
     * Listener that start() registers for the self track; it is kept in m_listener so stop() can
     * unregister the same object. It acts only on event type 65538 whose code has bit 0x2000 set,
     * and then empties the track's raw location list; every other event is ignored.
     */
    private static class TrackClearer implements GEventListener
    {
        public TrackClearer(GTrackPrivate track)

        {
            m_track = track;
        }

        @Override
        public void eventsOccurred(GBriroto briroto, int type, int code, Object object)
        {
            if (65538 == type)
            {
                if ((code & 0x2000) != 0)
                {
                    m_track.getLocationsRaw().clear();
                }
            }
        }

        private GTrackPrivate m_track;
    };

    private interface UserComparator extends Comparator<GUser>
    {
    }

    /**
     * Comparator used by sortUsers(): self first, then users with an active ticket before those
     * without, then tickets in state 16 before other states, then later start time first. Example:
     * two users whose active tickets are both in state 16 with start times 1000 and 2000 compare
     * as 1, so the user whose ticket started at 2000 goes first.
     */
    private static class UserOrder implements UserComparator
    {
        @Override
        public int compare(GUser user1, GUser user2)
        {
            // Self is always first.
            if (user1.isSelf())
            {
                return -1;
            }
            else if (user2.isSelf())
            {
                return 1;
            }

            // Users without an active ticket go last
            GTicket ticket1 = user1.getActive();
            GTicket ticket2 = user2.getActive();
            if (null == ticket1)
            {
                // Two users without active tickets compare equal, so sorting sets no order between
                // them.
                return (null == ticket2) ? 0 : 1;
            }
            else if (null == ticket2)
            {
                return -1;
            }

            // First sort by ticket state
            boolean active1 = (16 == ticket1.getState());
            boolean active2 = (16 == ticket2.getState());
            if (active1 != active2)
            {
                return (active1 == false) ? 1 : -1;
            }

            // Next, sort by most recently started first
            long time1 = ticket1.getStartTime();
            long time2 = ticket2.getStartTime();
            if (time1 > time2)
            {
                return -1;
            }
            else if (time1 < time2)
            {
                return 1;
            }

            return 0;
        }
    }

    /**
     * All collections start empty, sorting starts disabled with no sort pending, and m_self,
     * m_selfTicket and m_briroto stay null until start(). m_needsLoad starts true so saveState()
     * writes nothing until restoreState() has merged the stored state.
     */
    public UserManager()
    {
        m_userCache = new GHashtable<String, GCommon>();

        m_users = new GVector<GUser>();
        m_usersById = new GHashtable<String, GUser>();
        m_usersByInviteCode = new GHashtable<String, GUser>();
        m_ticketsByInviteCode = new GHashtable<String, GTicket>();
        m_standaloneUsers = new GVector<GUser>();
        m_trackedUsers = new RefCounter<GUser>();
        m_started = false;
        m_sortEnabled = false;
        m_userOrder = new UserOrder();
        m_sortPending = false;
        m_persistenceEnabled = true;
        m_userTrackingMode = 1;

        m_store = new SettingsStore();
        m_needsLoad = true;
    }

    /**
     * Returns true at the first user whose active standalone ticket exists and is not completed;
     * every element is cast to GUserPrivate. An empty enumeration gives false.
     */
    private boolean hasActiveTicket(Enumeration<GUser> users)
    {
        while (users.hasMoreElements())
        {
            GUserPrivate user = (GUserPrivate)users.nextElement();
            GTicket standalone = user.getActiveStandalone();
            if (standalone != null && !standalone.isCompleted())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * m_needsLoad is cleared only after loading, so the saveState() calls made by
     * addStandaloneUser() while start() and loadState() are still filling the lists return without
     * writing a partial store.
     */
    private void restoreState(String selfId)
    {
        // Load requested state
        loadState(selfId);

        m_needsLoad = false;
    }

    /**
     * Merges stored self data into m_self only when the stored id equals selfId; on a mismatch the
     * whole store is removed and stored users are not read. Stored users are read only while
     * persistence is enabled.
     */
    private void loadState(String selfId)
    {
        // If there is no saved state, nothing to restore
        GPrimitive root = m_store.load();
        if (null == root)
        {
            return;
        }

        // Parse and merge self user
        GPrimitive selfNode = root.get(Helpers.staticString("self"));
        if (null != selfNode)
        {
            UserImpl self = new UserImpl();
            self.decode(selfNode);

            // Make sure self id hasn't changed
            if (Helpers.safeEquals(selfId, self.getId()))
            {
                // Merging into m_self keeps the same self object that start() already put in the
                // lists.
                m_self.merge(self, m_briroto);
            }
            else
            {
                // Delete store
                m_store.remove();
                return;
            }
        }

        // Parse standalone users
        if (m_persistenceEnabled)
        {
            long curTime = m_briroto.getTime();
            long expireMs = 172800000L; // 2 days
            GPrimitive usersNode = root.get(Helpers.staticString("users"));
            if (null != usersNode)
            {
                int len = usersNode.size();
                for (int ii = 0; ii < len; ++ii)
                {
                    GPrimitive userNode = usersNode.get(ii);
                    UserImpl user = new UserImpl();
                    user.decode(userNode);

                    // Check all tickets
                    GArray<GTicket> tickets = user.getTickets();
                    int numTickets = tickets.length();
                    for (int jj = 0; jj < numTickets; ++jj)
                    {
                        GTicketPrivate ticket = (GTicketPrivate)tickets.at(jj);
                        if (8 == ticket.getState())
                        {
                            ticket.setState(16);
                        }
                        // Remove tickets that have been expired for more than 2 days
                        long expireTime = ticket.getExpireTime();
                        // Example: with expireMs at 172800000, a ticket that expired 259200000 ms
                        // (three days) before curTime gives endedInMs above the limit and is
                        // dropped, while one that expired a day ago is kept.
                        long endedInMs = curTime - expireTime;
                        if (endedInMs > expireMs)
                        {
                            user.removeTicket(ticket);
                            // Stepping jj and numTickets back keeps the scan aligned when
                            // removeTicket shortens this same tickets array, so the entry moved
                            // into slot jj is checked next.
                            --jj;
                            --numTickets;
                        }
                    }
                    // A stored user left with no tickets is discarded; the rest go into the cache,
                    // the user list and the standalone list.
                    if (0 != tickets.length())
                    {
                        cacheUser(user);
                        addUser(user);
                        addStandaloneUser(user);
                    }
                }
            }
        }
    }

    /**
     * Drops each ticket code of a non-self user from both invite indexes; the self user's tickets
     * are not indexed by addInviteCodes, so nothing is done for it.
     */
    private void removeInviteCodes(GUserPrivate user)
    {
        if (!user.isSelf())
        {
            GArray<GTicket> tickets = user.getTickets();
            int count = tickets.length();
            for (int ii = 0; ii < count; ++ii)
            {
                GTicket ticket = tickets.at(ii);
                removeTicketFromInviteIndex(ticket);
            }
        }
    }

    /**
     * Writes nothing while the self id is unknown or the stored state has not been merged yet, so
     * an early save cannot overwrite stored users. The self node is always written; the users node
     * only while persistence is enabled.
     */
    private void saveState()
    {
        String selfId = m_self.getId();
        if ((null == selfId) || m_needsLoad)
        {
            return;
        }

        Primitive root = new Primitive(2);
        // Create self node
        Primitive selfNode = new Primitive(2);
        m_self.encode(selfNode, 0);
        root.put(Helpers.staticString("self"), selfNode);

        // Create standalone node
        if (m_persistenceEnabled)
        {
            // Create users node
            int total = m_standaloneUsers.size();
            GPrimitive usersNode = new Primitive(1);
            // Starting at 1 skips index 0, which start() fills with the self user before any other
            // standalone user, so self is stored only in the self node.
            for (int ii = 1; ii < total; ++ii)
            {
                GPersistable user = (GUserPrivate)m_standaloneUsers.elementAt(ii);
                Primitive userNode = new Primitive(2);
                user.encode(userNode, 1);
                usersNode.put(userNode);
            }
            root.put(Helpers.staticString("users"), usersNode);
        }

        // Save it all
        m_store.save(root);
    }

    /**
     * Sorting happens lazily from getUsers(). The pending flag is cleared even when sorting is
     * disabled, so enableSorting(true) calls orderChanged() to mark a sort pending again.
     */
    private void sortUsers()
    {
        if (!m_sortPending)
        {
            return;
        }
        m_sortPending = false;

        if (!m_sortEnabled)
        {
            return;
        }

        // Order them
        m_users.sort(m_userOrder);
    }

    /**
     * Keys the cache by user id, so a later user with the same id replaces the earlier entry. The
     * avatar is bound to the image cache only while a briroto instance is set.
     */
    private void cacheUser(GUserPrivate user)
    {
        // Bind to cache
        if (null != m_briroto)
        {
            ((GImagePrivate)user.getAvatar()).attachCache(m_briroto.getImageCache());
        }
        m_userCache.put(user.getId(), user);
    }

    /**
     * Each removeUser() call takes the user out of m_users, so removing element 0 again and again
     * ends once the list is empty. removeUser() raises an event through m_briroto, so stop() calls
     * this before dropping that instance.
     */
    private void clear()
    {
        // Remove all users
        while (m_users.size() > 0)
        {
            GUserPrivate user = (GUserPrivate)m_users.elementAt(0);
            removeUser(user);
        }
        // Clear stand alone users
        m_standaloneUsers.removeAllElements();
        // Clear tracked user list
        m_trackedUsers.clear();
        // Clear self user
        m_self = null;
    }

    /**
     * Indexes each ticket of a non-self user under its invite code, making the user and ticket
     * reachable from findUserByInviteCode() and findTicketByInviteCode().
     */
    private void addInviteCodes(GUserPrivate user)
    {
        if (!user.isSelf())
        {
            GArray<GTicket> tickets = user.getTickets();
            int count = tickets.length();
            for (int ii = 0; ii < count; ++ii)
            {
                GTicket ticket = tickets.at(ii);
                addTicketToInviteIndex(user, ticket);
            }
        }
    }

    /**
     * Covers every standalone user, self included, while anyActiveTracked() covers only users that
     * hold a tracking count.
     */
    @Override
    public boolean anyActive()
    {
        return hasActiveTicket(m_standaloneUsers.elements());
    }

    @Override
    public boolean anyActiveTracked()
    {
        return hasActiveTicket(m_trackedUsers.keys());
    }

    @Override
    public Enumeration<GUser> getTracking()
    {
        return m_trackedUsers.keys();
    }

    /**
     * Each call appends the user with no duplicate check and takes one reference;
     * removeStandaloneUser() undoes one of each. The save is skipped while m_needsLoad is set.
     */
    @Override
    public void addStandaloneUser(GUserPrivate user)
    {
        m_standaloneUsers.addElement(user);
        user.addReference();
        m_briroto.eventsOccurred(m_briroto, 65538, 32, user);
        saveState();
    }

    /**
     * The self ticket is never indexed, and tickets without a code are skipped. A code already
     * present is overwritten, so the index holds only the last user and ticket added under that
     * code.
     */
    @Override
    public void addTicketToInviteIndex(GUser user, GTicket ticket)
    {
        if (ticket != m_selfTicket)
        {
            String inviteCode = ticket.getCode();
            if (inviteCode != null)
            {
                m_usersByInviteCode.put(inviteCode, user);
                m_ticketsByInviteCode.put(inviteCode, ticket);
            }
        }
    }

    /**
     * A user with an empty id is kept in the list but cannot be found by findUserByUserId(). Event
     * type 1 with code 2048 is raised after the user is bound to the briroto instance.
     */
    @Override
    public void addUser(GUserPrivate user)
    {
        // Add user to the accounting
        m_users.addElement(user);
        String userId = user.getId();
        if (!Helpers.isEmpty(userId))
        {
            m_usersById.put(userId, user);
        }
        addInviteCodes(user);

        user.setBriroto(m_briroto);

        // Let people know they changed
        m_briroto.eventsOccurred(m_briroto, 1, 2048, user);

        user.orderChanged();
    }

    @Override
    public int getNumTrackers(GUser user)
    {
        return m_trackedUsers.getCount(user);
    }

    /**
     * Turning persistence off saves at once; with the flag already false, that write carries only
     * the self node and leaves the standalone users out of the store.
     */
    @Override
    public void enablePersistence(boolean enabled)
    {
        m_persistenceEnabled = enabled;
        if (!enabled)
        {
            save();
        }
    }

    @Override
    public void enableSorting(boolean enabled)
    {
        m_sortEnabled = enabled;
        orderChanged();
    }

    /**
     * Looks only in the user cache. A miss creates a user holding just the id and caches it, but
     * does not add it to m_users or the id index; with refresh set, its data is requested from the
     * server.
     */
    @Override
    public GUserPrivate extractFromCache(String userId, boolean refresh)
    {
        // See if user exists
        GUserPrivate user = (GUserPrivate)m_userCache.get(userId);
        if (null != user)
        {
            return user;
        }

        // Create new user with just an id
        user = new UserImpl();
        user.setId(userId);
        cacheUser(user);
        if (refresh)
        {
            refreshUser(user);
        }

        return user;
    }

    /**
     * Unlike extractFromCache(), a created user comes from LibFactory, is added to the user list
     * and id index but not to the user cache, and its data is always requested from the server.
     */
    @Override

    public GUser findOrCreateUserByUserId(String userId)

    {
        // Returns null before start() or after stop(), since a new user needs the briroto instance
        // for its avatar cache and refresh.
        if ((null == m_briroto) || Helpers.isEmpty(userId))
        {
            return null;
        }

        // Check if this user is already in our list
        GUserPrivate user = (GUserPrivate)findUserByUserId(userId);

        if (null != user)
        {
            return user;
        }

        // Otherwise create a new user
        user = LibFactory.createUser();
        user.setId(userId);

        // Bind to cache
        ((GImagePrivate)user.getAvatar()).attachCache(m_briroto.getImageCache());

        addUser(user);
        refreshUser(user);

        return user;
    }

    /**
     * The code is normalized by TicketCode.cleanupInviteCode() first, while the index is keyed by
     * ticket.getCode(), so a lookup matches only when the stored code equals the normalized form.
     * A null normalized code returns null.
     */
    @Override
    public GTicket findTicketByInviteCode(String inviteCode)
    {
        inviteCode = TicketCode.cleanupInviteCode(inviteCode);
        if (null == inviteCode)
        {
            return null;
        }
        return getTicketByInviteCode(inviteCode);
    }

    @Override

    public GUser findUserByInviteCode(String inviteCode)

    {
        inviteCode = TicketCode.cleanupInviteCode(inviteCode);
        if (null == inviteCode)
        {
            return null;
        }
        return getUserByInviteCode(inviteCode);
    }

    @Override

    public GUser findUserByUserId(String userId)

    {
        if (Helpers.isEmpty(userId))
        {
            return null;
        }
        return m_usersById.get(userId);
    }

    @Override
    public GUser getSelf()
    {
        return m_self;
    }

    /**
     * Returns the internal vector itself, so callers see later additions and removals.
     */
    @Override
    public GArray<GUser> getStandaloneUsers()
    {
        return m_standaloneUsers;
    }

    @Override
    public GTrack getSelfTrack()
    {
        return m_selfTrack;
    }

    /**
     * Applies any pending sort first, then returns the internal vector itself.
     */
    @Override
    public GArray<GUser> getUsers()
    {
        sortUsers();
        return m_users;
    }

    @Override
    public int getUserTrackingMode()
    {
        return m_userTrackingMode;
    }

    @Override

    public void modifyUser(GUserPrivate user, String firstName, String lastName)

    {
        NicknameUpdateRequest request = new NicknameUpdateRequest(m_briroto, user, firstName, lastName);
        m_briroto.getServerPost().invokeEndpoint(request, true);
    }

    @Override
    public boolean isStarted()
    {
        return m_started;
    }

    /**
     * Only the call that sets the pending flag raises event type 1 with code 16384; further calls
     * before getUsers() sorts raise nothing. The flag is set even without a briroto instance.
     */
    @Override
    public void orderChanged()
    {
        if (m_sortPending)
        {
            return;
        }
        m_sortPending = true;

        // Notify listeners that the order changed
        if (null != m_briroto)
        {
            m_briroto.eventsOccurred(m_briroto, 1, 16384, null);
        }
    }

    /**
     * For self, the notification center gets skipSync(1) before the request. A user with an empty
     * id gets no server request.
     */
    @Override
    public void refreshUser(GUserPrivate user)
    {
        // Make sure self data is up to date
        if (user.isSelf())
        {
            m_briroto.getNotificationCenter().skipSync(1);
        }

        // Make sure we have an id
        String userId = user.getId();
        if (!Helpers.isEmpty(userId))
        {
            // Load user information
            UserUpdateJob job = new UserUpdateJob(m_briroto, user);
            m_briroto.getServerPost().invokeEndpoint(job, true);
        }
    }

    /**
     * Standalone tickets are collected into tmp first so removing them does not change the array
     * being scanned; other tickets stay with the user. The user stays in m_users and the id index,
     * and only one tracking count is dropped, not all of them.
     */
    @Override
    public void removeStandaloneUser(GUserPrivate user)
    {
        // Remove all standalone tickets
        GArray<GTicket> tickets = user.getTickets();
        int total = tickets.length();
        GVector<GTicket> tmp = new GVector<GTicket>(total);
        for (int ii = 0; ii < total; ++ii)
        {
            GTicketPrivate ticket = (GTicketPrivate)tickets.at(ii);
            if (ticket.isStandalone())
            {
                tmp.addElement(ticket);
            }
        }
        total = tmp.length();
        for (int ii = 0; ii < total; ++ii)
        {
            GTicketPrivate ticket = (GTicketPrivate)tmp.at(ii);
            user.removeTicket(ticket);
        }
        // Remove the user
        m_standaloneUsers.removeElement(user);
        m_trackedUsers.decrement(user);
        user.removeReference();
        m_briroto.eventsOccurred(m_briroto, 65538, 64, user);
        // Save
        saveState();
    }

    @Override
    public void removeTicketFromInviteIndex(GTicket ticket)
    {
        if (ticket != m_selfTicket)
        {
            String inviteCode = ticket.getCode();
            if (null != inviteCode)
            {
                m_usersByInviteCode.remove(inviteCode);
                m_ticketsByInviteCode.remove(inviteCode);
            }
        }
    }

    /**
     * Leaves the standalone list, tracking counts and user cache untouched. Event type 1 with code
     * 4096 is raised through m_briroto, so a briroto instance must be set.
     */
    @Override
    public void removeUser(GUserPrivate user)
    {
        // The briroto binding is cleared before the user is removed from the indexes, the reverse
        // of the order used in addUser.
        user.setBriroto(null);

        // Remove from accounting
        m_users.removeElement(user);
        String userId = user.getId();
        if (!Helpers.isEmpty(userId))
        {
            m_usersById.remove(userId);
        }
        removeInviteCodes(user);

        // Let people know they changed
        m_briroto.eventsOccurred(m_briroto, 1, 4096, user);
    }

    /**
     * Returns the cached instance for the id when there is one, after merging the given user's
     * data into it, so callers must use the returned object. A user with an empty id yields null
     * and is not cached.
     */
    @Override

    public GUserPrivate resolveUser(GUserPrivate user)

    {
        // Check for proper id
        String userId = user.getId();
        if (Helpers.isEmpty(userId))
        {
            return null;
        }

        GUserPrivate cacheuser = (GUserPrivate)m_userCache.get(userId);
        if (null == cacheuser)
        {
            // Stash the new user in the cache
            cacheUser(user);
            return user;
        }
        cacheuser.merge(user, m_briroto);
        return cacheuser;
    }

    /**
     * Does nothing while no briroto instance is bound, that is before start() or after stop().
     */
    @Override
    public void save()
    {
        if (null == m_briroto)
        {
            return;
        }
        saveState();
    }

    /**
     * Only tickets of non-self users in m_users are changed; the self ticket keeps its state.
     */
    @Override
    public void setActive(boolean active)
    {
        // Update tickets of all other users
        Enumeration<GUser> iter_users = m_users.elements();
        while (iter_users.hasMoreElements())
        {
            GUser user = iter_users.nextElement();
            if (!user.isSelf())
            {
                GArray<GTicket> tickets = user.getTickets();
                for (int ii = 0; ii < tickets.length(); ++ii)
                {
                    GTicketPrivate ticket = (GTicketPrivate)tickets.at(ii);
                    ticket.setActive(active);
                }
            }
        }

        // If they are becoming active, nothing to save
        if (!active)
        {
            save();
        }
    }

    /**
     * The self location is always updated. With addLocation set, the location also goes into the
     * self track and the leading active, visible tickets from the history manager, each trimmed
     * with the configured trim length. Important locations send event 4 with code 128 to each
     * updated ticket and raise code 8448 instead of 256.
     */
    @Override
    public void setSelfLocation(GLocation location, boolean addLocation, boolean important)
    {
        // Update location for self
        m_self.setLocation(location);

        // Selectively add locations to self history and the active tickets
        int event = important ? 8448 : 256;
        if (addLocation)
        {
            // Retrieve the current time and trim length
            long curTime = m_briroto.getTime();
            long minTime = m_briroto.getConfig().getTrackTrimLength();

            // Add the location to self history
            m_selfTrack.add(location, curTime);
            m_selfTrack.trim(curTime, false, minTime);

            // Notify the self ticket of an important location
            if (important)
            {
                m_selfTicket.eventsOccurred(m_briroto, 4, 128, m_selfTicket);
            }

            // Add the location to all active tickets
            GArray<GTicket> tickets = m_briroto.getHistoryManager().getTickets();
            int numTickets = tickets.length();
            for (int ii = 0; ii < numTickets; ++ii)
            {
                GTicketPrivate ticket = (GTicketPrivate)tickets.at(ii);
                if (ticket.isActive() && ticket.isVisible())
                {
                    GTrackPrivate track;
                    track = (GTrackPrivate)ticket.getTrack();
                    track.add(location, curTime);
                    track.trim(curTime, false, minTime);
                    // and update if important
                    if (important)
                    {
                        ticket.eventsOccurred(m_briroto, 4, 128, ticket);
                    }
                }
                else
                {
                    // Stop at the first ticket that is inactive or hidden.
                    break;
                }
            }
        }

        // Notify the world
        m_briroto.eventsOccurred(m_briroto, 1, event, null);
    }

    /**
     * Maps the new id to m_self in the cache and id index and requests the self data from the
     * server. start() passes restore as false because the store is not merged yet; with true, the
     * save still writes only once m_needsLoad is clear.
     */
    @Override
    public void setSelfUserId(String userId, boolean restore)
    {
        m_self.setId(userId);
        cacheUser(m_self);

        // Remap self to match new id
        m_usersById.put(userId, m_self);

        // Refresh user data
        refreshUser(m_self);
        if (restore)
        {
            saveState();
        }
    }

    @Override
    public void setUserTrackingMode(int mode)
    {
        m_userTrackingMode = mode;
    }

    /**
     * The self id is set before addUser() so self is indexed by id, and self is added first so it
     * sits at index 0 of both lists, which saveState(), startTrackingAll() and stopTrackingAll()
     * rely on. With no settings, userName stays null and restoreState(null) keeps stored self data
     * only if its id is also null.
     */
    @Override
    public void start(GBrirotoPrivate briroto, GPrimitive settings)
    {
        // Hold on to briroto instance
        m_briroto = briroto;

        // Create the user store
        m_store.start(m_briroto, null, Helpers.staticString("users_v2"));

        // Create self user
        m_self = new UserImpl();
        m_self.setSelf(true);

        // Set current user if we were loaded with a user name
        String userName = null;
        if (null != settings)
        {
            userName = settings.getString(Helpers.staticString("un"));
            setSelfUserId(userName, false);
        }

        // Populate the accounting
        addUser(m_self);
        addStandaloneUser(m_self);

        // Create self ticket
        m_selfTicket = new TicketImpl(true);
        m_selfTrack = (GTrackPrivate) m_selfTicket.getTrack();
        m_self.addTicket(m_selfTicket);

        // Clear the self track when the history is cleared.
        m_briroto.addListener(m_listener = new TrackClearer(m_selfTrack));

        // Load last known state
        restoreState(userName);

        m_started = true;
    }

    /**
     * Returns -1 for self or for users not in the standalone list, otherwise the new count. Only
     * the first tracker, when the count reaches 1, calls doPost(5000) on the server post.
     */
    @Override
    public int startTracking(GUser user)
    {
        // Only standalone users other than self can be tracked
        if (!m_standaloneUsers.contains(user) || user.isSelf())
        {
            return -1;
        }
        Debug.log(1, "[User.startTracking] User: " + Helpers.safeStr(user.getId()));

        int count = m_trackedUsers.increment(user);
        if (1 == count)
        {
            if (m_briroto != null)
            {
                m_briroto.getServerPost().doPost(5000);
            }
        }
        return count;
    }

    /**
     * Starts at 1 to skip self at index 0. Each call raises every count by one, so repeated calls
     * need as many stopTrackingAll(false) calls to undo.
     */
    @Override
    public void startTrackingAll()
    {
        int total = m_standaloneUsers.size();
        for (int ii = 1; ii < total; ++ii)
        {
            GUser user = m_standaloneUsers.elementAt(ii);
            startTracking(user);
        }
    }

    /**
     * Saving runs while m_self and the standalone list are still filled and m_needsLoad is still
     * clear; after clear() and the flag reset, saveState() could not write them. stop() needs a
     * bound briroto instance, so it must follow start().
     */
    @Override
    public void stop()
    {
        m_briroto.removeListener(m_listener);
        m_listener = null;

        // Save user list
        saveState();

        // Stop the store
        m_store.stop();

        // Clear the users
        clear();

        m_started = false;
        m_needsLoad = true;
        // After stop, m_briroto is null, and methods that call it directly must not be used until
        // start() runs again.
        m_briroto = null;
    }

    /**
     * Does no standalone or self check and returns the count that RefCounter.decrement() gives.
     */
    @Override
    public int stopTracking(GUser user)
    {
        Debug.log(1, "[User.stopTracking] User: " + Helpers.safeStr(user.getId()));
        return m_trackedUsers.decrement(user);
    }

    /**
     * With removeAll, every count is dropped at once; otherwise each standalone user other than
     * self loses one count, undoing one startTrackingAll().
     */
    @Override
    public void stopTrackingAll(boolean removeAll)
    {
        if (removeAll)
        {
            m_trackedUsers.clear();
        }
        else
        {
            int total = m_standaloneUsers.size();
            for (int ii = 1; ii < total; ++ii)
            {
                GUser user = (GUser) m_standaloneUsers.elementAt(ii);
                stopTracking(user);
            }
        }
    }

    /**
     * Rejects missing data, self, and empty ids or codes. An unknown user is added as given with
     * its tickets; for a known user, an existing standalone ticket with the same code wins, any
     * other one is replaced, and the stored user object is used. A standalone ticket puts the user
     * on the standalone list unless it already has an active standalone ticket, then saves; event
     * 4 with code 4 goes to the ticket either way.
     */
    @Override
    public GTicket viewTicket(GUserTicket insecureInviteData)
    {
        if (insecureInviteData == null)
        {
            return null;
        }
        GUserPrivate user = (GUserPrivate)insecureInviteData.getUser();
        GTicketPrivate ticket = (GTicketPrivate)insecureInviteData.getTicket();
        if (user == null || ticket == null)
        {
            return null;
        }
        String userId = user.getId();
        String inviteCode = ticket.getCode();
        if (user.isSelf() || Helpers.isEmpty(userId) || Helpers.isEmpty(inviteCode))
        {
            return null;
        }

        boolean addTicket = true;
        boolean hasStandalone = false;

        // Check to see if we already have this ticket
        GUserPrivate fromManager = (GUserPrivate)findUserByUserId(userId);
        if (null == fromManager)
        {
            // We have never seen this user, add them
            addUser(user);
            // The given user may already hold a ticket under this code, and then addTicket() is
            // skipped for it.
            GTicket cursor = user.findTicketByInviteCode(inviteCode);
            if (null != cursor)
            {
                // The user already carries this ticket
                addTicket = false;
            }
        }
        else
        {
            // We found the user. Make sure we don't already have this ticket
            GTicketPrivate cursor = (GTicketPrivate)fromManager.findTicketByInviteCode(inviteCode);
            if (null != cursor && cursor.isStandalone())
            {
                // Ignore this ticket
                return null;
            }
            // Any held ticket with this invite code is removed before the new one is attached, so
            // the user never holds two tickets with the same invite code.
            if (null != cursor)
            {
                // Toss the one we had and add the new one.
                fromManager.removeTicket(cursor);
            }
            if (null != fromManager.getActiveStandalone())
            {
                hasStandalone = true;
            }

            // Use the user from the manager
            user = fromManager;
        }

        // Attach ticket to the user
        if (addTicket)
        {
            user.addTicket(ticket);
        }

        if (ticket.isStandalone())
        {
            if (!hasStandalone)
            {
                addStandaloneUser(user);
            }
            saveState();
        }
        // Notify the world!
        ticket.eventsOccurred(m_briroto, 4, 4, ticket);
        return ticket;
    }

    private GTicket getTicketByInviteCode(String inviteCode) {
        return m_ticketsByInviteCode.get(inviteCode);
    }

    private GUser getUserByInviteCode(String inviteCode) {
        return m_usersByInviteCode.get(inviteCode);
    }

    private GBrirotoPrivate m_briroto;

    private GVector<GUser> m_users;
    /**
     * Holds users by id, including users made by extractFromCache() that are not in m_users.
     */
    private GHashtable<String, GCommon> m_userCache;
    private GHashtable<String, GUser> m_usersById;
    /**
     * Paired with m_ticketsByInviteCode; both are written and removed together under the same
     * code.
     */
    private GHashtable<String, GUser> m_usersByInviteCode;
    private GHashtable<String, GTicket> m_ticketsByInviteCode;
    private GVector<GUser> m_standaloneUsers;
    /**
     * Per-user tracking counts; its keys are the tracked users.
     */
    private RefCounter<GUser> m_trackedUsers;
    private boolean m_started;
    private boolean m_sortEnabled;
    private Comparator<GUser> m_userOrder;
    private boolean m_sortPending;
    private boolean m_persistenceEnabled;
    private int m_userTrackingMode;

    private GUserPrivate m_self;
    private GTicketPrivate m_selfTicket;
    private GTrackPrivate m_selfTrack;

    private TrackClearer m_listener;

    private SettingsStore m_store;
    private boolean m_needsLoad;

    /**
     * Deletes the file SettingsStore.buildFileName() gives for userName and the "users_v2" name
     * that start() also gives the store; being static, it needs no started manager.
     */
    public static void deleteStore(GDirectory dir, String userName)
    {
        dir.deleteFile(SettingsStore.buildFileName(userName, Helpers.staticString("users_v2")));
    }
}
