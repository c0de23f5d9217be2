/*
 * Supplies locations by repeatedly running a FlightStatusJob for a fixed URL on the job queue.
 * start() submits the first job at once. Each result, whether a location or a failure, posts
 * PollTask on the handler, which submits the next job after a delay of 10000. mPollRunnable also
 * serves as a generation token: each listener adapter records the runnable that was current when
 * its job was submitted, and callbacks whose runnable no longer matches, after stop() or a
 * restart, are dropped.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GLocationListener;
import com.briroto.android.core.GLocationProfile;
import com.briroto.android.core.GLocationProvider;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Location provider that periodically polls a URL for location updates.
 */
class PollingLocationProvider implements GLocationProvider {

    public PollingLocationProvider(GHandler handler, GJobQueue jobQueue, String url) {
        mHandler = handler;
        mJobQueue = jobQueue;
        mUrl = url;
        mStarted = false;
        mState = 1;
    }

    // GLocationProvider
    @Override
    public GLocation getLastKnownLocation() {
        return mLastLocation;
    }

    // GLocationProvider
    @Override
    public int getLocationAccuracyAuth() {
        return 0;
    }

    // GLocationProvider
    @Override
    public int getLocationPermission() {
        return 3;
    }

    // GLocationProvider
    @Override
    public boolean isLocationServicesEnabled() {
        return true;
    }

    // GLocationProvider
    @Override
    public boolean isStarted() {
        return mStarted;
    }

    // GLocationProvider
    @Override
    public void setLocationListener(GLocationListener listener) {
        mListener = listener;
    }

    private void setState(int state) {
        if (state == mState) {
            return;
        }
        mState = state;
        GLocationListener listener = mListener;
        if (null != listener) {
            listener.stateChanged(state);
        }
    }

    protected void onFailure() {
        if (!mStarted) {
            mPollRunnable = null;
            return;
        }
        // A failure sets state 4 and keeps polling on the usual delay.
        setState(4);
        schedulePoll();
    }

    protected void locationChanged(GLocation loc) {
        if (!mStarted) {
            mPollRunnable = null;
            return;
        }
        // With no listener, the location is neither stored nor forwarded, but polling continues.
        GLocationListener listener = mListener;
        if (null != listener) {
            // The first location leaves the state unchanged. From the second one on, the state
            // becomes 3, and the bearing is derived from the previous fix, overwriting the new
            // location's bearing; this cast requires the location to be a GLocationPrivate.
            if (null != mLastLocation) {
                setState(3);
                // Compute & set bearing value
                float bearing = (float)Location.bearing(mLastLocation.getLatitude(), mLastLocation.getLongitude(),
                                                        loc.getLatitude(), loc.getLongitude());
                GLocationPrivate priv = (GLocationPrivate)loc;
                priv.setBearing(bearing);
            }
            mLastLocation = loc;
            listener.locationChanged(loc);
        }
        schedulePoll();
    }

    // GLocationProvider
    @Override
    public void applyProfile(GLocationProfile profile) {

    }

    // GLocationProvider
    @Override
    public void start() {
        if (mStarted) {
            return;
        }
        mStarted = true;
        // A new PollTask on each start makes callbacks from jobs submitted before an earlier stop
        // mismatch and be ignored.
        mPollRunnable = new PollTask(Helpers.<PollingLocationProvider>wrapThis(this));
        submitJob();
    }

    // GLocationProvider
    @Override
    public void stop() {
        if (!mStarted) {
            return;
        }
        mStarted = false;
        // Cancels the pending delayed poll; a job already queued still calls back, but its adapter
        // sees a different runnable and drops the result.
        if (null != mPollRunnable) {
            mHandler.cancel(mPollRunnable);
            mPollRunnable = null;
        }
    }

    protected void schedulePoll() {
        // The same PollTask is reposted each time, so the cancel in stop() removes whichever poll
        // is pending.
        mHandler.postDelayed(mPollRunnable, 10000);
    }

    protected void submitJob() {
        mJobQueue.addJob(new FlightStatusJob(new LocationListenerAdapter(
                Helpers.<PollingLocationProvider>wrapThis(this)), mUrl));
    }

    /**
     * Passes job callbacks to the provider only while its mPollRunnable equals the one captured
     * here; status messages are ignored, so only failure and location callbacks drive polling.
     */
    private static class LocationListenerAdapter implements FlightStatusJob.FlightStatusListener {

        public LocationListenerAdapter(PollingLocationProvider engine) {
            mEngine = engine;
            // Captures the generation at submission time, which must come after start() has set
            // mPollRunnable.
            mRunnable = engine.mPollRunnable;
        }

        // FlightStatusJob.FlightStatusListener
        @Override
        public void onStatus(String message, GPrimitive status, boolean success) {

        }

        // FlightStatusJob.FlightStatusListener
        @Override
        public void onFailure() {
            if (mEngine.mPollRunnable != mRunnable) {
                return;
            }
            mEngine.onFailure();
        }

        // FlightStatusJob.FlightStatusListener
        @Override
        public void locationChanged(GLocation loc) {
            if (mEngine.mPollRunnable != mRunnable) {
                return;
            }
            mEngine.locationChanged(loc);
        }

        private PollingLocationProvider mEngine;

        private Runnable mRunnable;
    }

    private static class PollTask implements Runnable {

        public PollTask(PollingLocationProvider engine) {
            mEngine = engine;
        }

        @Override
        public void run() {
            // Runs from the handler and only queues the next job; its result comes back through a
            // new adapter.
            mEngine.submitJob();
        }

        private PollingLocationProvider mEngine;
    }

    private GJobQueue mJobQueue;

    private GHandler mHandler;

    private String mUrl;

    private Runnable mPollRunnable;

    private boolean mStarted;

    private GLocationListener mListener;

    private GLocation mLastLocation;

    private int mState;
}
