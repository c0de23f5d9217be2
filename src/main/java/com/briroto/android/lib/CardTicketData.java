/*
 * Mutable holder for a card ticket's data: an aspect fixed at construction, plus ticket, ids,
 * invite code, creation time, reference and a member list. Setters and getters pair up over plain
 * fields, with no validation or copying.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardMemberDescriptor;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;

class CardTicketData implements GCardTicketPrivate
{
    public CardTicketData(int aspect)
    {
        _aspect = aspect;
        // The creation time reads as 0 until setCreatedTime is called.
        _createdTime = 0;
    }

    @Override
    public int getAspect()
    {
        return _aspect;
    }

    @Override
    public GTicket getTicket()
    {
        // Returns the GTicketPrivate given to setTicket, seen through the GTicket interface; it is
        // null until set.
        return _ticket;
    }

    @Override
    public String getTicketId()
    {
        return _ticketId;
    }

    @Override
    public String getInviteCode()
    {
        return _inviteCode;
    }

    @Override
    public String getCardId()
    {
        return _cardId;
    }

    @Override
    public String getCardMemberId()
    {
        return _cardMemberId;
    }

    @Override
    public long getCreatedTime()
    {
        return _createdTime;
    }

    @Override
    public String getReference()
    {
        return _reference;
    }

    @Override
    public void addCardMember(GCardMemberDescriptor descriptor)
    {
        // The vector is created on the first add, so getCardMembers returns null rather than an
        // empty array when no member was added.
        if (null == _cardMembers)
        {
            _cardMembers = new GVector<GCardMemberDescriptor>();
        }

        // Duplicates are not checked, so the same descriptor added twice appears twice, in
        // insertion order.
        _cardMembers.addElement(descriptor);
    }

    @Override
    public GArray<GCardMemberDescriptor> getCardMembers()
    {
        return _cardMembers;
    }

    @Override
    public void setTicket(GTicketPrivate ticket)
    {
        _ticket = ticket;
    }

    @Override
    public void setTicketId(String id)
    {
        _ticketId = id;
    }

    @Override
    public void setInviteCode(String code)
    {
        _inviteCode = code;
    }

    @Override
    public void setCardId(String id)
    {
        _cardId = id;
    }

    @Override
    public void setCardMemberId(String id)
    {
        _cardMemberId = id;
    }

    @Override
    public void setCreatedTime(long createdTime)
    {
        _createdTime = createdTime;
    }

    @Override
    public void setReference(String reference)
    {
        _reference = reference;
    }

    private int _aspect;
    private GTicketPrivate _ticket;
    private String _ticketId;
    private String _inviteCode;
    private String _cardId;
    private String _cardMemberId;
    private long _createdTime;
    private String _reference;
    /**
     * Stays null until the first addCardMember call.
     */
    private GVector<GCardMemberDescriptor> _cardMembers;
}
