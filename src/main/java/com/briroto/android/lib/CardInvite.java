/*
 * Holds the data of one card invite: its id, card id, invite, inviter and invitee descriptors, and
 * created and last-modified times. Each value is stored and returned by a plain setter and getter
 * pair, with no checks and no events raised on change. The listener and context methods all
 * delegate to a CommonSink built in the constructor. eventsOccurred passes a wrapped reference to
 * this invite as the sender, so listeners see the invite rather than the inner sink as the event
 * source.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GCardMemberDescriptor;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GEventSink;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

class CardInvite implements GCardInvitePrivate
{
    public CardInvite()
    {
        // The sink is created once here and never replaced, so every delegating method below can
        // use it without a null check.
        m_sink = new CommonSink(Helpers.staticString("CardActivity"));
    }

    @Override
    public boolean addListener(GEventListener listener)
    {
        return m_sink.addListener(listener);
    }

    @Override
    public void associateContext(long key, Object context)
    {
        m_sink.associateContext(key, context);
    }

    @Override
    public void clearContext(long key)
    {
        m_sink.clearContext(key);
    }

    @Override
    public void deriveContext(GEventSink sink)
    {
        m_sink.deriveContext(sink);
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        // The sink gets a wrapped reference to this object as the source; passing the sink itself
        // would make listeners receive the wrong sender.
        m_sink.eventsOccurred(Helpers.<GEventSink>wrapThis(this), briroto, type, code, extra);
    }

    @Override
    public String getCardId()
    {
        return m_cardId;
    }

    @Override
    public Object getContext(long key)
    {
        return m_sink.getContext(key);
    }

    @Override
    public Enumeration<Long> getContextKeys()
    {
        return m_sink.getContextKeys();
    }

    @Override
    public long getCreatedTime()
    {
        return m_created;
    }

    @Override
    public String getId()
    {
        return m_id;
    }

    @Override
    public GInvite getInvite()
    {
        return m_invite;
    }

    @Override
    public GCardMemberDescriptor getInvitee()
    {
        return m_invitee;
    }

    @Override
    public GCardMemberDescriptor getInviter()
    {
        return m_inviter;
    }

    @Override
    public long getLastModifiedTime()
    {
        return m_lastModified;
    }

    @Override
    public GArray<GEventListener> getListeners()
    {
        return m_sink.getListeners();
    }

    @Override
    public boolean hasContext(long key)
    {
        return m_sink.hasContext(key);
    }

    @Override
    public boolean removeListener(GEventListener listener)
    {
        return m_sink.removeListener(listener);
    }

    @Override
    public void setCardId(String cardId)
    {
        m_cardId = cardId;
    }

    @Override
    public void setCreatedTime(long created)
    {
        m_created = created;
    }

    @Override
    public void setId(String id)
    {
        m_id = id;
    }

    @Override
    public void setInvite(GInvite invite)
    {
        m_invite = invite;
    }

    @Override
    public void setInvitee(GCardMemberDescriptor invitee)
    {
        m_invitee = invitee;
    }

    @Override
    public void setInviter(GCardMemberDescriptor inviter)
    {
        m_inviter = inviter;
    }

    @Override
    public void setLastModifiedTime(long lastModified)
    {
        m_lastModified = lastModified;
    }

    /**
     * Owns all listener and context state for this invite; none of it is kept in the fields below.
     */
    private CommonSink m_sink;
    private GInvite m_invite;
    private GCardMemberDescriptor m_inviter;
    private GCardMemberDescriptor m_invitee;
    private String m_id;
    private String m_cardId;
    /**
     * Both times stay 0 until their setters are called, because nothing else assigns them.
     */
    private long m_created;
    private long m_lastModified;
}
