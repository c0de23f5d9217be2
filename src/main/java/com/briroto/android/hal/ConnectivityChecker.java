package com.briroto.android.hal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Tells whether the device has a network connection.
 */
class ConnectivityChecker
{
    /**
     * Checks through the library's shared context; true when there is none to ask.
     */
    public static boolean isConnected()
    {
        return isConnected(HalContextHolder.getSharedContext());
    }

    /**
     * True when the active network is connected. When the state can't be read (no context, no
     * service, no ACCESS_NETWORK_STATE permission) this says true, so a request is still tried.
     */
    @SuppressWarnings("deprecation")
    public static boolean isConnected(Context context)
    {
        if (null == context)
        {
            return true;
        }
        try
        {
            ConnectivityManager manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (null == manager)
            {
                return true;
            }
            NetworkInfo info = manager.getActiveNetworkInfo();
            // No active network counts as offline, and so does an active network that is still
            // connecting.
            return (null != info) && info.isConnected();
        }
        catch (SecurityException e)
        {
            // Reading network state without ACCESS_NETWORK_STATE throws; this is treated as
            // unknown, so requests are not held back.
            return true;
        }
    }
}
