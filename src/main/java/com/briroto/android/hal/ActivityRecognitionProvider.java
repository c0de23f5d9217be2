package com.briroto.android.hal;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.briroto.android.hal.gms.common.ConnectionResult;
import com.briroto.android.hal.gms.common.GooglePlayServicesClient;
import com.briroto.android.hal.gms.common.GooglePlayServicesUtil;
import com.briroto.android.hal.gms.common.Permission;
import com.briroto.android.hal.gms.location.ActivityRecognitionClient;
import com.briroto.android.hal.gms.location.ActivityRecognitionResult;
import com.briroto.android.hal.gms.location.DetectedActivity;

import java.util.Iterator;
import java.util.Map;

/**
 * Implementation of activity recognition provider.
 */
/* package */ class ActivityRecognitionProvider implements GActivityProvider,
        GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener
{

    //=========================================================================
    // Private Methods
    //=========================================================================

    public ActivityRecognitionProvider(Context context)
    {
        // Save off
        _context = context;

        // Check if activity recognition is supported
        _supported = checkSupported(context);
        if (_supported)
        {
            // Create structures
            _isConnected = false;
            // Everything is created only when supported. Otherwise _listeners stays null, and the
            // public methods test _supported before using it.
            _client = GooglePlayServicesUtil.createActivityRecognitionClient(context, this, this);
            _listeners = new GHashtable<GActivityListener, ActivityRequest>();
            _actionName = buildActionName();
            _intent = buildIntent();
        }
    }


    /**
     * Any exception from the checks counts as unsupported, not as an error for the caller.
     */
    public static boolean checkSupported(Context context)
    {
        try
        {
            // Is Google Play Services supported on the device?
            if (!GooglePlayServicesUtil.isSupported(context))
            {
                return false;
            }

            // Is the minimum version supported?
            if (!GooglePlayServicesUtil.isVersionSupported(context, 4000000))
            {
                return false;
            }

            // Is activity recognition supported?
            if (!GooglePlayServicesUtil.isActivityRecognitionSupported(context))
            {
                return false;
            }

            // Do we have proper permission?
            if (!HalContextHolder.hasPermission(context, Permission.ACTIVITY_RECOGNITION))
            {
                // Do not have permission
                return false;
            }
        }
        catch (Throwable ignored)
        {
            return false;
        }

        // Is supported
        return true;
    }


    private String buildActionName()
    {
        // The package name and hashCode are added so each provider instance gets its own broadcast
        // action, and its receiver only sees results from its own PendingIntent.
        return ACTION_CHANGED + "_" + _context.getPackageName() + "_" + hashCode();
    }


    private Intent buildIntent()
    {
        // setPackage keeps the broadcast inside this app's package.
        Intent intent = new Intent(_actionName);
        intent.setPackage(_context.getPackageName());
        return intent;
    }


    /**
     * Maps a detected activity type to the provider's activity type value.
     */
    private int mapActivityType(int type)
    {
        // Values 4 and anything above 5 all fall through to 0.
        switch (type)
        {
            case 0:
            {
                return 1;
            }

            case 1:
            {
                return 2;
            }

            case 2:
            {
                return 3;
            }

            case 3:
            {
                return 4;
            }

            case 5:
            {
                return 5;
            }

            default:
            {
                return 0;
            }
        }
    }


    /**
     * Every call uses the same intent and request code 0, so all listeners end up sharing one
     * PendingIntent. The interval from the latest request is the one that applies.
     */
    private PendingIntent requestUpdates(long detectionIntervalMs)
    {
        // Setup activity recognition pending intent
        PendingIntent pendingIntent = PendingIntent.getBroadcast(_context, 0,
                _intent, PendingIntent.FLAG_MUTABLE);

        // Request activity updates
        _client.requestActivityUpdates(detectionIntervalMs, pendingIntent);

        // Return pending intent
        return pendingIntent;
    }


    //=========================================================================
    // Public Methods
    //=========================================================================

    // GActivityProvider Methods
    @Override
    public boolean isSupported()
    {
        return _supported;
    }


    @Override
    public void registerUpdates(GActivityListener listener, long detectionIntervalMs)
    {
        // Ignore if not supported or already registered
        if (!_supported
                || _listeners.containsKey(listener))
        {
            return;
        }

        // Create new request and add to listeners
        ActivityRequest request = new ActivityRequest();
        request.intervalMillis = detectionIntervalMs;
        _listeners.put(listener, request);

        // First listener?
        if (1 == _listeners.size())
        {
            // Connect client
            _client.connect();

            // Create and register the actual receiver
            _receiver = new ActivityReceiver();
            _context.registerReceiver(_receiver, new IntentFilter(_actionName));
        }

        // Connected?
        if (_isConnected)
        {
            // Request updates
            request.pendingIntent = requestUpdates(detectionIntervalMs);
        }
    }


    @Override
    public void removeUpdates(GActivityListener listener)
    {
        // If not supported then nothing to do
        if (!_supported)
        {
            return;
        }

        // Do we care about the listener?
        ActivityRequest request = _listeners.get(listener);
        if (request == null)
        {
            // Don't need to update listener
            return;
        }

        // Remove from structures
        _listeners.remove(listener);

        // Are we connected and do we have a pending intent?
        if (_isConnected
                && request.pendingIntent != null
                && 0 == _listeners.size())
        {
            // Remove activity updates
            _client.removeActivityUpdates(request.pendingIntent);
        }

        // No more listeners?
        if (0 == _listeners.size())
        {
            // Disconnect client
            _client.disconnect();
            // The flag is cleared here, because a callback may not follow a disconnect that was
            // asked for.
            _isConnected = false;

            // Unregister our receiver
            _context.unregisterReceiver(_receiver);
            _receiver = null;
        }
    }


    //=========================================================================
    // Google Play Services (GMS) callback handlers
    //=========================================================================

    @Override
    public void onConnected(Bundle bundle)
    {
        // We are connected
        _isConnected = true;

        // Loop through the listeners and request updates
        for (Map.Entry<GActivityListener, ActivityRequest> entry : _listeners.entrySet())
        {
            // Grab request
            ActivityRequest request = entry.getValue();

            // If no pending intent then request updates
            if (request.pendingIntent == null)
            {
                // Request updates
                request.pendingIntent = requestUpdates(request.intervalMillis);
            }
        }
    }


    /**
     * Clearing the intents makes the next onConnected request updates for every listener again.
     */
    @Override
    public void onDisconnected()
    {
        // We are now disconnected
        _isConnected = false;

        // Clear pending intents
        for (Map.Entry<GActivityListener, ActivityRequest> entry : _listeners.entrySet())
        {
            entry.getValue().pendingIntent = null;
        }
    }


    @Override
    public void onNetworkLost()
    {
        onDisconnected();
    }


    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
    }


    //=========================================================================
    // Internal Class
    //=========================================================================

    /**
     * Per-listener update request state.
     */
    private class ActivityRequest
    {
        // Public Data Members
        public long intervalMillis = 0;
        public PendingIntent pendingIntent = null;
    }


    /**
     * Receives activity recognition results and notifies listeners.
     */
    private class ActivityReceiver extends BroadcastReceiver
    {
        // Broadcast Receiver Methods
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Failures while parsing or inside a listener are swallowed, and one listener that
            // throws stops notification of the rest.
            try
            {
                // Check if intent has an activity recognition result
                if (ActivityRecognitionResult.hasResult(intent))
                {
                    // Extract activity recognition result
                    ActivityRecognitionResult result = ActivityRecognitionResult.extractResult(intent);

                    // Try to grab most probable activity
                    DetectedActivity activity = result.getMostProbableActivity();
                    if (activity != null)
                    {
                        // Grab properties and map to provider activity type values
                        int type = mapActivityType(activity.getType());
                        // Every listener gets the same most-probable result, whatever interval it
                        // asked for.
                        int confidence = activity.getConfidence();

                        // Loop through listeners and notify
                        Iterator<Map.Entry<GActivityListener, ActivityRequest>> it = _listeners.entrySet().iterator();
                        while (it.hasNext())
                        {
                            // Update
                            Map.Entry<GActivityListener, ActivityRequest> entry = it.next();
                            entry.getKey().activityRecognized(type, confidence);
                        }
                    }
                }
            }
            catch (Throwable ignored)
            {
            }
        }
    }


    //=========================================================================
    // Constants
    //=========================================================================

    private static final String ACTION_CHANGED = "com.briroto.android.hal.activity.CHANGED";


    //=========================================================================
    // Private Data Members
    //=========================================================================

    // Context and identifiers
    private Context _context;
    private boolean _supported;
    private boolean _isConnected;
    private String _actionName;

    // Listeners
    private GHashtable<GActivityListener, ActivityRequest> _listeners;

    // Reusable intents
    private Intent _intent;

    // Receiver for activity updates
    private ActivityReceiver _receiver;

    // GMS client
    private ActivityRecognitionClient _client;
}
