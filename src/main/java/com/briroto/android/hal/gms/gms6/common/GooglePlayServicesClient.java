/*
 * Bridges the library's connection callback interfaces to the Play services ones, which are loaded
 * by name at run time. init() resolves the callback interfaces and their methods. It then
 * initialises ConnectionResult and the activity recognition and location clients, whose
 * constructor lookups depend on them. Each proxy class builds a dynamic proxy that implements a
 * Play services interface and forwards calls to a library listener, wrapping raw results where
 * needed. init() must succeed before any create() call, because the proxies read the class fields
 * it fills.
 */
package com.briroto.android.hal.gms.gms6.common;

import android.os.Bundle;

import com.briroto.android.hal.gms.gms6.location.ActivityRecognitionClient;
import com.briroto.android.hal.gms.gms6.location.LocationClient;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class GooglePlayServicesClient extends com.briroto.android.hal.gms.common.GooglePlayServicesClient
{
    public static class ConnectionCallbacksProxy implements InvocationHandler
    {
        public static Object create(GooglePlayServicesClient.ConnectionCallbacks listener)
        {
            // Uses the loaded interface's class loader so the proxy implements the same interface
            // type the Play code expects. A null _ConnectionCallbacks, meaning init() did not load
            // it, makes this throw.
            return Proxy.newProxyInstance(_ConnectionCallbacks.getClassLoader(),
                                          new Class[] { _ConnectionCallbacks },
                                          new ConnectionCallbacksProxy(listener));
        }

        private ConnectionCallbacksProxy(GooglePlayServicesClient.ConnectionCallbacks listener)
        {
            delegate = listener;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            try
            {
                // Calls are matched by equality against the methods resolved in init(). Any other
                // method is invoked reflectively on the delegate. Failures, including exceptions
                // thrown by the delegate, are swallowed and yield null.
                if (method.equals(onConnectedMethod))
                {
                    delegate.onConnected((Bundle)args[0]);
                }
                else if (method.equals(onDisconnectedMethod))
                {
                    delegate.onDisconnected();
                }
                else
                {
                    return method.invoke(delegate, args);
                }
            }
            catch (Throwable ignore)
            {
            }

            return null;
        }

        private ConnectionCallbacks delegate;
    }

    public static class OnConnectionFailedListenerProxy implements InvocationHandler
    {
        public static Object create(GooglePlayServicesClient.OnConnectionFailedListener listener)
        {
            return Proxy.newProxyInstance(_OnConnectionFailedListener.getClassLoader(),
                                          new Class[] { _OnConnectionFailedListener },
                                          new OnConnectionFailedListenerProxy(listener));
        }

        private OnConnectionFailedListenerProxy(GooglePlayServicesClient.OnConnectionFailedListener listener)
        {
            delegate = listener;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            try
            {
                if (method.equals(onConnectionFailedMethod))
                {
                    // The raw Play result is wrapped so the library listener only ever sees the
                    // library's ConnectionResult type.
                    delegate.onConnectionFailed(new ConnectionResult(args[0]));
                }
                else
                {
                    return method.invoke(delegate, args);
                }
            }
            catch (Throwable ignore)
            {
            }

            return null;
        }

        private OnConnectionFailedListener delegate;
    }

    public static boolean init()
    {
        try
        {
            // Runs first because the onConnectionFailed lookup below takes
            // ConnectionResult._ConnectionResult as its parameter type. Its return value is
            // ignored.
            ConnectionResult.init();

            _ConnectionCallbacks = Class.forName("com.google.android.gms.common.GooglePlayServicesClient$ConnectionCallbacks");
            onConnectedMethod = _ConnectionCallbacks.getMethod("onConnected", Bundle.class);
            onDisconnectedMethod = _ConnectionCallbacks.getMethod("onDisconnected");

            _OnConnectionFailedListener = Class.forName("com.google.android.gms.common.GooglePlayServicesClient$OnConnectionFailedListener");
            onConnectionFailedMethod = _OnConnectionFailedListener.getMethod("onConnectionFailed", ConnectionResult._ConnectionResult);

            // Initialised last because their constructor lookups use the two interface fields set
            // above. Their results do not change what this method returns.
            ActivityRecognitionClient.init();
            LocationClient.init();

            return true;
        }
        catch (Throwable ignore)
        {
        }

        return false;
    }

    /**
     * Set by init() and read by the location wrappers when they look up client constructors. They
     * stay null until loaded.
     */
    public static Class<?> _ConnectionCallbacks;
    public static Class<?> _OnConnectionFailedListener;

    private static Method onConnectedMethod;
    private static Method onDisconnectedMethod;
    private static Method onConnectionFailedMethod;
}
