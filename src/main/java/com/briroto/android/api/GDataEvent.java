package com.briroto.android.api;

import com.briroto.android.core.GArray;

/**
 * Properties of a ticket that changed together.
 */
public interface GDataEvent
{
    GTicket getTicket();
    /**
     * Each row is one property set by a partner; see GDataRow.
     */
    GArray<GDataRow> getProperties();
}
