package com.briroto.android.hal.gms.gms7.common;

import android.os.Bundle;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * Presents our connection callbacks as the GoogleApiClient callback interfaces resolved at run
 * time. init() must succeed before the proxies can be created.
 */
public class GooglePlayServicesClient extends com.briroto.android.hal.gms.common.GooglePlayServicesClient
{
    /**
     * Play services' GoogleApiClient.ConnectionCallbacks.CAUSE_NETWORK_LOST.
     */
    private static final int CAUSE_NETWORK_LOST = 2;

    /**
     * InvocationHandler behind a dynamic proxy of GoogleApiClient.ConnectionCallbacks.
     */
    public static class ConnectionCallbacksProxy implements InvocationHandler
    {
        public static Object create(ConnectionCallbacks listener)
        {
            // The proxy is defined in the Play services class loader, which must be able to see
            // the interface it implements.
            return Proxy.newProxyInstance(connectionCallbacksClass.getClassLoader(),
                                          new Class[] { connectionCallbacksClass },
                                          new ConnectionCallbacksProxy(listener));
        }

        private ConnectionCallbacksProxy(ConnectionCallbacks listener)
        {
            delegate = listener;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            // A listener failure never reaches the Play services caller.
            try
            {
                // Compared with the Method objects resolved in init(). Calls on the proxy arrive
                // with the interface's own Method.
                if (method.equals(onConnectedMethod))
                {
                    delegate.onConnected((Bundle)args[0]);
                }
                else if (method.equals(onConnectionSuspendedMethod))
                {
                    // A lost network may come back by itself; any other cause is a disconnect.
                    if (CAUSE_NETWORK_LOST == (Integer)args[0])
                    {
                        delegate.onNetworkLost();
                    }
                    else
                    {
                        delegate.onDisconnected();
                    }
                }
                else
                {
                    // Object methods such as equals, hashCode and toString run on the delegate.
                    return method.invoke(delegate, args);
                }
            }
            catch (Throwable ignore)
            {
            }
            // The callbacks are void, so null is their result.
            return null;
        }

        private ConnectionCallbacks delegate;
    }

    /**
     * The raw Play services result is wrapped in our ConnectionResult before it reaches the
     * delegate.
     */
    public static class OnConnectionFailedListenerProxy implements InvocationHandler
    {
        public static Object create(OnConnectionFailedListener listener)
        {
            return Proxy.newProxyInstance(onConnectionFailedListenerClass.getClassLoader(),
                                          new Class[] { onConnectionFailedListenerClass },
                                          new OnConnectionFailedListenerProxy(listener));
        }

        private OnConnectionFailedListenerProxy(OnConnectionFailedListener listener)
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
                    // args[0] is the raw Play services ConnectionResult.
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

    /**
     * False when any class or method is missing. Both create() methods need the class fields set.
     */
    public static boolean init()
    {
        try
        {
            // Must run first: the onConnectionFailed lookup takes its resolved class.
            ConnectionResult.init();

            connectionCallbacksClass = Class.forName("com.google.android.gms.common.api.GoogleApiClient$ConnectionCallbacks");
            onConnectedMethod = connectionCallbacksClass.getMethod("onConnected", Bundle.class);
            onConnectionSuspendedMethod = connectionCallbacksClass.getMethod("onConnectionSuspended", int.class);

            onConnectionFailedListenerClass = Class.forName("com.google.android.gms.common.api.GoogleApiClient$OnConnectionFailedListener");
            // The parameter type is the Play services ConnectionResult class resolved above.
            onConnectionFailedMethod = onConnectionFailedListenerClass.getMethod("onConnectionFailed", ConnectionResult._ConnectionResult);
            return true;
        }
        catch (Throwable ignore)
        {
        }
        return false;
    }

    public static Class<?> connectionCallbacksClass;
    public static Class<?> onConnectionFailedListenerClass;

    private static Method onConnectedMethod;
    private static Method onConnectionSuspendedMethod;
    private static Method onConnectionFailedMethod;
}
