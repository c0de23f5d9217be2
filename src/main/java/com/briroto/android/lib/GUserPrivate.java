package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPersistable;

/**
 * Internal, persistable side of a user. As a GTicketParent it owns the tickets it watches.
 */
public interface GUserPrivate extends GUser, GPersistable, GTicketParent
{
    void setId(String id);
    void setNicknameCore(String nickname);
    GTicket getActiveStandalone();
    /**
     * Ticket add and remove take the private ticket type.
     */
    void removeTicket(GTicketPrivate ticket);
    void addTicket(GTicketPrivate ticket);
    GTicket findTicketByInviteCode(String code);
    boolean isNicknameSynced();
    void setSelf(boolean self);
    void setLocation(GLocation location);
    void merge(GUserPrivate user, GBrirotoPrivate briroto);
    void addReference();
    void setBriroto(GBrirotoPrivate briroto);
    void removeReference();
    GBrirotoPrivate getBriroto();
    boolean isAvatarSynced();
    GImage getLogo();
    String getPrimaryColor();
    void setPrimaryColor(String primaryColor);
    String getSecondaryColor();
    void setSecondaryColor(String secondaryColor);
    void setNicknameSynced(boolean nicknameSynced);
}
