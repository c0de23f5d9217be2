/*
 * Records which user viewed an invite and the latest time that user viewed it.
 */
package com.briroto.android.lib;

class InviteViewer implements GInviteViewerPrivate
{
    public InviteViewer(String userId, long time)
    {
        m_userId = userId;
        m_lastViewedTime = time;
    }

    @Override
    public String getUserId() {
        return m_userId;
    }

    @Override
    public long getLastViewedTime() { return m_lastViewedTime; }

    @Override
    public void setLastViewedTime(long lastViewedTime)
    {
        // The time only moves forward: an older or equal time is ignored, so updates that arrive
        // out of order cannot rewind it.
        if (lastViewedTime > m_lastViewedTime)
        {
            m_lastViewedTime = lastViewedTime;
        }
    }

    private String m_userId;
    private long m_lastViewedTime;
}
