package com.briroto.android.hal.gms.gms11.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * Receiver targeted by the geofence PendingIntent. It forwards the untouched system intent, nested
 * under the EXTRA_INTENT key, as an in-process local broadcast.
 */
public class GeofenceUpdatesBroadcastReceiver extends BroadcastReceiver
{
    /**
     * The only action that is forwarded.
     */
    static final String receiveUpdatesAction = "com.briroto.android.hal.gms.geofence.action.RECEIVE_UPDATES";
    /**
     * Action of the local broadcast. Listeners find the original intent under Intent.EXTRA_INTENT.
     */
    static final String processUpdatesAction = "com.briroto.android.hal.gms.geofence.action.PROCESS_UPDATES";

    @Override
    public void onReceive(Context context, Intent args)
    {
        // Null intents and intents with any other action are ignored.
        if (args != null && receiveUpdatesAction.equals(args.getAction()))
        {
            Intent intent = new Intent(processUpdatesAction);
            intent.putExtra(Intent.EXTRA_INTENT, args);
            // A local broadcast stays within this process.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
