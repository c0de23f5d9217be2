package com.briroto.android.api;

import com.briroto.android.core.GPrimitive;

/**
 * The result of one check made by GCoreHealthCheck.
 */
public interface GHealthReport
{
    String getName();
    /**
     * A GPrimitive whose shape depends on the check that getName names.
     */
    GPrimitive getValue();
}
