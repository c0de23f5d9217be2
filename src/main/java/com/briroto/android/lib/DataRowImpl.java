/*
 * Read-only data row whose time, partner id, name and value are fixed by the constructor. The
 * value primitive is returned by reference, so changes made to it through getValue are seen by
 * every holder of this row.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GDataRow;
import com.briroto.android.core.GPrimitive;

class DataRowImpl implements GDataRow
{
    public DataRowImpl(long time, long partnerId, String name, GPrimitive value)
    {
        mTime = time;
        mPartnerId = partnerId;
        mName = name;
        mValue = value;
    }

    public String getName()
    {
        return mName;
    }

    public long getPartnerId()
    {
        return mPartnerId;
    }

    public long getTime()
    {
        return mTime;
    }

    public GPrimitive getValue()
    {
        return mValue;
    }

    private long mTime;
    private long mPartnerId;
    private String mName;
    private GPrimitive mValue;
}
