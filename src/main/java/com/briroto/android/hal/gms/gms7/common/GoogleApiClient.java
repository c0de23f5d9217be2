/*
 * Drives the legacy Play services GoogleApiClient through reflection. init resolves the client,
 * its Builder, and the PendingResult, Status and ResultCallback types into static fields once, and
 * everything else depends on them. create chains the Builder to add an Api object plus connection
 * and failure listeners, bridged by proxies from GooglePlayServicesClient, then wraps the built
 * library client. connect and disconnect forward to that client. Pending results can either be
 * awaited synchronously for a status code, or given a proxy callback that reports the code to an
 * OnStatusCallbackListener. Failures are swallowed throughout and show up as null, a fallback code
 * or no effect.
 */
package com.briroto.android.hal.gms.gms7.common;

import android.content.Context;

import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

public class GoogleApiClient
{
    //========================================================================
    // Members
    //========================================================================

    public static Class<?> _GoogleApiClient;
    private static Class<?> pendingResultClass;
    private static Class<?> resultCallbackClass;
    private static Class<?> statusClass;

    private static Method connectMethod;
    private static Method disconnectMethod;
    private static Method awaitMethod;
    private static Method getStatusCodeMethod;
    private static Method isSuccessMethod;
    private static Method onResultMethod;
    private static Method setResultCallbackMethod;
    private static Method equalsMethod;
    private static Method hashCodeMethod;

    /**
     * The library client built by Builder.build and wrapped unchanged.
     */
    private Object client;

    //========================================================================
    // Inner Classes
    //========================================================================

    public interface OnStatusCallbackListener
    {
        /**
         * Receives the status code taken from the Status passed to the library callback.
         */
        public void onResult(int result);
    }

    /**
     * Wraps the library builder. Each add method returns this for chaining even when its
     * reflective call fails, and build returns null on failure.
     */
    public static class Builder
    {
        public static Class<?> _class;
        public static Class<?> _Api;

        private static Constructor<?> builderConstructor;
        private static Method addConnectionCallbacksMethod;
        private static Method addOnConnectionFailedListenerMethod;
        private static Method addApiMethod;
        private static Method buildMethod;

        private Object builder;

        public Builder(Context paramContext)
        {
            try {
                // If init did not find the constructor, builder stays null and every later call on
                // it fails silently, so build returns null.
                builder = builderConstructor.newInstance(paramContext);
            }
            catch (Throwable ignore)
            {
            }
        }

        public Builder addConnectionCallbacks(com.briroto.android.hal.gms.common.GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks)
        {
            try
            {
                // The app's callbacks are adapted through a proxy from GooglePlayServicesClient
                // that implements the library interface.
                addConnectionCallbacksMethod.invoke(this.builder, GooglePlayServicesClient.ConnectionCallbacksProxy.create(connectionCallbacks));
            }
            catch (Throwable ignore)
            {
            }
            return this;
        }

        public Builder addOnConnectionFailedListener(com.briroto.android.hal.gms.common.GooglePlayServicesClient.OnConnectionFailedListener paramOnConnectionFailedListener)
        {
            try
            {
                addOnConnectionFailedListenerMethod.invoke(this.builder, GooglePlayServicesClient.OnConnectionFailedListenerProxy.create(paramOnConnectionFailedListener));
            }
            catch (Throwable ignore)
            {
            }

            return this;
        }

        public Builder addApi(Object api)
        {
            try
            {
                addApiMethod.invoke(this.builder, api);
            }
            catch (Throwable ignore)
            {
            }

            return this;
        }

        public GoogleApiClient build()
        {
            try
            {
                // The built library client is wrapped in a new GoogleApiClient through the
                // protected constructor.
                return new GoogleApiClient(buildMethod.invoke(this.builder));
            }
            catch (Throwable ignore)
            {
            }
            return null;
        }
    }

    //========================================================================
    // Class methods
    //========================================================================

    public static int awaitPendingResultStatus(Object pendingResult)
    {
        try
        {
            // await blocks the calling thread until the pending result arrives.
            Object infoObj = awaitMethod.invoke(pendingResult);
            // Works only if the awaited result is a Status. Any other object makes invoke throw,
            // and the fallback code is returned.
            return (Integer) getStatusCodeMethod.invoke(infoObj);
        }
        catch (Throwable e)
        {
        }

        // Fallback status code returned for any failure, including a missing init.
        return 13;
    }

    public static GoogleApiClient create(Context context, Object api, com.briroto.android.hal.gms.common.GooglePlayServicesClient.ConnectionCallbacks callbacks, com.briroto.android.hal.gms.common.GooglePlayServicesClient.OnConnectionFailedListener listener)
    {
        try
        {
            // The order is api, callbacks, failure listener, then build. The chain continues past
            // failing steps because each step returns the builder.
            return new Builder(context).addApi(api).addConnectionCallbacks(callbacks).addOnConnectionFailedListener(listener).build();
        }
        catch (Throwable ignore)
        {
        }

        return null;
    }

