/*
 * Binds the SDK instance to the app's background BrirotoService. start saves the context, puts the
 * instance in the service's static field, starts the service, sets up notifications, a
 * connectivity listener, a clock-change receiver and push registration chosen by push type. stop
 * takes these down in the reverse order, clears the static field and stops the service. setActive,
 * updatePushAvailability and stop all rely on _context or the static field that start sets, so
 * start must run first.
 */
package com.briroto.android.hal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;

import com.briroto.android.api.GBriroto;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GBrirotoPrivate;

/**
 * Service Wrapper to handle singleton/service interactions.
 */
class BrirotoServiceWrapper implements GServiceWrapper
{
    // Context
    private Context _context;

    private ConnectivityListener connectivityListener;

    private TimeChangeReceiver timeChangeReceiver;


    private void startLocalService()
    {
        // On newer Android versions startService can throw IllegalStateException when the app may
        // not start services. It is caught and logged so start still sets up notifications,
        // listeners and push.
        try {
            // Get a reference to the BrirotoService.
            Intent intent = new Intent(_context, BrirotoService.class);
            intent.setPackage(_context.getPackageName());
            _context.startService(intent);
        } catch (IllegalStateException ise) {
            Debug.log(4, "IllegalStateException: BrirotoService failed to start");
        }
    }

    private void stopLocalService()
    {
        // Get a reference to the BrirotoService.
        Intent intent = new Intent(_context, BrirotoService.class);
        intent.setPackage(_context.getPackageName());
        // Unlike startLocalService, no exception is caught here.
        _context.stopService(intent);
    }


    //=================================
    // Implementation of GServiceWrapper
    //=================================

    public void start(GBriroto briroto) {
        // The cast requires the passed instance to be a GBrirotoPrivate; any other implementation
        // throws ClassCastException.
        GBrirotoPrivate privateBriroto = (GBrirotoPrivate)briroto;

        // Save reference to the context.
        _context = privateBriroto.getContextHolder().getContext();

        // Now, set up the service.  We intentionally set this even if it's already there.
        BrirotoService._briroto = privateBriroto;

        Debug.log(1, "ServiceWrapper.start() - calling local startService()");
        startLocalService();

        BrirotoService.initializeNotifications();

        connectivityListener = new ConnectivityListener();
        connectivityListener.start(_context, privateBriroto);

        timeChangeReceiver = new TimeChangeReceiver();
        timeChangeReceiver.register(_context);

        // Start push
        String pushType = Platform.getPushType();
        // Only "google" and "kindleadm" register for push; any other push type leaves push
        // unregistered.
        if (Helpers.safeEquals(pushType, "google")) {
            FCM.register();
        } else if (Helpers.safeEquals(pushType, "kindleadm")) {
            // Any Throwable from creating or registering ADMWrapper is swallowed, including errors
            // raised while loading the class.
            try {
                ADMWrapper admWrapper = new ADMWrapper();
                admWrapper.register(_context);
            } catch (Throwable ise) {
                // This is ok. ADM must not be set up.
            }
        }
    }

    public void stop()
    {
        // The null checks skip a receiver or listener that was never set up, and nulling them
        // means a second stop does not unregister twice.
        if (timeChangeReceiver != null) {
            timeChangeReceiver.unregister();
            timeChangeReceiver = null;
        }

        if (connectivityListener != null) {
            connectivityListener.stop();
            connectivityListener = null;
        }

        // Remove briroto from global class
        BrirotoService._briroto = null;

        Debug.log(1, "ServiceWrapper.stopService() - calling local stopService()");
        stopLocalService();
    }

    public void setActive(boolean active)
    {
        // Passing false does nothing; the service keeps running until stop.
        if (active) {
            Debug.log(1, "ServiceWrapper.setActive() - calling local startService()");
            startLocalService();
        }
    }

    public void updatePushAvailability() {
        int pushAvailability = Platform.getPushAvailability();
        // Assumes start has run and stop has not, otherwise _briroto is null here.
        BrirotoService._briroto.getNetworkManagerPrivate().updatePushAvailability(pushAvailability);
    }

    public void enableXoANotifications(boolean enable)
    {
        BrirotoService.enableXoaNotifications(enable);
    }

    private class TimeChangeReceiver extends BroadcastReceiver
    {
        private Context context;
        private long lastWallClock = -1;
        private long lastElapsedClock = -1;

        /**
         * Compares how far each clock moved since the last check. For example, if the wall clock
         * moved 10 minutes but elapsed time moved 1 minute, diff is 9 minutes, which is over the
         * 5-minute limit. Each call resets the baseline, so the next check measures from now.
         */
        private boolean isClockJumped()
        {
            long currentWallClock = System.currentTimeMillis();
            long currentElapsedClock = SystemClock.elapsedRealtime();

            long deltaWallClock = Math.abs(currentWallClock - lastWallClock);
            long deltaElapsedClock = Math.abs(currentElapsedClock - lastElapsedClock);

            long diff = Math.abs(deltaElapsedClock - deltaWallClock);
            boolean clockJumped = diff > 5 * 60 * 1000;

            lastWallClock = currentWallClock;
            lastElapsedClock = currentElapsedClock;

            return clockJumped;
        }

        public void register(Context context)
        {
            this.context = context;

            // A baseline is taken at registration, so the first broadcast is measured against
            // registration time rather than the -1 defaults.
            this.lastWallClock = System.currentTimeMillis();
            this.lastElapsedClock = SystemClock.elapsedRealtime();

            IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
            this.context.registerReceiver(this, filter);
        }

        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (Intent.ACTION_TIME_CHANGED.equals(action)) {
                // stop clears BrirotoService._briroto, so a broadcast that arrives late must not
                // reach it.
                if (BrirotoService.isTimeSynchronizationEnabled() && BrirotoService._briroto != null) {
                    // Small adjustments, such as a sync that moves the wall clock by seconds, fall
                    // under the 5-minute limit and trigger neither call below.
                    if (isClockJumped()) {
                        BrirotoService._briroto.getCorrectedTime().flushBiasSetFlag();
                        BrirotoService._briroto.getServerPost().doPost();
                    }
                }
            }
        }

        public void unregister()
        {
            // Uses the context saved by register, so register must have run first.
            this.context.unregisterReceiver(this);
        }
    }
}
