package com.briroto.android.api;

/**
 * An invitation to join a card.
 */
public interface GCardInvite extends GEventSink
{
    String getId();
    String getCardId();
    long getCreatedTime();
    GInvite getInvite();
    /**
     * Inviter and invitee carry only a member id and a user id.
     */
    GCardMemberDescriptor getInviter();
    GCardMemberDescriptor getInvitee();
}
