package com.briroto.android.hal;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GProximityListener;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.core.GRegion;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * This class Monitors locations with a LocationManager.
 */
class AndroidProximityProvider implements GProximityProvider
{
    private Context context;
    private GHashtable<GRegion, ProximityReceiver> receivers;
    private LocationManager locationManager;
    private GProximityListener listener;
    private RetryRunnable retryTask;
    private Handler handler;
    private GVector<GRegion> pendingRegions;

    public AndroidProximityProvider(Context context)
    {
        // Save off Android Context.
        this.context = context;

        // Get Android LocationManager.
        this.locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        // Get a place to store our Broadcast Receivers. These are necessary for us to de-register later.
        // Use a Hashtable keyed off GRegion so it's easier to compare them if the need arises.
        receivers = new GHashtable<GRegion, ProximityReceiver>();
        handler = new Handler();
    }

    /**
     * Drops a region from the pending list and cancels the retry timer once nothing is left to
     * register.
     */
    protected void removeRegion(GRegion region)
    {
        // We don't have to listen for this region anymore.
        // Remove it. Even though it may not be in the queue, just do it anyhow.
        if (pendingRegions != null && region != null) {
            pendingRegions.remove(region);
        }

        // If there are no more regions to register, remove the retry task.
        if (pendingRegions == null || pendingRegions.length() == 0) {
            if (retryTask != null) {
                handler.removeCallbacks(retryTask);
                retryTask = null;
            }
        }
    }

    /**
     * Queues a region, without duplicates, until location permission arrives and keeps at most one
     * retry posted. A null region only re-arms the timer.
     */
    protected void scheduleRetry(AndroidProximityProvider provider, GRegion region)
    {
        // Add a new region that needs to be added as soon as we get a permission.
        if (region != null) {
            if (pendingRegions == null) {
                pendingRegions = new GVector<GRegion>();
            }
            if (!pendingRegions.contains(region)) {
                pendingRegions.add(region);
            }
        }

        // We need to get a permission. Set up a retry handler to check if we have it.
        if (retryTask == null) {
            retryTask = new RetryRunnable(provider);
            // If the handler refuses the post, retryTask is cleared so a later call can try again.
            if (!handler.postDelayed(retryTask, 15000)) {
                retryTask = null;
            }
        }
    }

    //=====================================================
    // Implementation of GProximityProvider
    //=====================================================

    @Override
    public GArray<GRegion> detachRegions()
    {
        // Create a temporary list.
        // This is to prevent a recursive loop on stopMonitoring() attempting to remove from the list while it's being iterated.
        GVector<GRegion> temp = new GVector<GRegion>(receivers.size());

        // Add *all* regions that are currently being monitored to the temporary list.
        // Iterate through the receivers, since we probably have our Intent/broadcastreceiver.
        Enumeration iter = receivers.keys();
        while (iter.hasMoreElements()) {
            temp.addElement((GRegion)iter.nextElement());
        }

        // Regions still waiting for permission are detached as well.
        if (pendingRegions != null) {
            for (GRegion region : pendingRegions) {
                if (!temp.contains(region)) {
                    temp.addElement(region);
                }
            }
        }

        // Now actually stop monitoring.
        for (GRegion region : temp) {
            stopMonitoring(region);
        }

        // Return the list of GRegions that we're no longer watching.
        return temp;
    }

    public void startMonitoring(GRegion region)
    {
        // A region that is already monitored is skipped.
        if (receivers.containsKey(region)) {
            return;
        }
        // Check for permissions
        if (!PlatformLocationProvider.hasLocationPermission(context)) {
            // Without permission the region waits in pendingRegions and is registered by
            // RetryRunnable after a 15 second check.
            scheduleRetry(this, region);
            return;
        }

        Helpers.log(1, "ProximityProvider: startMonitoring: Region Count: " + receivers.size());

        // Each region gets its own action from its hash code, so each receiver only hears its own
        // alerts.
        String action = ProximityReceiver.REGION_ACTION + "_" + region.hashCode();

        // Build a Pending Intent for this region.
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        // Request code 0 is shared, so the distinct action is what keeps the PendingIntents apart.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE);

        // Build a BroadcastReceiver to receive Intents for this region.
        ProximityReceiver receiver = new ProximityReceiver(pendingIntent, region);

        // Add a new receiver filtering on this region's action
        registerLocalReceiver(receiver, new IntentFilter(action));

        // Setup the proximity alert.
        locationManager.addProximityAlert(region.getLatitude(), region.getLongitude(), (float)region.getRadius(), -1, pendingIntent);

        // Save the Receiver so we can later stop monitoring.
        receivers.put(region, receiver);
    }

    public void stopMonitoring(GRegion region)
    {
        // Clean the cruft before anything.
        removeRegion(region);

        // Get a reference to the Receiver.
        ProximityReceiver receiver = receivers.get(region);

        // If we couldn't find the receiver, that's OK. We couldn't have had a real OS receiver.
        if (receiver == null) {
            return;
        }

        // Without permission the receiver and the entry in receivers are kept, so the region still
        // shows up in a later detachRegions.
        if (!PlatformLocationProvider.hasLocationPermission(context)) {
            return;
        }

        Helpers.log(1, "ProximityProvider: stopMonitoring: Region Count: " + receivers.size());

        // Stop monitoring.
        locationManager.removeProximityAlert(receiver.getPendingIntent());

        // Unregister the receiver.
        context.unregisterReceiver(receiver);

        // Remove it from the list of known receivers.
        receivers.remove(region);
    }

    public void startMonitoring(GArray<GRegion> regions)
    {
        Iterator<GRegion> iter = regions.iterator();
        while (iter.hasNext()) {
            startMonitoring(iter.next());
        }
    }

    public void locationChanged(GLocation location)
    {
        // Nothing to do. We're event based.
    }

    public void setProximityListener(GProximityListener listener)
    {
        this.listener = listener;
    }

    private void registerLocalReceiver(BroadcastReceiver receiver, IntentFilter filter)
    {
        // On API 33 and up a runtime receiver must state whether it is exported; these receivers
        // are only for this app's own broadcasts.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    //=====================================================
    // This is our BroadcastReceiver
    //=====================================================

    private class ProximityReceiver extends BroadcastReceiver
    {
        private PendingIntent pendingIntent;
        private GRegion region;

        public static final String REGION_ACTION = "com.briroto.android.hal.proximity.REGION";

        public ProximityReceiver(PendingIntent pendingIntent, GRegion region)
        {
            this.pendingIntent = pendingIntent;
            this.region = region;
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (action.startsWith(REGION_ACTION)) {
                if (listener != null) {
                    // Android will send us either a REGION_ENTERED or a REGION_LEFT.
                    boolean hadEntered = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, true);
                    if (hadEntered) {
                        listener.regionEntered(region);
                    } else {
                        listener.regionLeft(region);
                    }
                }
            }
        }

        public PendingIntent getPendingIntent()
        {
            return pendingIntent;
        }

    }

    private class RetryRunnable implements Runnable
    {
        private AndroidProximityProvider provider;

        public RetryRunnable(AndroidProximityProvider provider)
        {
            this.provider = provider;
        }

        @Override
        public void run()
        {
            // If we *still* don't have a permission, set a callback again.
            // Otherwise, null out the retry and add all pending regions.
            retryTask = null;

            // Check for permissions
            if (!PlatformLocationProvider.hasLocationPermission(context)) {
                scheduleRetry(provider, null);
            } else {
                // Re-adds every queued region; the list is cleared afterwards so none are started
                // twice.
                startMonitoring(pendingRegions);
                pendingRegions.clear();
            }
        }
    }
}
