package com.briroto.android.lib;

import com.briroto.android.api.GCard;
import com.briroto.android.api.GCardInvite;
import com.briroto.android.api.GCardMember;
import com.briroto.android.api.GCardObject;
import com.briroto.android.api.GCardTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;

public interface GCardPrivate extends GCard
{
    /**
     * Request and invite actions return whether they were carried out.
     */
    boolean declineRequest(GCardTicket inviteRequest);
    boolean acceptCardRequest(GCardInvite cardInvite);
    boolean deleteCardInvite(GCardInvite cardInvite);
    boolean deleteMember(GCardMember member);
    long getCreatedTime();
    long getLastModifiedTime();
    String getName();
    GBrirotoPrivate getBriroto();
    String getInviteCode();
    GArray<GCardInvite> getInvites();
    GArray<GCardObject> getObjects();
    boolean stopRequesting();
    void setId(String id);
    void setCreatedTime(long time);
    void setLastModifiedTime(long time);
    void setName(String name);
    void setInviteCode(String inviteCode);
    void setState(int state);
    /**
     * Members and invites are added and removed as private types.
     */
    void addMember(GCardMemberPrivate member);
    void removeMember(GCardMemberPrivate member);
    void addInvite(GCardInvitePrivate invite);
    GCardMember findMemberByUserId(String userId);
    GCardMember findMemberByMemberId(String memberId);
    GCardInvite findInviteByInviteId(String inviteId);
    void removeInvite(GCardInvitePrivate invite);
    void setTypeId(String typeId);
    String getTypeId();
    void start(GBrirotoPrivate briroto);
    void stop();
    /**
     * Without targetId, the event is not aimed at any single object.
     */
    boolean createEvent(String type, GPrimitive data);
    boolean createEvent(String type, GPrimitive data, String targetId);
    /**
     * addObject and removeObject take the public type; the Internal forms take GCardObjectPrivate.
     */
    void addObject(GCardObject object);
    void addObjectInternal(GCardObjectPrivate object);
    void removeObject(GCardObject object);
    void removeObjectInternal(GCardObjectPrivate object);
    boolean updateName(String name);
    boolean sendCardInvite(GCardInvite cardInvite);
    GCardObject findObjectByObjectId(String objectId);
    boolean isAcknowledged();
}
