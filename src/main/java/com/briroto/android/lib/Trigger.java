/*
 * Holds a trigger's type, id, name, auto-send flag, ticket and time constraint, and stores them in
 * a key-value primitive and reads them back. Both constructors give the trigger a fresh id from
 * Platform.generateDeviceId. decode() then replaces that id with the stored one, so a restored
 * trigger keeps its saved identity. encode() always writes type and auto-send, writes id and name
 * only when they are non-empty, and writes the time constraint and the ticket only when set, each
 * as its own nested primitive.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTimeConstraint;
import com.briroto.android.api.GTrigger;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPersistable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

class Trigger implements GTrigger
{
    /**
     * With this constructor the name and ticket stay null and auto-send stays false.
     */
    public Trigger(int type)
    {
        //  Just generate the id.
        m_deviceId = Platform.generateDeviceId();
        m_type = type;
    }

    /**
     * The ticket argument is stored and returned by getTicket().
     */
    public Trigger(int type, String name, boolean autoSend, GTicket ticket)
    {
        //  Generate the id and store the settings.
        m_type = type;
        m_deviceId = Platform.generateDeviceId();
        m_name = name;
        m_autoSend = autoSend;
        m_ticket = ticket;
    }

    @Override
    public boolean autoSend()
    {
        //  Get our auto-send setting.
        return m_autoSend;
    }

    @Override
    public String getId()
    {
        //  Get the unique Id.
        return m_deviceId;
    }

    @Override
    public String getName()
    {
        //  Get the name, if set.
        return m_name;
    }

    @Override
    public GTicket getTicket()
    {
        //  Get the ticket.
        return m_ticket;
    }

    @Override
    public int getType()
    {
        //  Get the trigger type.
        return m_type;
    }

    @Override
    public GTimeConstraint getTimeConstraint()
    {
        //  Get the time constraint.
        return m_timeConstraint;
    }

    @Override
    public void decode(GPrimitive p)
    {
        //  Type first.
        m_type = (int)p.getLong(Helpers.staticString("type"));

        //  Auto send.
        m_autoSend = p.getBool(Helpers.staticString("asnd"));

        //  Id.
        m_deviceId = p.getString(Helpers.staticString("id"));

        //  Name.
        m_name = p.getString(Helpers.staticString("name"));

        //  Time constraint is looked up but not decoded.
        p.get(Helpers.staticString("tmc"));

        //  Ticket.
        GPrimitive ticket = p.get(Helpers.staticString("tckt"));
        // When there is no "tckt" entry, any ticket already held is kept. Otherwise a blank ticket
        // (type 0, null fields) is filled from the nested primitive and replaces it.
        if (null != ticket)
        {
            GTicketPrivate wrapper = (GTicketPrivate)BrirotoFactory.createTicket(0, null, null);
            wrapper.decode(ticket);
            m_ticket = wrapper;
        }
    }

    @Override
    public void encode(GPrimitive p, int detail)
    {
        //  Type first.
        p.put(Helpers.staticString("type"), m_type);

        //  Auto send.
        p.put(Helpers.staticString("asnd"), m_autoSend);

        //  Id.
        if (!Helpers.isEmpty(m_deviceId))
        {
            // A null or empty id is not written, so decoding that record takes its id from
            // whatever getString returns for the missing key.
            p.put(Helpers.staticString("id"), m_deviceId);
        }

        //  Name.
        if (!Helpers.isEmpty(m_name))
        {
            p.put(Helpers.staticString("name"), m_name);
        }

        //  Time constraint, first as primitive.
        if (null != m_timeConstraint)
        {
            GPersistable persistable = (GPersistable)m_timeConstraint;
            // Each nested object is encoded into its own new primitive with the same detail level,
            // and then stored under its key.
            GPrimitive tmc = CoreFactory.createPrimitive(2);
            persistable.encode(tmc, detail);
            p.put(Helpers.staticString("tmc"), tmc);
        }

        //  Ticket.
        if (null != m_ticket)
        {
            // The ticket must be a GTicketPrivate to reach its encode method; any other GTicket
            // implementation fails this cast with a ClassCastException.
            GPersistable persistable = (GTicketPrivate)m_ticket;
            GPrimitive tckt = CoreFactory.createPrimitive(2);
            persistable.encode(tckt, detail);
            p.put(Helpers.staticString("tckt"), tckt);
        }
    }

    private String                                      m_deviceId;
    private String                                      m_name;
    private int                                         m_type;
    private boolean                                     m_autoSend;
    private GTicket                                     m_ticket;
    private GTimeConstraint                             m_timeConstraint;
}
