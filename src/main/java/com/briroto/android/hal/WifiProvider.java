package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/* package */ class WifiProvider implements GWifiProvider
{
    public WifiProvider(Context context)
    {
        _context = context;
    }


    /**
     * Wraps the platform wifi info.
     */
    public static WifiInfoImpl wrapInfo(WifiInfo wifi)
    {
        return new WifiInfoImpl(wifi.getSSID(), wifi.getBSSID());
    }


    /**
     * Gets the current connection info.
     * @return Current connection info
     */
    @Override
    public GWifiInfo getConnectionInfo()
    {
        // Get current connection info
        try
        {
            WifiManager wifiManager = (WifiManager)_context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifi = wifiManager.getConnectionInfo();
            if (wifi != null)
            {
                return wrapInfo(wifi);
            }
        }
        catch (Throwable ignored)
        {
        }

        // Return null if there is no info
        return null;
    }


    /**
     * Pulling is not supported; updates come only from network state broadcasts.
     */
    @Override
    public void enablePulling(boolean enabled, int seconds) {}


    /**
     * Starts the provider listening for wifi connection events.
     */
    @Override
    public void start(GWifiListener listener)
    {
        // Each call registers a new receiver and replaces the reference, so calling start twice
        // without stop leaves the first receiver registered.
        _listener = listener;
        _receiver = new WifiReceiver();
        _context.registerReceiver(_receiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
    }


    /**
     * Stops the provider listening for wifi connection events.
     */
    @Override
    public void stop()
    {
        _context.unregisterReceiver(_receiver);
        // The context is cleared here, so this instance cannot be started again after stop.
        _context = null;
        _receiver = null;
        _listener = null;
    }


    //=========================================================================
    // Private Class
    //=========================================================================

    /**
     * Receives wifi network state changes and notifies the listener.
     */
    private class WifiReceiver extends BroadcastReceiver
    {
        // Broadcast Receiver Methods
        @Override
        public void onReceive(Context context, Intent intent)
        {
            try
            {
                if (_listener == null)
                {
                    return;
                }

                // Grab action
                String action = intent.getAction();
                if (WifiManager.NETWORK_STATE_CHANGED_ACTION.equals(action))
                {
                    // Grab new state of network
                    NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
                    // A missing network info extra throws here, and the catch drops the broadcast.
                    NetworkInfo.State info = networkInfo.getState();

                    // Are we connected?
                    if (NetworkInfo.State.CONNECTED == info)
                    {
                        // Grab wifi info
                        WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
                        if (wifiInfo == null)
                        {
                            wifiInfo = ((WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
                        }
                        _listener.connected(WifiProvider.wrapInfo(wifiInfo));
                    }
                    // Are we disconnected?
                    else if (NetworkInfo.State.DISCONNECTED == info)
                    {
                        // A disconnect carries no wifi info; listeners always receive null.
                        _listener.disconnected(null);
                    }
                }
            }
            catch (Throwable ignored)
            {
            }
        }
    }


    //=========================================================================
    // Private Data Members
    //=========================================================================

    private Context _context;
    private GWifiListener _listener;
    private WifiReceiver _receiver;
}
