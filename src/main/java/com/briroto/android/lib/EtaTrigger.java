/*
 * Represents an ETA trigger. Its shared trigger fields are delegated to an inner Trigger of type
 * 3, and it adds a threshold, a transition and a linked ETA ticket. decode restores only the
 * ticket id, so the ticket object stays null until setEtaTicket links one. encode writes whichever
 * of the two is available.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTimeConstraint;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Class representing ETA trigger.  Builds on Trigger class.
 * Stores ETA specific parameters such as threshold and transition.
 */
class EtaTrigger implements GEtaTriggerPrivate
{
    private Trigger m_trigger;
    private long m_threshold;
    private int m_transition;
    private GTicket m_etaTicket;
    private String m_etaTicketId;

    public EtaTrigger()
    {
        // This constructor leaves the ETA fields at their defaults until decode fills them.
        m_trigger = new Trigger(3);
    }

    @Override
    public void decode(GPrimitive source)
    {
        m_trigger.decode(source);
        m_threshold = source.getLong(Helpers.staticString("thrshld"));
        // The transition is stored as a long and narrowed to int here.
        m_transition = (int)source.getLong(Helpers.staticString("trns"));
        // Only the id is read; m_etaTicket keeps whatever it held before.
        m_etaTicketId = source.getString(Helpers.staticString("etatckt"));
    }

    @Override
    public void encode(GPrimitive out, int level)
    {
        m_trigger.encode(out, level);
        out.put(Helpers.staticString("thrshld"), m_threshold);
        out.put(Helpers.staticString("trns"), m_transition);
        // The id is taken from the linked ticket object, or from the stored id when no
        // ticket object is linked yet.
        if (m_etaTicket != null)
        {
            out.put(Helpers.staticString("etatckt"), m_etaTicket.getId());
        }
        else if (m_etaTicketId != null)
        {
            out.put(Helpers.staticString("etatckt"), m_etaTicketId);
        }
    }

    public EtaTrigger(String name, boolean autoSend, GTicket ticket, long threshold, int transition, GTicket eta)
    {
        m_trigger = new Trigger(3, name, autoSend, ticket);
        m_threshold = threshold;
        m_transition = transition;
        m_etaTicket = eta;
        // eta must not be null, since its id is read here.
        m_etaTicketId = eta.getId();
    }

    @Override
    public boolean autoSend()
    {
        return m_trigger.autoSend();
    }

    @Override
    public GTicket getEtaTicket()
    {
        // The result is null after decode until setEtaTicket links a ticket.
        return m_etaTicket;
    }

    @Override
    public String getEtaTicketId()
    {
        return m_etaTicketId;
    }

    @Override
    public String getId()
    {
        return m_trigger.getId();
    }

    @Override
    public String getName()
    {
        return m_trigger.getName();
    }

    @Override
    public long getThreshold()
    {
        return m_threshold;
    }

    @Override
    public GTicket getTicket()
    {
        return m_trigger.getTicket();
    }

    @Override
    public GTimeConstraint getTimeConstraint()
    {
        return m_trigger.getTimeConstraint();
    }

    @Override
    public int getTransition()
    {
        return m_transition;
    }

    @Override
    public int getType()
    {
        return m_trigger.getType();
    }

    @Override
    public void setEtaTicket(GTicket ticket)
    {
        // m_etaTicketId is not changed here, so getEtaTicketId keeps the earlier id while encode
        // writes the new ticket's id.
        m_etaTicket = ticket;
    }
}
