package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.api.GUser;
import com.briroto.android.api.GUserManager;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;

/**
 * Internal side of GUserManager: users, standalone users, an index from invite code to ticket, and
 * the self user's track and location.
 */
public interface GUserManagerPrivate extends GUserManager
{
    boolean anyActive();
    void addStandaloneUser(GUserPrivate user);
    void addTicketToInviteIndex(GUser user, GTicket ticket);
    void addUser(GUserPrivate user);
    int getNumTrackers(GUser user);
    void enablePersistence(boolean enabled);
    void enableSorting(boolean enabled);
    GUserPrivate extractFromCache(String userId, boolean refresh);
    GUser findUserByInviteCode(String inviteCode);
    GTrack getSelfTrack();
    void modifyUser(GUserPrivate user, String firstName, String lastName);
    boolean isStarted();
    /**
     * Same name as GTicketParent's method, but this interface does not extend GTicketParent.
     */
    void orderChanged();
    void refreshUser(GUserPrivate user);
    void removeStandaloneUser(GUserPrivate user);
    void removeTicketFromInviteIndex(GTicket ticket);
    void removeUser(GUserPrivate user);
    GUserPrivate resolveUser(GUserPrivate user);
    void save();
    void setActive(boolean active);
    void setSelfLocation(GLocation location, boolean addLocation, boolean important);
    void setSelfUserId(String userId, boolean restore);
    void setUserTrackingMode(int mode);
    void start(GBrirotoPrivate briroto, GPrimitive settings);
    void stop();
    GTicket viewTicket(GUserTicket insecureInviteData);
}
