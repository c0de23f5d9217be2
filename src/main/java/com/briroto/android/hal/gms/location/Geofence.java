package com.briroto.android.hal.gms.location;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Reflection wrapper around a Play services Geofence. init() must succeed before a Builder can
 * build a real one.
 */
public class Geofence
{
    /**
     * Reflective Geofence.Builder. Each setter does nothing if its call fails, and build() then
     * wraps whatever the Play services builder gives (null when it could not be made).
     */
    public static class Builder
    {
        /**
         * If init() has not succeeded, builderConstructor is null, so the call throws and builder
         * stays null. Every later call on this Builder then fails quietly.
         */
        public Builder()
        {
            try
            {
                builder = builderConstructor.newInstance();
            }
            catch (Throwable ignore)
            {
            }
        }

        public Builder setCircularRegion(double latitude, double longitude, float radius)
        {
            try
            {
                setCircularRegionMethod.invoke(builder, latitude, longitude, radius);
            }
            catch (Throwable ignore)
            {
            }
            return this;
        }

        public Builder setRequestId(String requestId)
        {
            try
            {
                setRequestIdMethod.invoke(builder, requestId);
            }
            catch (Throwable ignore)
            {
            }
            return this;
        }

        /**
         * A negative duration never expires.
         */
        public Builder setExpirationDuration(long durationMillis)
        {
            try
            {
                setExpirationDurationMethod.invoke(builder, durationMillis);
            }
            catch (Throwable ignore)
            {
            }
            return this;
        }

        /**
         * Bit set of transitions: 1 enter, 2 exit, 4 dwell.
         */
        public Builder setTransitionTypes(int transitionTypes)
        {
            try
            {
                setTransitionTypesMethod.invoke(builder, transitionTypes);
            }
            catch (Throwable ignore)
            {
            }
            return this;
        }

        public Geofence build()
        {
            // This starts as null so that a failed build still returns a Geofence, one whose
            // self() is null.
            Object geofence = null;
            try
            {
                geofence = buildMethod.invoke(builder);
            }
            catch (Throwable ignore)
            {
            }
            return new Geofence(geofence);
        }

        private Object builder;
    }

    /**
     * Resolves every Play services class and method in one pass and returns false if any is
     * missing. Fields found before the failure stay set.
     */
    public static boolean init()
    {
        try
        {
            _Geofence = Class.forName("com.google.android.gms.location.Geofence");
            getRequestIdMethod = _Geofence.getMethod("getRequestId");

            Class<?> builderClass = Class.forName("com.google.android.gms.location.Geofence$Builder");
            builderConstructor = builderClass.getConstructor();
            setCircularRegionMethod = builderClass.getMethod("setCircularRegion", double.class, double.class, float.class);
            setRequestIdMethod = builderClass.getMethod("setRequestId", String.class);
            setExpirationDurationMethod = builderClass.getMethod("setExpirationDuration", long.class);
            setTransitionTypesMethod = builderClass.getMethod("setTransitionTypes", int.class);
            // buildMethod is looked up last, so isSupported() sees it set only after every earlier
            // lookup has succeeded.
            buildMethod = builderClass.getMethod("build");
            return true;
        }
        catch (Throwable ignore)
        {
        }
        return false;
    }

    /**
     * True once init() has resolved the builder.
     */
    public static boolean isSupported()
    {
        return (null != buildMethod);
    }

    /**
     * Wraps a Play services Geofence object.
     */
    public Geofence(Object geofence)
    {
        this.geofence = geofence;
    }

    /**
     * The Play services object this wraps.
     */
    public Object self()
    {
        return geofence;
    }

    /**
     * Null when the id can't be read.
     */
    public String getRequestId()
    {
        try
        {
            // Any Throwable is swallowed here, including a null getter before init() and a wrapped
            // null object.
            return (String)getRequestIdMethod.invoke(geofence);
        }
        catch (Throwable ignore)
        {
        }
        return null;
    }

    /**
     * This is null until init() has loaded the class.
     */
    public static Class<?> _Geofence;
    private static Method getRequestIdMethod;
    private static Constructor<?> builderConstructor;
    private static Method setCircularRegionMethod;
    private static Method setRequestIdMethod;
    private static Method setExpirationDurationMethod;
    private static Method setTransitionTypesMethod;
    private static Method buildMethod;

    private Object geofence;
}
