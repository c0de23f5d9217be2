package com.briroto.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GHandler;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GProximityListener;
import com.briroto.android.core.GProximityProvider;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

class ProximityMonitor
    implements GProximityProvider
{
    /**
     * Runs one region check on the handler, then reposts itself through postCheck for as long as a
     * check is pending.
     */
    private static class RegionCheckTask
        implements Runnable
    {
        ////////////////////////////////////////////////////////////////////////
        // Member Values
        ////////////////////////////////////////////////////////////////////////

        private ProximityMonitor _owner;

        ////////////////////////////////////////////////////////////////////////
        // Constructors
        ////////////////////////////////////////////////////////////////////////

        public RegionCheckTask(ProximityMonitor owner)
        {
            // Remember who we're operating on behalf of.
            _owner = owner;
        }

        ////////////////////////////////////////////////////////////////////////
        // Runnable : Public Methods
        ////////////////////////////////////////////////////////////////////////

        public void run()
        {
            // Grab the current time.
            long now = Concurrent.getTime();

            // Check the region entries now.
            _owner.checkRegionEntries(now);

            // Schedule the next pass.
            _owner.postCheck();
        }
    }

    public static final long CHECK_INTERVAL_MS = 5000;
    
    ////////////////////////////////////////////////////////////////////////
    // Member Values
    ////////////////////////////////////////////////////////////////////////

    private GHandler _handler;
    private Runnable _pendingCheck;
    private GVector<GRegion> _regions;
    private GLocation _lastLocation;
    private GProximityListener _listener;


    ////////////////////////////////////////////////////////////////////////
    // Constructors
    ////////////////////////////////////////////////////////////////////////

    public ProximityMonitor(GHandler handler)
    {
        // Remember the handler to allow regular checking.
        _handler = handler;

        // Set up our vector.
        _regions = new GVector<GRegion>();
    }

    ////////////////////////////////////////////////////////////////////////
    // GProximityProvider : Public Methods
    ////////////////////////////////////////////////////////////////////////

    public GArray<GRegion> detachRegions()
    {
        // Cancel any pending check.
        cancelCheck();
        // Grab the regions.
        GVector<GRegion> regions = _regions;
        // Create a fresh new vector.
        _regions = new GVector<GRegion>();
        // Return the previous vector.
        return regions;
    }

    public void locationChanged(GLocation location)
    {
        // Remember the last location.
        _lastLocation = location;
        // Only work when given a location.
        if (null != location)
        {
            // Update each of our regions given the provided location.
            updateRegions(location);
        }
    }

    public void startMonitoring(GRegion region)
    {
        // Add the provided region.
        _regions.addElement(region);

        // Update the region with the most recent data.
        if (null != _lastLocation)
        {
            updateRegions(_lastLocation);
        }

        // If there were regions set, then make sure we're active.
        if (_regions.size() > 0)
        {
            scheduleCheck();
        }
    }

    public void stopMonitoring(GRegion region)
    {
        // Remove the region.
        _regions.removeElement(region);

        // If there are no regions left, then let's cancel the schedule
        // task for clean up.
        if (0 == _regions.size())
        {
            cancelCheck();
        }
    }

    public void startMonitoring(GArray<GRegion> regions)
    {
        // Add each region in the group.
        for (int ii = 0, size = regions.length(); ii < size; ++ii)
        {
            // Grab the next region in the list.
            GRegion region = regions.at(ii);
            // Add it.
            _regions.addElement(region);
        }

        // Update all of the regions with the most recent data.
        if (null != _lastLocation)
        {
            updateRegions(_lastLocation);
        }

        // If there were regions set, then make sure we're active.
        if (_regions.size() > 0)
        {
            scheduleCheck();
        }
    }

    public void setProximityListener(GProximityListener listener)
    {
        // Remember whom to notify.
        _listener = listener;
    }

    ////////////////////////////////////////////////////////////////////////
    // Public Methods
    ////////////////////////////////////////////////////////////////////////

    public void postCheck()
    {
        // If a check is already pending.
        if (null != _pendingCheck)
        {
            // The same task object is reposted. cancelCheck nulls _pendingCheck, which is what
            // stops the cycle.
            _handler.postDelayed(_pendingCheck, CHECK_INTERVAL_MS);
        }
    }
    
    /**
     * Marks regions entered once a dwell condition holds and then either the estimated time has
     * passed or the distance has grown 500 past the closest approach. Entered regions are reported
     * to the listener after the scan.
     */
    public boolean checkRegionEntries(long now)
    {
        boolean retVal = false;
        
        // Determine if any of our regions are now considered valid destinations.
        GVector<GRegion> matches = null;
        int matchCount = _regions.size();
        for (int ii = 0; ii < matchCount; ++ii)
        {
            // Grab the next candidate.
            RegionImpl candidate = (RegionImpl)_regions.elementAt(ii);

            if (!candidate.levelTimerPassed)
            {
                // Check timer of measurements within departure zone
                for (int jj = 0; jj < 8; ++jj)
                {
                    float slot = (float)jj;
                    // Determine target timer for this range
                    long tt = (long)(300000.0f - 42857.145f * slot);
                    // Determine if this specific range should be on
                    float cc = 1000.0f - slot * 135.71428f;
                    if (candidate.measuredDistance <= cc)
                    {
                        // A value of 0 means "not timing". The first qualifying pass records now,
                        // and a pass where the distance is too large resets it.
                        if (0 == candidate.levelStartTimes[jj])
                        {
                            // Set initial start time
                            candidate.levelStartTimes[jj] = now;
                        }
                        
                        if ((now - candidate.levelStartTimes[jj]) >= tt)
                        {
                            // Set flag saying this check passed
                            candidate.levelTimerPassed = true;
                            break;
                        }
                    }
                    else
                    {
                        // Clear timer for this range, since condition wasn't met
                        candidate.levelStartTimes[jj] = 0;
                    }
                }
            }
            
            if (candidate.levelTimerPassed && !candidate.entered)
            {
                // We should consider candidates with expired timers and
                // those which moved away from their closest approach
                if ((candidate.lastTimeMs <= now) || (candidate.measuredDistance >= (candidate.closestDistance + 500.0f)))
                {
                    // Mark the candidate as entered.
                    candidate.entered = true;

                    // Do we need to create the match container?
                    if (null == matches)
                    {
                        matches = new GVector<GRegion>();
                    }
                    // Add the candidate to the list.
                    matches.addElement(candidate);
                    // Report that a region was entered.
                    retVal = true;
                }
            }
        }

        // Notify the listener if we recognized any matches.
        if (null != matches)
        {
            int candidateCount = matches.size();
            for (int ii = 0; ii < candidateCount; ++ii)
            {
                // Grab the next match.
                GRegion region = (GRegion)matches.elementAt(ii);
                // Notify the listener.
                if (null != _listener)
                {
                    _listener.regionEntered(region);
                }
            }
        }
        
        return retVal;
    }

    ////////////////////////////////////////////////////////////////////////
    // Private Methods
    ////////////////////////////////////////////////////////////////////////

    private void cancelCheck()
    {
        // If a check was pending, then we should cancel it.
        if (null != _pendingCheck)
        {
            _handler.cancel(_pendingCheck);
            _pendingCheck = null;
        }
    }

    private void scheduleCheck()
    {
        // Check whether anything is already scheduled.
        // No need to schedule again if anything is pending.
        if (null == _pendingCheck)
        {
            // Remember our pending request.
            _pendingCheck = new RegionCheckTask(Helpers.wrapThis(this));

            // Schedule the initial activation.
            _handler.postDelayed(_pendingCheck, CHECK_INTERVAL_MS);
        }
    }

    /**
     * Recomputes each region's padded distance (distance plus horizontal accuracy) and tracks the
     * best value seen. Then it runs an entry check at the same time stamp.
     */
    private boolean updateRegions(GLocation location)
    {
        // Grab the current time for all of the regions we're about to operate on.
        long nowMs = Concurrent.getTime();

        // For each region, determine if the current location should cause us to do something.
        for (int ii = 0, size = _regions.size(); ii < size; ++ii)
        {
            // Grab the candidate.
            RegionImpl candidate = (RegionImpl)_regions.elementAt(ii);

            // Distance from the location to the region, padded by the accuracy if known.
            candidate.measuredDistance = location.distanceTo(candidate);

            if (location.hasHAccuracy())
            {
                candidate.measuredDistance += location.getHAccuracy();
            }

            if (candidate.measuredDistance < candidate.closestDistance)
            {
                candidate.closestDistance = candidate.measuredDistance;

                // The deadline is 20 s plus 1 s per 1.25 of best distance. For example, a best
                // distance of 100 gives now + 20000 + 80000 ms.
                if (((candidate.lastTimeMs - nowMs) > 20000) || !candidate.levelTimerPassed)
                {
                    // Set latency factor to 20 seconds, recalculate
                    candidate.lastTimeMs = nowMs + 20000 + 1000 * ((long)(candidate.closestDistance / 1.25));
                }
            }
        }

        return checkRegionEntries(nowMs);
    }
}
