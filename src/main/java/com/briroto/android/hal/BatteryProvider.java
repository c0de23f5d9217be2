package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.PowerManager;

import androidx.core.content.ContextCompat;

import com.briroto.android.lib.Debug;

/* package */ class BatteryProvider extends BroadcastReceiver implements
    GBatteryProvider
{
    public BatteryProvider(Context context)
    {
        _context = context;
    }


    /**
     * Starts listening for updates on the battery.
     */
    @Override
    public void start()
    {
        // The flag is set before registering. If registration throws, _started stays true, so
        // start does nothing until stop is called.
        try
        {
            // Are we started already?
            if (_started)
            {
                // Yes
                return;
            }

            // Now we are started
            _started = true;

            // Register to receive battery updates
            _context.registerReceiver(this, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
        catch (Throwable ex)
        {
            Debug.ex(ex, false);
        }
    }


    /**
     * Stops listening to updates on the battery.
     */
    @Override
    public void stop()
    {
        try
        {
            // Are we started?
            if (_started)
            {
                _started = false;

                // Unregister ourselves
                _context.unregisterReceiver(this);
            }
        }
        catch (Throwable ex)
        {
            Debug.ex(ex, false);
        }
        finally
        {
            // The wake lock is released on every stop, even if the provider was never started.
            releaseWakeLock();
        }
    }


    /**
     * Acquire a partial wake lock.
     */
    @Override
    public void acquireWakeLock()
    {
        if (_wakeLock == null)
        {
            try
            {
                Debug.log(1, "[BatteryProvider::acquireWakeLock] Acquiring wake lock");

                PowerManager powerManager = (PowerManager)_context.getSystemService(Context.POWER_SERVICE);
                // Because the lock is partial, the CPU stays awake while the screen may turn off.
                // It is acquired with no timeout, so it is held until releaseWakeLock runs.
                _wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Briroto-" + _context.getPackageName());
                _wakeLock.acquire();
            }
            catch (Throwable ex)
            {
                Debug.ex(ex, false);
            }
        }
    }


    /**
     * Release a wake lock.
     */
    @Override
    public void releaseWakeLock()
    {
        if (_wakeLock != null)
        {
            try
            {
                Debug.log(1, "[BatteryProvider::releaseWakeLock] Releasing wake lock");
    
                _wakeLock.release();
        
            }
            catch (Throwable ex)
            {
                Debug.ex(ex, false);
            }
    
            // The reference is cleared even if release threw, so a later acquire creates a new
            // lock.
            _wakeLock = null;
        }
    }


    /**
     * Check exemption for battery optimization.
     */
    @Override
    public boolean isBatteryOptimizationIgnored()
    {
        // first check if we're on Doze and not some older version
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.M))
        {
            // get system service
            PowerManager pm = ContextCompat.getSystemService(_context, PowerManager.class);

            // guard against a missing service
            if (pm != null)
            {
                // return current status
                return pm.isIgnoringBatteryOptimizations(_context.getPackageName());
            }
        }
        // Before Doze, or when the service is missing, optimization is reported as ignored, so
        // callers treat it as having no effect.
        return true;
    }


    /**
     * Receives battery change broadcasts.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        String action = intent.getAction();
        if (Intent.ACTION_BATTERY_CHANGED.equals(action))
        {
            try
            {
                // Grab level
                int plugged = intent.getIntExtra("plugged", 0);
                int level = intent.getIntExtra("level", 100);
                int scale = intent.getIntExtra("scale", 100);
                boolean present = intent.getBooleanExtra("present", true);

                // Update logging
                Debug.log(3, "[BatteryProvider.onReceive] level:" + level + " plugged:" + plugged + " present:" + present);

                // Save
                _present = level > 0 || present;
                // This is a percentage of scale: level 50 with scale 200 gives 25. A scale of 0
                // throws and is caught, leaving the old values.
                _level = (level * 100) / scale;
                _plugged = plugged > 0;

                // Notify listener if we have one
                GBatteryListener listener = _listener;
                if (listener != null)
                {
                    listener.updateStatus(_level, _plugged, _present);
                }
            }
            catch (Throwable ex)
            {
                Debug.ex(ex, false);
            }
        }
    }


    /**
     * Gets the battery level represented as an integer % value.
     */
    @Override
    public int getLevel()
    {
        return _level;
    }


    /**
     * Returns true if plugged into a charger.
     */
    @Override
    public boolean isPlugged()
    {
        return _plugged;
    }


    /**
     * Returns true if battery is present
     */
    @Override
    public boolean isPresent()
    {
        return _present;
    }


    /**
     * Sets the battery listener.
     */
    @Override
    public void setBatteryListener(GBatteryListener listener)
    {
        _listener = listener;
    }


    //=========================================================================
    // Private Data Members
    //=========================================================================

    private boolean _started = false;
    private Context _context;
    private PowerManager.WakeLock _wakeLock = null;
    private GBatteryListener _listener = null;
    /**
     * -1 means no battery broadcast has been received yet.
     */
    private int _level = -1;
    private boolean _plugged = false;
    private boolean _present = true;
}
