/*
 * Receives the location-update broadcast fired by the PendingIntent that LocationClient builds,
 * and re-sends it inside the app through LocalBroadcastManager. It wraps the original Intent as an
 * extra under the PROCESS_UPDATES action that LocationUpdatesLocalReceiver listens for.
 */
package com.briroto.android.hal.gms.gms11.location;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LocationUpdatesBroadcastReceiver extends BroadcastReceiver
{
    static final String receiveUpdatesAction = "com.briroto.android.hal.gms.location.action.RECEIVE_UPDATES";

    @Override
    public void onReceive(Context context, Intent args)
    {
        // Null intents and intents with any other action are ignored.
        if (!(args == null || !receiveUpdatesAction.equals(args.getAction()))) {
            Intent intent = new Intent(LocationUpdatesLocalReceiver.processUpdatesAction);
            // The whole original Intent travels as a Parcelable extra, so the local receiver can
            // extract the library result from it.
            intent.putExtra("android.intent.extra.INTENT", args);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
