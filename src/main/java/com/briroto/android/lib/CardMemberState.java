/*
 * Stores a card member's last acknowledge time. After start supplies a Briroto instance, it fires
 * the state-changed event whenever that time really changes. stop drops the instance and the
 * event, so later updates only store the value.
 */
package com.briroto.android.lib;

class CardMemberState implements GCardMemberStatePrivate
{
    public CardMemberState()
    {
        m_lastAcknowledgeTime = 0;
    }

    @Override
    public void setLastAcknowledgeTime(long lastAcknowledgeTime)
    {
        // Setting the same time again does nothing, so listeners are never told of a change that
        // did not happen.
        if (lastAcknowledgeTime == m_lastAcknowledgeTime)
        {
            return;
        }
        m_lastAcknowledgeTime = lastAcknowledgeTime;
        GBrirotoPrivate briroto = m_briroto;
        if (briroto == null)
        {
            return;
        }
        GEvent e = m_stateChangedEvent;
        if (e != null)
        {
            e.send(briroto);
        }
    }

    @Override
    public void stop()
    {
        m_stateChangedEvent = null;
        m_briroto = null;
    }

    @Override
    public long getLastAcknowledgeTime()
    {
        return m_lastAcknowledgeTime;
    }

    @Override
    public void setStateChangedEvent(GEvent evt)
    {
        m_stateChangedEvent = evt;
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        m_briroto = briroto;
    }

    private GEvent m_stateChangedEvent;
    private GBrirotoPrivate m_briroto;
    private long m_lastAcknowledgeTime;
}
