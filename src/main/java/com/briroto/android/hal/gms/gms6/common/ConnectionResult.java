/*
 * Wraps a Play services connection result object held only as Object and reads its error code
 * through a Method looked up once by init(). Until init() has loaded the class, isSupported()
 * reports false and getErrorCode() falls back to its default, so init() must run before results
 * are read.
 */
package com.briroto.android.hal.gms.gms6.common;

import java.lang.reflect.Method;

public class ConnectionResult extends com.briroto.android.hal.gms.common.ConnectionResult
{
    public static boolean isSupported()
    {
        return (null != _ConnectionResult);
    }

    public ConnectionResult(Object result)
    {
        resultObject = result;
    }

    @Override
    public int getErrorCode()
    {
        try
        {
            // Any failure is swallowed and yields the fallback below: a null method before init(),
            // a wrong result object, or a null return that cannot be unboxed.
            return (Integer)errorCodeMethod.invoke(resultObject);
        }
        catch (Throwable ignore)
        {
        }
        // Fallback error code when the result can't be read.
        return 8;
    }

    private Object resultObject = null;

    public static boolean init()
    {
        try
        {
            _ConnectionResult = Class.forName("com.google.android.gms.common.ConnectionResult");

            errorCodeMethod = _ConnectionResult.getMethod("getErrorCode");

            return true;
        }
        catch (Throwable ignore)
        {
        }

        return false;
    }

    public static Class<?> _ConnectionResult;

    private static Method errorCodeMethod;
}
