package com.briroto.android.hal.gms.common;

import android.os.Bundle;

/**
 * Version-neutral base of the Play services clients; it carries the callback types every client
 * reports through.
 */
public abstract class GooglePlayServicesClient
{
    public interface ConnectionCallbacks
    {
        void onConnected(Bundle bundle);

        /**
         * Any loss of the connection other than a lost network.
         */
        void onDisconnected();

        /**
         * The connection was suspended because the network went away; it may come back by itself.
         */
        void onNetworkLost();
    }

    public interface OnConnectionFailedListener
    {
        /**
         * result wraps the raw Play services result.
         */
        void onConnectionFailed(ConnectionResult result);
    }
}
