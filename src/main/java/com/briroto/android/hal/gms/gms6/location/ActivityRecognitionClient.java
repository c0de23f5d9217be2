/*
 * Drives the Play services activity recognition client through reflection, so the calling code has
 * no compile-time link to that library. init() loads the client class, its constructor and its
 * four calls once into static fields. Each instance then builds one client object and forwards
 * connect, disconnect and update requests to it. Every call swallows failures, so before init()
 * succeeds, or when construction failed, calls do nothing. Connection events come back through the
 * proxies made by GooglePlayServicesClient.
 */
package com.briroto.android.hal.gms.gms6.location;

import android.app.PendingIntent;
import android.content.Context;

import com.briroto.android.hal.gms.common.GooglePlayServicesClient;
import com.briroto.android.hal.gms.location.ActivityRecognitionResult;
import com.briroto.android.hal.gms.location.DetectedActivity;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

public class ActivityRecognitionClient extends com.briroto.android.hal.gms.location.ActivityRecognitionClient
{
    public ActivityRecognitionClient(Context context,
                                     GooglePlayServicesClient.ConnectionCallbacks callbacks,
                                     GooglePlayServicesClient.OnConnectionFailedListener listener)
    {
        try
        {
            // The library callbacks are wrapped in dynamic proxies because the Play constructor
            // takes its own interface types. If anything fails, client stays null.
            client = clientConstructor.newInstance(
                context,
                com.briroto.android.hal.gms.gms6.common.GooglePlayServicesClient.ConnectionCallbacksProxy.create(callbacks),
                com.briroto.android.hal.gms.gms6.common.GooglePlayServicesClient.OnConnectionFailedListenerProxy.create(listener)
            );
        }
        catch (Throwable ignore)
        {
        }
    }

    @Override
    public void connect()
    {
        try
        {
            // With a null client or an unresolved method, invoke throws and the call silently does
            // nothing.
            connectMethod.invoke(client);
        }
        catch (Throwable ignore)
        {
        }
    }

    @Override
    public void disconnect()
    {
        try
        {
            disconnectMethod.invoke(client);
        }
        catch (Throwable ignore)
        {
        }
    }

    @Override
    public void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent)
    {
        try
        {
            // The long argument is boxed for invoke and unboxed again to match the resolved long
            // parameter.
            requestActivityUpdatesMethod.invoke(client, detectionIntervalMillis, callbackIntent);
        }
        catch (Throwable ignore)
        {
        }
    }

    @Override
    public void removeActivityUpdates(PendingIntent callbackIntent)
    {
        try
        {
            removeActivityUpdatesMethod.invoke(client, callbackIntent);
        }
        catch (Throwable ignore)
        {
        }
    }

    /**
     * Reflects only whether init() loaded the client class; the context is not consulted.
     */
    public static boolean isSupported(Context context)
    {
        return (null != clientClass);
    }

    public static boolean init()
    {
        try
        {
            // The detected-activity and result wrappers are initialised first, and their results
            // are ignored. A failed lookup below leaves the later fields null and returns false.
            DetectedActivity.init();
            ActivityRecognitionResult.init();

            clientClass = Class.forName("com.google.android.gms.location.ActivityRecognitionClient");
            // Needs GooglePlayServicesClient.init() to have loaded both callback interfaces
            // already; otherwise this lookup fails.
            clientConstructor = clientClass.getConstructor(Context.class,
                                                           com.briroto.android.hal.gms.gms6.common.GooglePlayServicesClient._ConnectionCallbacks,
                                                           com.briroto.android.hal.gms.gms6.common.GooglePlayServicesClient._OnConnectionFailedListener);
            connectMethod = clientClass.getMethod("connect");
            disconnectMethod = clientClass.getMethod("disconnect");
            requestActivityUpdatesMethod = clientClass.getMethod("requestActivityUpdates", long.class, PendingIntent.class);
            removeActivityUpdatesMethod = clientClass.getMethod("removeActivityUpdates", PendingIntent.class);

            return true;
        }
        catch (Throwable ignore)
        {
        }

        return false;
    }

    private static Class<?> clientClass;
    private static Constructor<?> clientConstructor;
    private static Method connectMethod;
    private static Method disconnectMethod;
    private static Method requestActivityUpdatesMethod;
    private static Method removeActivityUpdatesMethod;

    private static Object unusedHolder;

    /**
     * The Play client object built by the constructor, or null if construction failed.
     */
    private Object client = null;
}
