package com.briroto.android.hal.gms.location;

import android.app.PendingIntent;

/**
 * Version-neutral activity recognition client. Results are broadcast through the PendingIntent
 * given to requestActivityUpdates.
 */
public abstract class ActivityRecognitionClient
{
    public abstract void connect();

    public abstract void disconnect();

    public abstract void requestActivityUpdates(long detectionIntervalMillis, PendingIntent callbackIntent);

    /**
     * Pass the PendingIntent given to requestActivityUpdates to stop those updates.
     */
    public abstract void removeActivityUpdates(PendingIntent callbackIntent);
}
