package com.briroto.android.api;

import com.briroto.android.core.GArray;

/**
 * A group the user views or owns. It is an event sink for the GROUP_* bits in BrirotoEvents.
 */
public interface GGroup extends GEventSink
{
    String getId();
    String getName();
    boolean isOwned();
    String getOwnerId();
    int getState();
    GImage getAvatar();
    boolean hasPassword();
    boolean isPremium();

    GArray<GInvite> getInvites();

    void clearInvites();
    GArray<GGroupMember> getMembers();
    /**
     * Passing true also returns members who are no longer current; getMembers() takes no flag.
     */
    GArray<GGroupMember> getMembers(boolean includePast);
    GGroupMember findMemberByUserId(String userId);
    void modify(String password, GImage avatar);
    void leave();
    /**
     * Returns false when the invite could not be queued for the destination.
     */
    boolean send(GInvite invite, String destination);
    GGroupBranding getBranding();
    long getExpirationTime();
}
