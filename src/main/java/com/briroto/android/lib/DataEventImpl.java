/*
 * Wraps a ticket and its data rows as a GDataEvent. The rows vector passed to the constructor is
 * the same object getProperties returns, typed as a GArray, so later changes to that vector show
 * through the event.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GDataEvent;
import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.GVector;

class DataEventImpl implements GDataEvent
{
    public DataEventImpl(GTicket ticket, GVector<GDataRow> rows)
    {
        m_ticket = ticket;
        m_properties = rows;
    }

    @Override
    public GTicket getTicket()
    {
        return m_ticket;
    }

    @Override
    public GArray<GDataRow> getProperties()
    {
        return m_properties;
    }

    /*
     * Private data
     */
    private GTicket              m_ticket;
    private GVector<GDataRow>    m_properties;
}
