/*
 * Connects the app's proximity-provider interface to a geofencing SDK that is reached only through
 * reflection, so its classes are looked up at run time and not linked. init resolves the SDK's
 * provider and event classes and their methods into static fields. Instances then call those
 * methods through the provider singleton, which is fetched again on each call. Each instance keeps
 * a table of monitored regions keyed by region id and adds and removes geofences in step with that
 * table. It also listens for local broadcasts, maps their geofence ids back to regions and passes
 * entries and exits to the listener.
 */
package com.briroto.android.hal.pathsense;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GProximityListener;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;

import java.lang.reflect.Method;

/**
 * Every SDK call goes through the static Method fields, so init must have succeeded first;
 * otherwise the invoke on a null Method throws inside the try blocks and is only logged.
 */
public class ProximityProviderPathSense implements GProximityProvider
{
    private static final String LOG_TAG = "ProximityProviderPS";

    private final Context context;
    private GHashtable<String, GRegion> regions;
    private GProximityListener listener;
    private InternalLocalPathSenseGeofenceReceiver geofenceReceiver;

    private static Class<?> providerClass;
    private static Method getInstanceMethod;
    private static Method addGeofenceMethod;
    private static Method removeGeofenceMethod;
    private static Method removeGeofencesMethod;

    private static Class<?> eventClass;
    private static Method fromIntentMethod;
    private static Method isEgressMethod;
    private static Method isIngressMethod;
    private static Method getGeofenceIdMethod;

    /**
     * Any failure, such as a missing class, a missing method or a linkage error, is caught and
     * gives false; fields resolved before the failing lookup keep their values.
     */
    public static boolean init() {
        try
        {
            providerClass = Class.forName("com.pathsense.android.sdk.location.PathsenseLocationProviderApi");
            getInstanceMethod = providerClass.getMethod("getInstance", Context.class);
            addGeofenceMethod = providerClass.getMethod("addGeofence", String.class, Double.TYPE, Double.TYPE, Integer.TYPE, Class.class);
            removeGeofenceMethod = providerClass.getMethod("removeGeofence", String.class);
            removeGeofencesMethod = providerClass.getMethod("removeGeofences");

            eventClass = Class.forName("com.pathsense.android.sdk.location.PathsenseGeofenceEvent");
            fromIntentMethod = eventClass.getMethod("fromIntent", Intent.class);
            isEgressMethod = eventClass.getMethod("isEgress");
            isIngressMethod = eventClass.getMethod("isIngress");
            getGeofenceIdMethod = eventClass.getMethod("getGeofenceId");

            return true;
        }
        catch (Throwable ex)
        {
            Log.d(LOG_TAG, ex.getMessage());
            return false;
        }
    }

    /**
     * Only the addGeofence lookup is checked, so this is true once init got that far, even if a
     * later lookup in init failed.
     */
    public static boolean isSupported() {
        return addGeofenceMethod != null;
    }

    public ProximityProviderPathSense(Context context) {
        this.context = context;
        regions = new GHashtable<String, GRegion>();

        // The receiver is an inner class, so it reads this instance's region table and listener
        // directly.
        geofenceReceiver = new InternalLocalPathSenseGeofenceReceiver();
        LocalBroadcastManager.getInstance(context).registerReceiver(geofenceReceiver,
                new IntentFilter(PathSenseGeofenceReceiver.ACTION));
    }

    @Override
    public GArray<GRegion> detachRegions() {
        // The copy is taken before the SDK call, so callers get the regions even when removal
        // throws; the table is cleared only after removal succeeds.
        GVector<GRegion> result = new GVector<GRegion>(regions.size());
        for (GRegion region : regions.values())
            result.addElement(region);
        try {
            // Method.invoke ignores the target argument for a static method, so the class passed
            // here has no effect on the call.
            Object provider = getInstanceMethod.invoke(providerClass, context);
            removeGeofencesMethod.invoke(provider);
            regions.clear();
        } catch (Throwable ex) {
            Log.d(LOG_TAG, String.valueOf(ex), ex);
        }
        return result;
    }

    @Override
    public void locationChanged(GLocation location) {}

    @Override
    public void setProximityListener(GProximityListener listener) {
        this.listener = listener;
    }

    @Override
    public void startMonitoring(GRegion region) {
        if (region != null && !regions.contains(region)) {
            // The region is recorded before the SDK call, so it stays in the table if the call
            // throws.
            regions.put(region.getId(), region);

            try {
                Object provider = getInstanceMethod.invoke(providerClass, context);
                // Reflection unboxes latitude and longitude to match the double parameters
                // resolved in init, and the radius is cast to int to match the int parameter.
                addGeofenceMethod.invoke(provider,
                        region.getId(),
                        region.getLatitude(),
                        region.getLongitude(),
                        (int)region.getRadius(),
                        PathSenseGeofenceReceiver.class);
            } catch (Throwable ex) {
                Log.d(LOG_TAG, String.valueOf(ex), ex);
            }
        }
    }

    @Override
    public void stopMonitoring(GRegion region) {
        if (region != null && regions.contains(region)) {
            try {
                Object provider = getInstanceMethod.invoke(providerClass, context);
                // The table entry is removed only after the SDK removal succeeds, so a failed
                // removal leaves the region listed.
                removeGeofenceMethod.invoke(provider, region.getId());
                regions.remove(region.getId());
            } catch (Throwable ex) {
                Log.d(LOG_TAG, String.valueOf(ex), ex);
            }
        }
    }

    @Override
    public void startMonitoring(GArray<GRegion> regions) {
        // The single-region overload skips null entries and regions already in the table.
        for (GRegion region : regions) {
            startMonitoring(region);
        }
    }

    /**
     * Receives the local broadcasts filtered on PathSenseGeofenceReceiver.ACTION and reports them
     * through the enclosing provider's listener.
     */
    public class InternalLocalPathSenseGeofenceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (listener == null)
                return;
            try {
                // The SDK's own intent travels as the EXTRA_INTENT extra, and fromIntent parses it
                // into an event object.
                Intent eventIntent = intent.getParcelableExtra(android.content.Intent.EXTRA_INTENT);

                Object event = fromIntentMethod.invoke(eventClass, eventIntent);
                final String id = (String)getGeofenceIdMethod.invoke(event);
                if (id == null)
                    return;

                // Ids not in the table, such as a region stopped after the event was raised, are
                // dropped.
                GRegion region = regions.get(id);
                if (region == null)
                    return;

                // Ingress is tested first, so an event reporting both calls only regionEntered,
                // and one reporting neither notifies nothing.
                if ((boolean)isIngressMethod.invoke(event))
                    listener.regionEntered(region);
                else if ((boolean)isEgressMethod.invoke(event))
                    listener.regionLeft(region);
            } catch (Throwable ex) {
                Log.d(LOG_TAG, String.valueOf(ex), ex);
            }
        }
    };
}
