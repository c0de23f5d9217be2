package com.briroto.android.hal;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GProximityListener;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.gms.common.ConnectionResult;
import com.briroto.android.hal.gms.common.GooglePlayServicesClient;
import com.briroto.android.hal.gms.common.GooglePlayServicesUtil;
import com.briroto.android.hal.gms.gms11.location.GeofenceUpdatesBroadcastReceiver;
import com.briroto.android.hal.gms.location.Geofence;
import com.briroto.android.hal.gms.location.LocationClient;

import java.util.List;
import java.util.Vector;

/* package */ class ProximityProviderGms implements GProximityProvider, 
    GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener
{
    /**
     * Geofence request ids are "<prefix>,<regionId>", so the receiver can skip geofences that
     * belong to other instances.
     */
    public ProximityProviderGms(Context context)
    {
        _context = context;
        _regions = new GHashtable<String, GRegion>();
        _isConnected = false;
        // A fresh prefix per instance means geofences from an earlier instance sharing the same
        // PendingIntent are ignored on receipt.
        _requestIdPrefix = Platform.getRandom4Hex();
        // The PendingIntent is built once and reused for every addGeofences call, so all of this
        // instance's geofences report through the same broadcast.
        _pendingIntent = createPendingIntent();
    }


    /**
     * Checks whether Google Play Services geofencing can be used.
     */
    public static boolean isProximitySupported(Context context)
    {
        // Check if supported
        if (!GooglePlayServicesUtil.isSupported(context))
        {
            // Not supported
            return false;
        }

        // Check if geofencing is supported
        if (!GooglePlayServicesUtil.isGeofencingSupported(context))
        {
            // Not supported
            return false;
        }

        // We need to have the proper permission to continue
        if (!HalContextHolder.hasPermission(context, "android.permission.ACCESS_FINE_LOCATION"))
        {
            // Not supported
            return false;
        }

        // Supported and have permissions
        return true;
    }


    /**
     * Regions are always cached; the geofence is registered now only if connected, otherwise
     * onConnected registers every cached region.
     */
    @Override
    public void startMonitoring(GRegion region)
    {
        // Does it already exist?
        if (_regions.contains(region))
        {
            // This duplicate check passes the region object rather than its id, so whether it ever
            // matches depends on what GHashtable.contains compares.
            return;
        }

        // Save
        _regions.put(region.getId(), region);

        // Are we connected?
        if (_isConnected)
        {
            // Build geofence
            Vector<Geofence> geofenceList = new Vector<Geofence>();
            // Only the new region is sent here, because regions already cached were registered on
            // connect or by earlier calls.
            geofenceList.addElement(buildGeofence(region));

            // Add geofence
            _locationClient.addGeofences(geofenceList, _pendingIntent);
        }
        else
        {
            // Start client
            ensureClientStarted();
        }
    }


    /**
     * When connected, every region in the argument is sent, including ones that were already
     * cached, so repeats can be registered again.
     */
    @Override
    public void startMonitoring(GArray<GRegion> regions)
    {
        // First add all regions to our hash table
        for (GRegion region : regions)
        {
            // Does it already exist?
            if (_regions.contains(region))
            {
                continue;
            }

            // Save
            _regions.put(region.getId(), region);
        }

        // Are we connected?
        if (_isConnected)
        {
            // Build geofence list
            Vector<Geofence> geofenceList = new Vector<Geofence>(regions.length());
            for (GRegion region : regions)
            {
                geofenceList.addElement(buildGeofence(region));
            }

            // Add geofences
            _locationClient.addGeofences(geofenceList, _pendingIntent);
        }
        else
        {
            // Start client
            ensureClientStarted();
        }
    }


    /**
     * When not connected, the region is only dropped from the cache, and the next connect no
     * longer registers it.
     */
    @Override
    public void stopMonitoring(GRegion region)
    {
        // Are we connected?
        if (_isConnected)
        {
            // Build id list
            Vector<String> idList = new Vector<String>(1);
            idList.addElement(region.getId());

            // Remove
            _locationClient.removeGeofences(idList);
        }

        // Remove from cache
        _regions.remove(region.getId());

        // Are we empty?
        if (_regions.size() == 0)
        {
            // Disconnect
            disconnect();
        }
    }


    /**
     * The regions are copied before stopMonitoring runs, because that call removes entries from
     * _regions and iterating _regions directly would be modified mid-loop.
     */
    @Override
    public GArray<GRegion> detachRegions()
    {
        // Create new vector and copy all of our regions over to it
        GVector<GRegion> array = new GVector<GRegion>(_regions.size());
        for (GRegion region : _regions.values())
        {
            array.addElement(region);
        }

        // Stop monitoring all regions
        for (GRegion region : array)
        {
            stopMonitoring(region);
        }

        // Return the array we detached
        return array;
    }


    @Override
    public void setProximityListener(GProximityListener listener)
    {
        _listener = listener;
    }


    @Override
    public void locationChanged(GLocation location)
    {
    }


    /**
     * Only the flag is cleared, and the client is kept. While the flag is false, new regions call
     * ensureClientStarted, which does nothing once a client exists, so those regions wait for the
     * next onConnected.
     */
    @Override
    public void onNetworkLost()
    {
        _isConnected = false;
    }


    /**
     * Listener function for the Google Play Services client.
     */
    @Override
    public void onConnected(Bundle bundle)
    {
        // Set connected
        _isConnected = true;

        // Add all geofences
        addAllGeofences();
    }


    /**
     * Listener function for the Google Play Services client.
     */
    @Override
    public void onDisconnected()
    {
        // Set disconnected
        _isConnected = false;
    }


    /**
     * Listener function for the Google Play Services client.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        // Drop the failed client so the next ensureClientStarted creates and connects a new one
        _locationClient = null;
        _isConnected = false;
    }


    /**
     * Both steps are guarded separately, so calling this repeatedly creates at most one client and
     * one registered receiver.
     */
    private void ensureClientStarted()
    {
        // Create client if needed
        if (_locationClient == null)
        {
            _locationClient = GooglePlayServicesUtil.createLocationClient(_context, this, this);
            _locationClient.connect();
        }

        // Do we need to setup local broadcast receiver
        if (_receiver == null)
        {
            // Create and register local broadcast receiver
            _receiver = new ProximityReceiverLocal();
            // Transitions arrive as local broadcasts with a PROCESS_UPDATES action, separate from
            // the RECEIVE_UPDATES action the PendingIntent targets.
            LocalBroadcastManager.getInstance(_context)
                    .registerReceiver(_receiver, new IntentFilter("com.briroto.android.hal.gms.geofence.action.PROCESS_UPDATES"));
        }
    }


    private PendingIntent createPendingIntent()
    {
        Intent intent = new Intent(_context, GeofenceUpdatesBroadcastReceiver.class);
        intent.setAction("com.briroto.android.hal.gms.geofence.action.RECEIVE_UPDATES");
        // Request code 0 with FLAG_UPDATE_CURRENT makes every instance share and refresh the same
        // PendingIntent. FLAG_MUTABLE lets Play Services fill in geofencing event extras.
        return PendingIntent.getBroadcast(_context, 0, intent, 
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }


    private void addAllGeofences()
    {
        int regionCount = _regions.size();
        // An empty cache skips the call, so a connect with no regions registers nothing.
        if (regionCount == 0)
        {
            return;
        }

        // Build geofence list
        Vector<Geofence> geofenceList = new Vector<Geofence>(regionCount);
        for (GRegion region : _regions.values())
        {
            geofenceList.addElement(buildGeofence(region));
        }

        // Add geofences
        _locationClient.addGeofences(geofenceList, _pendingIntent);
    }


    private void disconnect()
    {
        // Have a local receiver?
        if (_receiver != null)
        {
            // Unregister local broadcast receiver
            LocalBroadcastManager.getInstance(_context).unregisterReceiver(_receiver);

            // Clear receiver
            _receiver = null;
        }

        // Have a client?
        if (_locationClient != null)
        {
            // Disconnect
            _locationClient.disconnect();

            // Clear location client out
            _locationClient = null;
            _isConnected = false;
        }
    }


    private Geofence buildGeofence(GRegion region)
    {
        Geofence.Builder builder = new Geofence.Builder();
        builder.setCircularRegion(region.getLatitude(), region.getLongitude(), (float)region.getRadius());
        // The receiver splits this id at the first comma. The prefix must have no comma, but the
        // region id may contain commas.
        builder.setRequestId(_requestIdPrefix + "," + region.getId());
        // Never expire
        builder.setExpirationDuration(-1L);
        // Enter and exit transitions
        builder.setTransitionTypes(3);

        return builder.build();
    }


    private String getRegionAction(Context context)
    {
        return "com.briroto.android.hal.proximity.REGION";
    }


    /**
     * Receives geofence transitions relayed through local broadcasts.
     */
    public class ProximityReceiverLocal extends BroadcastReceiver
    {
        // Local receiver methods
        @Override
        public void onReceive(Context context, Intent intent)
        {
        	// Every failure is swallowed, including a missing extras bundle or wrapped intent, so
        	// a bad broadcast is dropped without notice.
        	try
        	{
                // Do we have valid listener?
                if (_listener == null)
                {
                    return;
                }
    
                // First check for errors
                LocationClient.GeofencingEvent geofenceEvent = GooglePlayServicesUtil.getGeofencingEventFromIntent(context, (Intent)intent.getExtras().get("android.intent.extra.INTENT"));
                if (geofenceEvent == null || geofenceEvent.hasError())
                {
                    return;
                }
    
                // Get the type of transition (entry = 1 / exit = 2)
                int transitionType = geofenceEvent.getGeofenceTransition();
                // This only filters out events with neither bit set. The dispatch below checks for
                // exactly 1 or 2, so a combined value of 3 notifies no one.
                if ((transitionType & 3) != 0)
                {
                    // Check to see if the transition type was entry or exit
                    List<Geofence> triggered = geofenceEvent.getTriggeringGeofences();
                    for (int i=0; i<triggered.size(); ++i)
                    {
                        // Get request id
                        String requestId = triggered.get(i).getRequestId();
                        if (!requestId.startsWith(_requestIdPrefix))
                        {
                            // Not our event
                            continue;
                        }

                        // Grab the actual id
                        String regionId = requestId.substring(requestId.indexOf(",") + 1);

                        // Lookup the active geofence
                        GRegion region = _regions.get(regionId);
                        // The region may have been stopped after the geofence fired, so a missing
                        // cache entry is ignored.
                        if (region != null)
                        {
                            // Do we have an enter event?
                            if (1 == transitionType)
                            {
                                _listener.regionEntered(region);
                            }
                            // Do we have an exit event?
                            else if (2 == transitionType)
                            {
                                _listener.regionLeft(region);
                            }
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
    // Private Data Members
    //=========================================================================

    private Context _context;
    private GHashtable<String, GRegion> _regions;
    private LocationClient _locationClient;
    private PendingIntent _pendingIntent;
    private ProximityReceiverLocal _receiver;
    private GProximityListener _listener;
    private boolean _isConnected;
    private String _requestIdPrefix;
}
