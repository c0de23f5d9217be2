package com.briroto.android.lib;

import com.briroto.android.api.GImage;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GInviteViewers;
import com.briroto.android.api.GServerError;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GPersistable;

/**
 * Internal, persistable side of an invite: setters for its fields, merge, and the GBrirotoPrivate
 * it is bound to.
 */
public interface GInvitePrivate extends GInvite, GPersistable
{
    /**
     * The two flags pick which of the viewer lists, viewer users and viewing users, get allocated.
     */
    void allocateViewers(boolean allocateViewerUsers, boolean allocateViewingUsers);
    boolean initiateClientSideSend();
    /**
     * Merge takes the GBrirotoPrivate as well as the source invite.
     */
    void merge(GBrirotoPrivate briroto, GInvitePrivate src);
    void setCreateOnly(boolean createOnly);
    void setBriroto(GBrirotoPrivate briroto);
    GImage getAvatar();
    String getBrand();
    GServerError getError();
    GBrirotoPrivate getBriroto();
    String getMessage();
    GPerson getPerson();
    String getReference();
    GTicket getRequestTicket();
    String getTicketId();
    GInviteViewers getViewerUsers();
    GInviteViewers getViewingUsers();
    boolean isCreateOnly();
    boolean isVisible();
    void setAddress(String address);
    void setAvatar(GImage image);
    void setCode(String code);
    void setCreatedTime(long time);
    void setError(GServerError error);
    void setLastViewTime(long time);
    void setMessage(String message);
    void setName(String name);
    void setPerson(GPerson person);
    void setState(int state);
    void setSubtype(String subtype);
    void setText(String text);
    void setTicketId(String ticketId);
    void setType(int type);
    void setUrl(String url);
    void setViewers(int viewers);
    void setViewing(int viewing);
}
