package com.briroto.android.hal.gms.gms11.location;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Reflection helpers for the Play services GeofencingRequest. init() must succeed before a Builder
 * can build a real request.
 */
public class GeofencingRequest
{
    /**
     * Reflective GeofencingRequest.Builder; build() returns the Play services request, or null
     * when it could not be made.
     */
    public static class Builder
    {
        public Builder()
        {
            try
            {
                // Fails when init() hasn't succeeded. builder then stays null, and build() returns
                // null.
                builder = builderConstructor.newInstance();
            }
            catch (Throwable ignore)
            {
            }
        }

        /**
         * Takes Play services Geofence objects (see Geofence.self()).
         */
        public Builder addGeofences(List<?> geofences)
        {
            try
            {
                // A failure is swallowed, so the request is built without these geofences.
                addGeofencesMethod.invoke(builder, geofences);
            }
            catch (Throwable ignore)
            {
            }
            return this;
        }

        public Object build()
        {
            try
            {
                return buildMethod.invoke(builder);
            }
            catch (Throwable ignore)
            {
            }
            return null;
        }

        private Object builder;
    }

    /**
     * False when a class or method is missing. Fields set before the failure keep their values.
     */
    public static boolean init()
    {
        try
        {
            // Resolved before the version 11 location client's init() runs.
            _GeofencingRequest = Class.forName("com.google.android.gms.location.GeofencingRequest");
            Class<?> builderClass = Class.forName("com.google.android.gms.location.GeofencingRequest$Builder");
            builderConstructor = builderClass.getConstructor();
            addGeofencesMethod = builderClass.getMethod("addGeofences", List.class);
            buildMethod = builderClass.getMethod("build");
            return true;
        }
        catch (Throwable ignore)
        {
        }
        return false;
    }

    public static Class<?> _GeofencingRequest;
    private static Constructor<?> builderConstructor;
    private static Method addGeofencesMethod;
    private static Method buildMethod;
}
