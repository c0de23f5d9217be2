package com.briroto.android.api;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GLocation;

/**
 * A user known to the SDK, the device owner (isSelf) or someone whose tickets are watched. It is
 * an event sink for the USER_* bits in BrirotoEvents.
 */
public interface GUser extends GEventSink
{
    String getId();
    /**
     * True only for the device owner; other users are those whose tickets are watched.
     */
    boolean isSelf();
    String getNickname();
    boolean setNickname(String nickname);
    GImage getAvatar();
    /**
     * Uploads the drawable as the avatar; only the self user can change it.
     */
    boolean setAvatar(GDrawable drawable);
    /**
     * Unset fields of this fix are reported by its has* methods.
     */
    GLocation getLocation();

    /**
     * The ticket currently active for this user, or null.
     */
    GTicket getActive();
    GArray<GTicket> getTickets();

    boolean stopWatching();
}
