package com.briroto.android.hal.gms.location;

import java.lang.reflect.Method;

/**
 * Reflection wrapper around a Play services LocationRequest. init() must succeed before create()
 * can make a real request; until then the request is null and the setters do nothing.
 */
public class LocationRequest
{
    public static boolean init()
    {
        try
        {
            _LocationRequest = Class.forName("com.google.android.gms.location.LocationRequest");
            setPriorityMethod = _LocationRequest.getMethod("setPriority", int.class);
            setIntervalMethod = _LocationRequest.getMethod("setInterval", long.class);
            // create is looked up last. If any lookup fails, init() returns false before
            // createMethod is set.
            createMethod = _LocationRequest.getMethod("create");
            return true;
        }
        catch (Throwable ignore)
        {
        }
        return false;
    }

    public static LocationRequest create()
    {
        // This stays null when init() failed. The wrapper is still returned, and its setters then
        // fail quietly.
        Object request = null;
        try
        {
            // Static factory: the receiver argument is ignored.
            request = createMethod.invoke(null);
        }
        catch (Throwable ignore)
        {
        }
        return new LocationRequest(request);
    }

    private LocationRequest(Object request)
    {
        this.request = request;
    }

    /**
     * Play services priority: 100 high accuracy, 102 balanced, 104 low power, 105 passive.
     */
    public void setPriority(int priority)
    {
        try
        {
            // Any failure is swallowed, including a null request, so a priority the request
            // rejects is dropped without notice.
            setPriorityMethod.invoke(request, priority);
        }
        catch (Throwable ignore)
        {
        }
    }

    public void setInterval(long intervalMillis)
    {
        try
        {
            setIntervalMethod.invoke(request, intervalMillis);
        }
        catch (Throwable ignore)
        {
        }
    }

    /**
     * The Play services request object this wraps, or null.
     */
    public Object getRequest()
    {
        return request;
    }

    /**
     * This is null until init() has loaded the class.
     */
    public static Class<?> _LocationRequest;
    private static Method createMethod;
    private static Method setPriorityMethod;
    private static Method setIntervalMethod;

    private Object request;
}
