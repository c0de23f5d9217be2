package com.briroto.android.api;

/**
 * Consulted per ticket to decide whether arrival (XoA) processing runs for it.
 */
public interface GXoAListener
{
    /**
     * Returns false to keep arrival (XoA) processing off for the ticket.
     */
    boolean shouldMonitorTicket(GTicket ticket);
}
