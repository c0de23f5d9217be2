package com.briroto.android.hal.pathsense;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Receiver the PathSense SDK sends geofence events to. It forwards the untouched SDK intent,
 * nested under the EXTRA_INTENT key, as an in-process local broadcast with ACTION.
 */
public class PathSenseGeofenceReceiver extends BroadcastReceiver
{
    // Chosen value: only this receiver sends it and only ProximityProviderPathSense listens.
    public static final String ACTION = "com.briroto.android.hal.pathsense.action.PROCESS_GEOFENCE";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (null == intent)
        {
            // A null intent has nothing to forward, so no broadcast is sent.
            return;
        }
        Intent relay = new Intent(ACTION);
        relay.putExtra(Intent.EXTRA_INTENT, intent);
        // Local broadcasts stay inside this process, so only in-app receivers registered for
        // ACTION see the relay.
        LocalBroadcastManager.getInstance(context).sendBroadcast(relay);
    }
}
