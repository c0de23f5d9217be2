package com.briroto.android.hal.gms.location;

import android.content.Intent;

import java.lang.reflect.Method;

/**
 * Reflection wrapper around a Play services ActivityRecognitionResult carried by an intent.
 * init() must succeed first; without it no intent has a result.
 */
public class ActivityRecognitionResult
{
    /**
     * False when the class or any method is missing. Lookups that succeeded before the failure
     * stay set.
     */
    public static boolean init()
    {
        try
        {
            _ActivityRecognitionResult = Class.forName("com.google.android.gms.location.ActivityRecognitionResult");
            hasResultMethod = _ActivityRecognitionResult.getMethod("hasResult", Intent.class);
            extractResultMethod = _ActivityRecognitionResult.getMethod("extractResult", Intent.class);
            getMostProbableActivityMethod = _ActivityRecognitionResult.getMethod("getMostProbableActivity");
            return true;
        }
        catch (Throwable ignore)
        {
        }
        return false;
    }

    public static boolean hasResult(Intent intent)
    {
        // Any failure, including init() not having succeeded, reports no result.
        try
        {
            // Static method: the receiver argument is ignored.
            return (Boolean)hasResultMethod.invoke(null, intent);
        }
        catch (Throwable ignore)
        {
        }
        return false;
    }

    /**
     * Null when the intent carries no result or it can't be read.
     */
    public static ActivityRecognitionResult extractResult(Intent intent)
    {
        try
        {
            // A static method, like hasResult. Returns null when the intent carries no result.
            Object result = extractResultMethod.invoke(null, intent);
            if (null != result)
            {
                // Wrapped so that callers never handle Play services types.
                return new ActivityRecognitionResult(result);
            }
        }
        catch (Throwable ignore)
        {
        }
        return null;
    }

    private ActivityRecognitionResult(Object result)
    {
        this.result = result;
    }

    /**
     * Null when the activity can't be read.
     */
    public DetectedActivity getMostProbableActivity()
    {
        try
        {
            // Null when Play services reports no activity.
            Object activity = getMostProbableActivityMethod.invoke(result);
            if (null != activity)
            {
                return new DetectedActivity(activity);
            }
        }
        catch (Throwable ignore)
        {
        }
        return null;
    }

    public static Class<?> _ActivityRecognitionResult;
    private static Method hasResultMethod;
    private static Method extractResultMethod;
    private static Method getMostProbableActivityMethod;

    private Object result;
}
