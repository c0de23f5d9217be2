/*
 * Wraps the Play services location client, loaded by reflection, behind the library's location
 * client type. It covers location updates, the last location, and adding and removing geofences.
 * init() resolves the listener interfaces, the client constructor and the client methods into
 * static fields. Each instance holds one client object and forwards calls to it, swallowing all
 * failures. Library listeners are wrapped in dynamic proxies that implement the Play listener
 * interfaces and route callbacks back. GeofencingEvent reads a geofence broadcast Intent through
 * static methods of the client class.
 */
package com.briroto.android.hal.gms.gms6.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.briroto.android.hal.gms.common.GooglePlayServicesClient;
import com.briroto.android.hal.gms.location.Geofence;
import com.briroto.android.hal.gms.location.LocationListener;
import com.briroto.android.hal.gms.location.LocationRequest;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

public class LocationClient extends com.briroto.android.hal.gms.location.LocationClient
{
    /**
     * Requires GooglePlayServicesClient.init() and this class's init() to have run, since both the
     * callback proxies and clientConstructor come from them.
     */
    public LocationClient(Context context,
                          GooglePlayServicesClient.ConnectionCallbacks callbacks,
                          GooglePlayServicesClient.OnConnectionFailedListener listener)
    {
        try
        {
            // If the proxies or the constructor call fail, client stays null and every later call
            // does nothing or returns null.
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
            // Fails silently when the client or the method is null; connection results arrive
            // asynchronously through the proxied callbacks.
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
    public void requestLocationUpdates(LocationRequest request, LocationListener listener)
    {
        try
        {
            // request.getRequest() supplies the underlying Play request object. A fresh listener
            // proxy is built on each call, so this proxy and the one built for removal are
            // distinct objects.
            requestLocationUpdatesMethod.invoke(client, request.getRequest(), LocationListenerHandler.create(listener));
        }
        catch (Throwable ignore)
        {
        }
    }

    @Override
    public void removeLocationUpdates(LocationListener listener)
    {
        try
        {
            // This proxy is new, but LocationListenerHandler answers equals and hashCode from the
            // wrapped listener. It therefore compares equal to the proxy registered earlier for
            // the same LocationListener, which is what the client can use to match them.
            removeLocationUpdatesMethod.invoke(client, LocationListenerHandler.create(listener));
        }
        catch (Throwable ignore)
        {
        }
    }

    @Override
    public Location getLastLocation()
    {
        try
        {
            // Null when the invocation fails or the client itself returns null.
            return (Location)getLastLocationMethod.invoke(client);
        }
        catch (Throwable ignore)
        {
        }

        return null;
    }

    @Override
    public void addGeofences(List<Geofence> geofences, PendingIntent pi, OnAddGeofencesResultListener listener)
    {
        try
        {
            // Each library Geofence is unwrapped through self() into its Play object, so three
            // geofences give a three-element Vector. A Vector is a List, which matches the
            // resolved parameter type. A null list throws, and the whole call does nothing.
            Vector<Object> v = new Vector<Object>(geofences.size());

            for (Geofence g : geofences)
            {
                v.addElement(g.self());
            }

            Object o = OnAddGeofencesResultListenerProxy.create(listener);
            addGeofencesMethod.invoke(client, v, pi, o);
        }
        catch (Throwable ignore)
        {
        }
    }

    @Override
    public void removeGeofences(List<String> geofenceRequestIds, OnRemoveGeofencesResultListener listener)
    {
        try
        {
            Object o = OnRemoveGeofencesResultListenerProxy.create(listener);
            // The id list is passed through unchanged. The outcome arrives via
            // onRemoveGeofencesByRequestIdsResult on the proxy.
            removeGeofencesByIdsMethod.invoke(client, geofenceRequestIds, o);
        }
        catch (Throwable ignore)
        {
        }
    }

    @Override
    public void removeGeofences(PendingIntent pi, OnRemoveGeofencesResultListener listener)
    {
        try
        {
            Object o = OnRemoveGeofencesResultListenerProxy.create(listener);
            removeGeofencesByIntentMethod.invoke(client, pi, o);
        }
        catch (Throwable ignore)
        {
        }
    }

    public static boolean isGeofencingSupported(Context context)
    {
        // init() stops at the first failed lookup, and addGeofencesMethod is resolved after the
        // listener interfaces and the update methods. A non-null value therefore also implies
        // those lookups succeeded.
        return (null != clientClass) && (null != addGeofencesMethod);
    }

    public static boolean isLocationSupported(Context context)
    {
        // requestLocationUpdates is resolved before the geofencing methods, so this can be true
        // while isGeofencingSupported is false.
        return (null != clientClass) && (null != requestLocationUpdatesMethod);
    }

    public static boolean isSupported(Context context)
    {
        // True once the client class loaded, even if later method lookups failed.
        return (null != clientClass);
    }

    public static boolean init()
    {
        try
        {
            // The listener interfaces are resolved before the client class because the client
            // method signatures below take them as parameter types. Any failure skips all
            // remaining lookups.
            locationListenerClass = Class.forName("com.google.android.gms.location.LocationListener");

            onLocationChangedMethod = locationListenerClass.getMethod("onLocationChanged", Location.class);
            // Object's hashCode and equals are kept so LocationListenerHandler can recognise those
            // calls arriving on its proxy.
            hashCodeMethod = Object.class.getMethod("hashCode");
            equalsMethod = Object.class.getMethod("equals", Object.class);

            addGeofencesListenerClass = Class.forName("com.google.android.gms.location.LocationClient$OnAddGeofencesResultListener");
            onAddGeofencesResultMethod = addGeofencesListenerClass.getMethod("onAddGeofencesResult", int.class, String[].class);

            removeGeofencesListenerClass = Class.forName("com.google.android.gms.location.LocationClient$OnRemoveGeofencesResultListener");
            onRemoveByIntentResultMethod = removeGeofencesListenerClass.getMethod("onRemoveGeofencesByPendingIntentResult",
                                                                                  int.class,
                                                                                  PendingIntent.class);
            onRemoveByIdsResultMethod = removeGeofencesListenerClass.getMethod("onRemoveGeofencesByRequestIdsResult",
                                                                               int.class,
                                                                               String[].class);

            clientClass = Class.forName("com.google.android.gms.location.LocationClient");
            clientConstructor = clientClass.getConstructor(Context.class,
                                                           com.briroto.android.hal.gms.gms6.common.GooglePlayServicesClient._ConnectionCallbacks,
                                                           com.briroto.android.hal.gms.gms6.common.GooglePlayServicesClient._OnConnectionFailedListener);
            connectMethod = clientClass.getMethod("connect");
            disconnectMethod = clientClass.getMethod("disconnect");
            // Needs LocationRequest._LocationRequest to have been loaded before this runs.
            requestLocationUpdatesMethod = clientClass.getMethod("requestLocationUpdates", LocationRequest._LocationRequest, locationListenerClass);
            removeLocationUpdatesMethod = clientClass.getMethod("removeLocationUpdates", locationListenerClass);
            getLastLocationMethod = clientClass.getMethod("getLastLocation");
            addGeofencesMethod = clientClass.getMethod("addGeofences", List.class, PendingIntent.class, addGeofencesListenerClass);
            removeGeofencesByIdsMethod = clientClass.getMethod("removeGeofences", List.class, removeGeofencesListenerClass);
            removeGeofencesByIntentMethod = clientClass.getMethod("removeGeofences", PendingIntent.class, removeGeofencesListenerClass);

            // These three are called with a null target by GeofencingEvent, so they are used as
            // static methods.
            hasErrorMethod = clientClass.getMethod("hasError", Intent.class);
            getGeofenceTransitionMethod = clientClass.getMethod("getGeofenceTransition", Intent.class);
            getTriggeringGeofencesMethod = clientClass.getMethod("getTriggeringGeofences", Intent.class);
        }
        catch (Throwable ignore)
        {
        }

        // Success means only that clientClass loaded. Later fields may still be null, which the
        // separate isLocationSupported and isGeofencingSupported checks tell apart.
        return (null != clientClass);
    }

    /**
     * Interprets a geofence broadcast Intent. Each getter returns a fixed fallback when its helper
     * call fails.
     */
    public static class GeofencingEvent implements com.briroto.android.hal.gms.location.LocationClient.GeofencingEvent
    {
        public GeofencingEvent(Intent intent)
        {
            _intent = intent;
        }

        @Override
        public boolean hasError()
        {
            try
            {
                return (Boolean)hasErrorMethod.invoke(null, _intent);
            }
            catch (Throwable ignore)
            {
            }

            // A failed call is reported as an error, so a broken lookup is never read as a valid
            // event.
            return true;
        }

        @Override
        public int getGeofenceTransition()
        {
            try
            {
                return (Integer)getGeofenceTransitionMethod.invoke(null, _intent);
            }
            catch (Throwable ignore)
            {
            }

            return 0;
        }

        @Override
        public List<Geofence> getTriggeringGeofences()
        {
            try
            {
                // Each raw Play geofence is wrapped in the library Geofence. If the helper returns
                // null, list.size() throws and the method returns null.
                List<Object> list = (List<Object>)getTriggeringGeofencesMethod.invoke(null, _intent);
                Vector<Geofence> result = new Vector<Geofence>(list.size());

                for (Object candidateGeofence : list)
                {
                    result.addElement(new Geofence(candidateGeofence));
                }

                return result;
            }
            catch (Throwable ignore)
            {
            }

            return null;
        }

        /**
         * The broadcast Intent handed to each static helper.
         */
        private Intent _intent;
    }

    public static class OnAddGeofencesResultListenerProxy implements InvocationHandler
    {
        public static Object create(OnAddGeofencesResultListener listener)
        {
            return Proxy.newProxyInstance(addGeofencesListenerClass.getClassLoader(),
                                          new Class[] { addGeofencesListenerClass },
                                          new OnAddGeofencesResultListenerProxy(listener));
        }

        private OnAddGeofencesResultListenerProxy(OnAddGeofencesResultListener listener)
        {
            delegate = listener;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            try
            {
                // For example, a status of 1 from the Play API reaches the delegate as 13, while
                // every other code, such as 0, is passed on unchanged.
                if (method.equals(onAddGeofencesResultMethod))
                {
                    // Here we must convert status code from the Google API to ours.
                    int statusCode = (Integer)args[0];
                    if (1 == statusCode)
                    {
                        statusCode = 13;
                    }

                    delegate.onAddGeofencesResult(statusCode);
                }
                else
                {
                    return method.invoke(locationListenerClass, args);
                }
            }
            catch (Throwable ignore)
            {
            }

            return null;
        }

        private OnAddGeofencesResultListener delegate;
    }

    public static class OnRemoveGeofencesResultListenerProxy implements InvocationHandler
    {
        public static Object create(OnRemoveGeofencesResultListener listener)
        {
            return Proxy.newProxyInstance(removeGeofencesListenerClass.getClassLoader(),
                                          new Class[] { removeGeofencesListenerClass },
                                          new OnRemoveGeofencesResultListenerProxy(listener));
        }

        private OnRemoveGeofencesResultListenerProxy(OnRemoveGeofencesResultListener listener)
        {
            delegate = listener;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            try
            {
                // The two result callbacks are told apart by comparing against the resolved
                // methods. The id array from the by-ids callback is not forwarded, only its status
                // code.
                if (method.equals(onRemoveByIntentResultMethod))
                {
                    delegate.onRemoveGeofencesByPendingIntentResult((Integer)args[0], (PendingIntent)args[1]);
                }
                else if (method.equals(onRemoveByIdsResultMethod))
                {
                    delegate.onRemoveGeofencesByRequestIdsResult((Integer)args[0]);
                }
                else
                {
                    return method.invoke(locationListenerClass, args);
                }
            }
            catch (Throwable ignore)
            {
            }

            return null;
        }

        private OnRemoveGeofencesResultListener delegate;
    }

    /**
     * Adapts a library LocationListener to the Play listener interface. hashCode and equals are
     * answered from the wrapped listener rather than the proxy, so separate proxies around the
     * same listener hash and compare alike.
     */
    public static class LocationListenerHandler implements InvocationHandler
    {
        public static Object create(LocationListener listener)
        {
            return Proxy.newProxyInstance(locationListenerClass.getClassLoader(),
                                          new Class[] { locationListenerClass },
                                          new LocationListenerHandler(listener));
        }

        private LocationListenerHandler(LocationListener listener)
        {
            delegate = listener;
        }

        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
        {
            try
            {
                if (method.equals(onLocationChangedMethod))
                {
                    delegate.onLocationChanged((Location)args[0]);
                }
                else if (method.equals(hashCodeMethod))
                {
                    // Returns the wrapped listener's hash, matching the equals rule below.
                    return delegate.hashCode();
                }
                else if (method.equals(equalsMethod))
                {
                    try
                    {
                        // The argument is expected to be another proxy built by this class. A
                        // null, a non-proxy, or a proxy with another handler throws, and that is
                        // treated as unequal.
                        LocationListenerHandler h = (LocationListenerHandler)Proxy.getInvocationHandler(args[0]);
                        return delegate.equals(h.delegate);
                    }
                    catch (Exception ignore)
                    {
                        return false;
                    }
                }
                else
                {
                    return method.invoke(locationListenerClass, args);
                }
            }
            catch (Throwable ignore)
            {
            }

            return null;
        }

        private LocationListener delegate;
    }

    /**
     * Shared by every instance and filled once by init(). Any of them may be null if its own
     * lookup, or an earlier one, failed.
     */
    private static Class<?> clientClass;
    private static Constructor<?> clientConstructor;
    private static Method connectMethod;
    private static Method disconnectMethod;
    private static Method requestLocationUpdatesMethod;
    private static Method removeLocationUpdatesMethod;
    private static Method getLastLocationMethod;
    private static Method addGeofencesMethod;
    private static Method removeGeofencesByIdsMethod;
    private static Method removeGeofencesByIntentMethod;

    private static Method hasErrorMethod;
    private static Method getGeofenceTransitionMethod;
    private static Method getTriggeringGeofencesMethod;

    /**
     * Listener interface types and callback methods the proxy classes use to build proxies and to
     * match incoming calls.
     */
    private static Class<?> locationListenerClass;
    private static Method onLocationChangedMethod;
    private static Method hashCodeMethod;
    private static Method equalsMethod;

    private static Class<?> addGeofencesListenerClass;
    private static Method onAddGeofencesResultMethod;
    private static Class<?> removeGeofencesListenerClass;
    private static Method onRemoveByIntentResultMethod;
    private static Method onRemoveByIdsResultMethod;

    /**
     * The Play client built by the constructor, or null if construction failed.
     */
    private Object client = null;
}
