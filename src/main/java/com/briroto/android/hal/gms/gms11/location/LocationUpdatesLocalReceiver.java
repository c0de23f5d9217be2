/*
 * Keeps a set of LocationListeners and, while registered with LocalBroadcastManager, receives the
 * relayed update Intents. For each one it extracts the library LocationResult from the wrapped
 * original Intent and passes that result's last location to every listener. start and stop each
 * act at most once in turn, guarded by the started flag, so LocationClient can call them
 * repeatedly. Earlier locations in the same result batch are not delivered.
 */
package com.briroto.android.hal.gms.gms11.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briroto.android.hal.gms.location.LocationListener;
import com.briroto.android.lib.Debug;

import java.util.HashSet;
import java.util.Set;

public class LocationUpdatesLocalReceiver extends BroadcastReceiver
{
    //========================================================================
    // Members
    //========================================================================

    static final String processUpdatesAction = "com.briroto.android.hal.gms.location.action.PROCESS_UPDATES";

    private Context context;
    private Set<LocationListener> listeners;
    private boolean started;

    //========================================================================
    // Methods
    //========================================================================

    public LocationUpdatesLocalReceiver(Context context)
    {
        this.context = context;
        this.listeners = new HashSet<LocationListener>();
    }

    @Override
    public void onReceive(Context context, Intent args)
    {
        if (args != null && processUpdatesAction.equals(args.getAction()))
        {
            // The original Intent sits under the extra key set by
            // LocationUpdatesBroadcastReceiver. If that extra is missing or holds no result,
            // extractResult yields null and nothing is delivered.
            Object locationResult = LocationResult.extractResult((Intent) args.getParcelableExtra("android.intent.extra.INTENT"));
            if (locationResult != null)
            {
                Location location = LocationResult.getLastLocation(locationResult);
                if (location != null)
                {
                    Set<LocationListener> set = this.listeners;
                    if (set != null)
                    {
                        // Every listener receives the same Location object.
                        for (LocationListener listener : set)
                        {
                            listener.onLocationChanged(location);
                        }
                    }
                }
            }
        }
    }

    public void start()
    {
        try
        {
            // Registering twice would deliver each update twice, so the flag keeps registration to
            // one.
            if (!this.started)
            {
                this.started = true;
                LocalBroadcastManager.getInstance(this.context).registerReceiver(this, new IntentFilter(processUpdatesAction));
            }
        } catch (Throwable e) {
            Debug.ex(e, false);
        }
    }

    public void stop()
    {
        try
        {
            // Unregistering only when started avoids calling unregisterReceiver for a receiver
            // that was never registered.
            if (this.started)
            {
                this.started = false;
                LocalBroadcastManager.getInstance(this.context).unregisterReceiver(this);
            }
        } catch (Throwable e) {
            Debug.ex(e, false);
        }
    }

    public boolean addLocationListener(LocationListener locationListener)
    {
        // Returns false for a listener already present. Membership follows the listener's equals
        // and hashCode.
        return listeners.add(locationListener);
    }

    public boolean hasListeners()
    {
        return listeners.size() > 0;
    }

    public boolean removeLocationListener(LocationListener locationListener)
    {
        // Returns false when the listener was not registered, and LocationClient then leaves
        // updates running.
        return listeners.remove(locationListener);
    }
}
