/*
 * Callback interface whose single method receives a ticket that has been updated.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.android.core.GCommon;

interface TicketListener extends GCommon
{
    void ticketUpdated(GTicket ticket);

}
