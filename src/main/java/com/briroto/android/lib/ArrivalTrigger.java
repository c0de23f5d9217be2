package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTimeConstraint;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Trigger of type 4 that monitors another ticket. Common trigger fields are delegated to Trigger.
 */
class ArrivalTrigger implements GArrivalTriggerPrivate
{
    public ArrivalTrigger()
    {
        // Initialize base
        _trigger = new Trigger(4);
    }

    ////////////////////////////////////////////////////////////////////////
    // GTriggerPrivate Interface
    ////////////////////////////////////////////////////////////////////////

    /**
     * Initializes object with contents from a GLymp packet.
     * Note: Descendents must call their ancestor methods.
     */
    public void decode(GPrimitive p)
    {
        // Initialize descendents
        _trigger.decode(p);
        _config = p.get(Helpers.staticString("cfg"));
        // Decoding restores only the monitored ticket id; the ticket object must be set
        // separately.
        _monitoredTicketId = p.getString(Helpers.staticString("mntrtckt"));
    }

    /**
     * Encodes object to a GLymp packet.
     * Note: Descendents must call their ancestor methods.
     */
    public void encode(GPrimitive p, int type)
    {
        // Encode descendents
        _trigger.encode(p, type);
        p.put(Helpers.staticString("cfg"), _config);
        // The id is taken from the ticket object when one is set, otherwise from the stored id.
        if (_monitoredTicket != null) {
            p.put(Helpers.staticString("mntrtckt"), _monitoredTicket.getId());
        } else if (_monitoredTicketId != null) {
            p.put(Helpers.staticString("mntrtckt"), _monitoredTicketId);
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // GTrigger Interface
    ////////////////////////////////////////////////////////////////////////

    /**
     * Returns whether or not the trigger should be sent automatically
     * once the condition has been met. If false, the trigger will
     * be queued until manually sent.
     */
    public boolean autoSend()
    {
        return _trigger.autoSend();
    }

    /**
     * Returns the configuration of this arrival trigger.
     */
    public GPrimitive getConfig()
    {
        return _config;
    }

    /**
     * Unique ID that is part of the GTrigggerCollection to which this trigger belongs.
     */
    public String getId()
    {
        return _trigger.getId();
    }

    /**
     * @return Ticket whose ID is monitored by this ArrivalTrigger.
     */
    public GTicket getMonitoredTicket()
    {
        return _monitoredTicket;
    }

    /**
     * @return ID of ticket whose arrival (or undeliverability) will trigger the action.
     */
    public String getMonitoredTicketId()
    {
        return _monitoredTicketId;
    }

    /**
     * An optional user-assigned name of the trigger.
     */
    public String getName()
    {
        return _trigger.getName();
    }

    /**
     * @return Ticket whose creation and start is controlled by this trigger.
     */
    public GTicket getTicket()
    {
        return _trigger.getTicket();
    }

    /**
     * Returns the time specified for the trigger.
     */
    public GTimeConstraint getTimeConstraint()
    {
        return _trigger.getTimeConstraint();
    }

    /**
     * Returns the type of the trigger.
     */
    public int getType()
    {
        return _trigger.getType();
    }

    /**
     * Sets the ticket whose arrival and deliverability is monitored by this trigger.
     */
    public void setMonitoredTicket(GTicket monitoredTicket)
    {
        // Store value
        _monitoredTicket = monitoredTicket;
    }

    /**
     * Configuration for the trigger.
     */
    private GPrimitive _config;

    /**
     * Monitored ticket ID for this trigger.
     */
    private String _monitoredTicketId;

    /**
     * Monitored ticket for this trigger.
     */
    private GTicket _monitoredTicket;

    /**
     * Base trigger implementation.
     */
    private Trigger _trigger;

    ////////////////////////////////////////////////////////////////////////
    // Constructor
    ////////////////////////////////////////////////////////////////////////

    /**
     * Constructor.
     */
    public ArrivalTrigger(String id, boolean autoSend, GTicket ticket, GTicket monitoredTicket, GPrimitive config)
    {
        // Initialize base
        _trigger = new Trigger(4, id, autoSend, ticket);

        // Initialize state
        _monitoredTicket = monitoredTicket;
        // The monitored ticket must not be null here; its id is copied now.
        _monitoredTicketId = monitoredTicket.getId();
        _config = config;
    }
}
