// Stand-in for com.google.firebase.messaging.FirebaseMessagingService, written for this project
// (no registry serves Firebase). Only the members the project overrides; not the vendor's code.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * The service push messages are handed to. The app registers its subclass in the manifest with
 * an intent filter for ACTION_MESSAGING_EVENT;
 * FirebaseMessaging.deliver makes an instance of it and calls onMessageReceived.
 */
public class FirebaseMessagingService extends Service
{
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    public void onMessageReceived(RemoteMessage message)
    {
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    /** Runs this new instance for one message: created on the app context, given it, destroyed. */
    void handle(Context base, RemoteMessage message)
    {
        attachBaseContext(base);
        onCreate();
        try
        {
            // Firebase runs this on a background thread, not the caller's.
            onMessageReceived(message);
        }
        finally
        {
            onDestroy();
        }
    }
}