    public static void init()
    {
        // Runs once. A non-null client class means a previous call got at least this far, so later
        // calls return at once even if a later lookup failed.
        if (_GoogleApiClient != null)
        {
            return;
        }
        try
        {
            _GoogleApiClient = Class.forName("com.google.android.gms.common.api.GoogleApiClient");
            connectMethod = _GoogleApiClient.getMethod("connect");
            disconnectMethod = _GoogleApiClient.getMethod("disconnect");
            pendingResultClass = Class.forName("com.google.android.gms.common.api.PendingResult");
            resultCallbackClass = ResultCallback.class;
            statusClass = Class.forName("com.google.android.gms.common.api.Status");
            awaitMethod = pendingResultClass.getMethod("await");
            setResultCallbackMethod = pendingResultClass.getMethod("setResultCallback", resultCallbackClass);
            getStatusCodeMethod = statusClass.getMethod("getStatusCode");
            isSuccessMethod = statusClass.getMethod("isSuccess");
            resultCallbackClass.getMethods();
            // onResult is looked up with a Result parameter, and StatusCallbackHandler matches
            // incoming calls against this Method.
            onResultMethod = resultCallbackClass.getMethod("onResult", new Class[]{Result.class});
            hashCodeMethod = Object.class.getMethod("hashCode");
            equalsMethod = Object.class.getMethod("equals", Object.class);

            // The nested Builder class is named with the $ separator that Class.forName requires.
            Builder._class = Class.forName("com.google.android.gms.common.api.GoogleApiClient$Builder");
            Builder.builderConstructor = Builder._class.getConstructor(Context.class);
            Builder._Api = Class.forName("com.google.android.gms.common.api.Api");
            Builder.addApiMethod = Builder._class.getMethod("addApi", Builder._Api);
            // The listener parameter types come from GooglePlayServicesClient's static fields, so
            // those must be set before this runs.
            Builder.addConnectionCallbacksMethod = Builder._class.getMethod("addConnectionCallbacks", GooglePlayServicesClient.connectionCallbacksClass);
            Builder.addOnConnectionFailedListenerMethod = Builder._class.getMethod("addOnConnectionFailedListener", GooglePlayServicesClient.onConnectionFailedListenerClass);
            Builder.buildMethod = Builder._class.getMethod("build");
        }
        catch (Throwable ignore)
        {
        }
    }

    public static void setCallbackPendingResultStatus(Object pendingResult, OnStatusCallbackListener callback)
    {
        try
        {
            // The pending result gets a fresh proxy, and the listener receives the status code
            // when the library calls onResult.
            setResultCallbackMethod.invoke(pendingResult, StatusCallbackHandler.create(callback));
        }
        catch (Throwable ignore)
        {
        }
    }

    public static boolean isSupported()
    {
        // True once init has found the client class, even if later lookups failed.
        return _GoogleApiClient != null;
    }

    //========================================================================
    // Methods
    //========================================================================

    protected GoogleApiClient(Object client)
    {
        this.client = client;
    }

    public void connect()
    {
        try
        {
            connectMethod.invoke(client);
        }
        catch (Throwable ignore)
        {
        }
    }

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

    /**
     * Exposes the wrapped library client unchanged.
     */
    public Object getSelf()
    {
        return client;
    }

    //========================================================================
    // Inner Classes
    //========================================================================

    private static class StatusCallbackHandler implements InvocationHandler
    {
        /**
         * The listener that receives status codes. It also decides the proxy's equals and
         * hashCode.
         */
        private OnStatusCallbackListener listener;

        private StatusCallbackHandler(OnStatusCallbackListener paramOnStatusCallbackListener)
        {
            this.listener = paramOnStatusCallbackListener;
        }

        public static Object create(OnStatusCallbackListener listener)
        {
            return Proxy.newProxyInstance(resultCallbackClass.getClassLoader(), new Class[]{resultCallbackClass}, new StatusCallbackHandler(listener));
        }

        public Object invoke(Object object, Method method, Object[] args)
                throws Throwable
        {
            try
            {
                // onResult passes the status code of its first argument to the listener as an int status.
                if (method.equals(onResultMethod))
                {
                    listener.onResult(((Integer) getStatusCodeMethod.invoke(args[0])).intValue());
                }
                else if (method.equals(hashCodeMethod))
                {
                    // hashCode and equals follow the wrapped listener, so two proxies over the
                    // same listener compare equal.
                    return listener.hashCode();
                }
                else if (method.equals(equalsMethod))
                {
                    try
                    {
                        // A non-proxy argument or a different handler type throws here, and equals
                        // answers false.
                        StatusCallbackHandler other = (StatusCallbackHandler) Proxy.getInvocationHandler(args[0]);
                        return listener.equals(other.listener);
                    }
                    catch (Exception e)
                    {
                        return Boolean.FALSE;
                    }
                }
                else
                {
                    return method.invoke(resultCallbackClass, args);
                }
            }
            catch (Throwable e)
            {
            }

            // onResult has no return value, and null is also what any swallowed failure returns.
            return null;
        }
    }
}
