package com.briroto.android.hal.gms.location;

import android.app.PendingIntent;
import android.location.Location;

import java.util.List;

/**
 * Version-neutral location and geofencing client. Each subclass implements one form of each
 * geofence call: with a result listener (clients that report results) or without one; the other
 * form passes through to it.
 */
public abstract class LocationClient
{
    /**
     * Geofence transitions read out of the intent Play services sent.
     */
    public interface GeofencingEvent
    {
        boolean hasError();

        /**
         * 1 enter, 2 exit, 4 dwell; 0 when unknown.
         */
        int getGeofenceTransition();

        List<Geofence> getTriggeringGeofences();
    }

    public interface OnAddGeofencesResultListener
    {
        /**
         * 0 on success.
         */
        void onAddGeofencesResult(int statusCode);
    }

    public interface OnRemoveGeofencesResultListener
    {
        void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);

        void onRemoveGeofencesByRequestIdsResult(int statusCode);
    }

    /**
     * Status given to a listener when this client cannot do the request (Play services' ERROR).
     */
    public static final int STATUS_ERROR = 13;

    public abstract void connect();

    public abstract void disconnect();

    public abstract void requestLocationUpdates(LocationRequest request, LocationListener listener);

    public abstract void removeLocationUpdates(LocationListener listener);

    /**
     * Null when no location is known.
     */
    public abstract Location getLastLocation();

    /**
     * A subclass must override one of the two forms of each geofence call. If it overrides
     * neither, the two defaults call each other without end.
     */
    public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent)
    {
        // This passes a null listener, which the result-reporting form must accept.
        addGeofences(geofences, pendingIntent, null);
    }

    /**
     * A client that does not report results adds the geofences and never calls the listener.
     */
    public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent, OnAddGeofencesResultListener listener)
    {
        addGeofences(geofences, pendingIntent);
    }

    public void removeGeofences(List<String> requestIds)
    {
        removeGeofences(requestIds, null);
    }

    /**
     * A client that does not report results removes the geofences and never calls the listener.
     */
    public void removeGeofences(List<String> requestIds, OnRemoveGeofencesResultListener listener)
    {
        removeGeofences(requestIds);
    }

    /**
     * Clients that can't remove geofences by intent report STATUS_ERROR.
     */
    public void removeGeofences(PendingIntent pendingIntent, OnRemoveGeofencesResultListener listener)
    {
        // With no listener, this default does nothing at all, since nothing here removes
        // geofences.
        if (null != listener)
        {
            listener.onRemoveGeofencesByPendingIntentResult(STATUS_ERROR, pendingIntent);
        }
    }
}
