/*
 * Holds a report name and a GPrimitive value, both set only in the constructor and returned
 * unchanged by the getters.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GHealthReport;
import com.briroto.android.core.GPrimitive;

class HealthReportImpl implements GHealthReport
{
    public HealthReportImpl(String name, GPrimitive value) {
        _name = name;
        _value = value;
    }

    public String getName()
    {
        return _name;
    }

    public GPrimitive getValue()
    {
        return _value;
    }

    private String _name;
    private GPrimitive _value;
}
