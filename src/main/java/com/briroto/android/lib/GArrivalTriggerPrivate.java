package com.briroto.android.lib;

import com.briroto.android.api.GArrivalTrigger;
import com.briroto.android.api.GTicket;

public interface GArrivalTriggerPrivate extends GArrivalTrigger
{
    /**
     * The monitored ticket is set as an object but read back only by its id.
     */
    String getMonitoredTicketId();
    void setMonitoredTicket(GTicket monitoredTicket);
}
