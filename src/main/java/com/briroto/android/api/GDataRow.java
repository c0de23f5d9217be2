package com.briroto.android.api;

import com.briroto.android.core.GPrimitive;

/**
 * One named property of a ticket, set by a partner at a given time.
 */
public interface GDataRow
{
    /**
     * A property is keyed by partner id and name, the same key GTicket.getProperty takes.
     */
    long getPartnerId();
    String getName();
    GPrimitive getValue();
    long getTime();
}
