/*
 * Wraps a Play services ConnectionResult object and reads its error code through a Method cached
 * by init. isSupported reports whether the class was found. getErrorCode falls back to 8 whenever
 * the reflective call fails, including when init never ran or the wrapped object is null.
 */
package com.briroto.android.hal.gms.gms7.common;

import java.lang.reflect.Method;

public class ConnectionResult extends com.briroto.android.hal.gms.common.ConnectionResult
{
    //========================================================================
    // Members
    //========================================================================

    private Object result;

    //========================================================================
    // Class methods
    //========================================================================

    public static boolean init()
    {
        try
        {
            _ConnectionResult = Class.forName("com.google.android.gms.common.ConnectionResult");
            // The class field is set before this lookup, so a failure here still leaves
            // isSupported true.
            getErrorCodeMethod = _ConnectionResult.getMethod("getErrorCode", (Class[])null);
            return true;
        }
        catch (Throwable ignore)
        {
        }
        return false;
    }

    public static boolean isSupported()
    {
        // Only the class lookup is checked. If the class was found but getErrorCode was not, this
        // is still true and getErrorCode always returns the fallback.
        return _ConnectionResult != null;
    }

    //========================================================================
    // Methods
    //========================================================================

    public ConnectionResult(Object result)
    {
        this.result = result;
    }

    @Override
    public int getErrorCode()
    {
        try
        {
            // The boxed result is unboxed, so a null return would also throw and fall through to
            // the fallback.
            return (Integer)getErrorCodeMethod.invoke(result, (Object[])null);
        }
        catch (Throwable ignore)
        {
        }
        return 8;
    }

    //========================================================================
    // Private Data
    //========================================================================

    private static Method getErrorCodeMethod;
    public static Class<?> _ConnectionResult;
}
