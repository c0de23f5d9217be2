package com.briroto.android.lib;

import com.briroto.android.api.GEtaTrigger;
import com.briroto.android.api.GTicket;

public interface GEtaTriggerPrivate extends GEtaTrigger
{
    /**
     * Set as a ticket, read back only by its id.
     */
    String getEtaTicketId();
    void setEtaTicket(GTicket ticket);
}
