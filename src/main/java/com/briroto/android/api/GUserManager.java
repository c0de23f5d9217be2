package com.briroto.android.api;

import com.briroto.android.core.GArray;

import java.util.Enumeration;

/**
 * The users known to the SDK, starting with the self user.
 */
public interface GUserManager
{
    /**
     * The device owner, first of the users known to the SDK.
     */
    GUser getSelf();
    GArray<GUser> getUsers();
    GArray<GUser> getStandaloneUsers();
    /**
     * Looks among known users only; findOrCreateUserByUserId adds one when none matches.
     */
    GUser findUserByUserId(String userId);
    GTicket findTicketByInviteCode(String inviteCode);
    int startTracking(GUser user);
    int stopTracking(GUser user);
    boolean anyActiveTracked();
    int getUserTrackingMode();
    GUser findOrCreateUserByUserId(String userId);
    Enumeration<GUser> getTracking();
    void startTrackingAll();
    void stopTrackingAll(boolean removeAll);
}
