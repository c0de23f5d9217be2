package com.briroto.android.hal.gms.location;

import java.lang.reflect.Method;

/**
 * Reflection wrapper around a Play services DetectedActivity. init() must succeed before the
 * getters can read a real value.
 */
public class DetectedActivity
{
    /**
     * False when the class or a method is missing. The getters then return their defaults.
     */
    public static boolean init()
    {
        try
        {
            _DetectedActivity = Class.forName("com.google.android.gms.location.DetectedActivity");
            getTypeMethod = _DetectedActivity.getMethod("getType");
            getConfidenceMethod = _DetectedActivity.getMethod("getConfidence");
            return true;
        }
        catch (Throwable ignore)
        {
        }
        return false;
    }

    /**
     * activity is not checked here. The wrong kind of object only shows up as the getters'
     * defaults.
     */
    public DetectedActivity(Object activity)
    {
        this.activity = activity;
    }

    /**
     * The Play services activity type; 4 (unknown) when it can't be read.
     */
    public int getType()
    {
        try
        {
            return (Integer)getTypeMethod.invoke(activity);
        }
        catch (Throwable ignore)
        {
        }
        return 4;
    }

    /**
     * Confidence from 0 to 100; 0 when it can't be read.
     */
    public int getConfidence()
    {
        try
        {
            return (Integer)getConfidenceMethod.invoke(activity);
        }
        catch (Throwable ignore)
        {
        }
        return 0;
    }

    public static Class<?> _DetectedActivity;
    private static Method getTypeMethod;
    private static Method getConfidenceMethod;

    private Object activity;
}
