package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GBrirotoPrivate;

/**
 * Watches the network connection while started; when the device comes back online, the data
 * waiting to be posted is sent at once instead of at the next post time.
 */
class ConnectivityListener extends BroadcastReceiver
{
    private Context context;
    private GBrirotoPrivate briroto;
    private boolean connected;

    @SuppressWarnings("deprecation")
    public void start(Context context, GBrirotoPrivate briroto)
    {
        // A second start while running is ignored, so the receiver is never registered twice.
        if (null != this.context)
        {
            return;
        }
        this.context = context;
        this.briroto = briroto;
        // The state is taken before registering, so a broadcast only posts when the previous state
        // was offline.
        connected = ConnectivityChecker.isConnected(context);
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    public void stop()
    {
        if (null == context)
        {
            return;
        }
        try
        {
            context.unregisterReceiver(this);
        }
        catch (IllegalArgumentException e)
        {
            // Not registered.
        }
        // Cleared so that start can run again; a late onReceive then finds no instance and does
        // nothing.
        context = null;
        briroto = null;
    }

    /**
     * Runs on the main thread.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        boolean wasConnected = connected;
        connected = ConnectivityChecker.isConnected(context);
        // Posts only on the offline-to-online edge, and only for a started instance.
        if (connected && !wasConnected && null != briroto && briroto.isStarted())
        {
            Debug.log(1, "[ConnectivityListener] Back online, posting");
            briroto.getServerPost().doPost();
        }
    }
}
