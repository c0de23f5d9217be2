package com.briroto.android.hal.gms.common;

/**
 * Outcome of a failed Play services connection, independent of the Play services version that
 * produced it.
 */
public abstract class ConnectionResult
{
    /**
     * Play services' error code for the failed connection.
     */
    public abstract int getErrorCode();
}
