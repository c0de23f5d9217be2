package com.briroto.android.lib;

import com.briroto.android.hal.Concurrent;

/**
 * Clock that shifts platform time by a bias learned from server timestamps, so corrected time is
 * platform time plus the bias.
 */
class CorrectedTimeClock implements GCorrectedTime
{
    /**
     * Constructor.
     */
    public CorrectedTimeClock()
    {
        // Initialize state
        _biasSet = false;
        _timeBias = 0;
        _lastServerTime = 0;
        // Start time and state-change time both begin at construction, so a fresh clock reports no
        // state changes yet.
        _platformStartTime = Concurrent.getTime();
        _lastStateChangeTime = Concurrent.getTime();
        _stateChangesCount = 0;
    }

    ////////////////////////////////////////////////////////////////////////
    // GCorrectedTime Interface
    ////////////////////////////////////////////////////////////////////////

    /**
     * Returns server-corrected time.
     */
    public long getTime()
    {
        // Before any server time is set the bias is zero and this returns plain platform time.
        return Concurrent.getTime() + _timeBias;
    }

    /**
     * Stores time bias based on server time and client time.
     */
    public void setServerTime(long time)
    {
        // Save server time
        _lastServerTime = time;

        // Get client time
        long myTime = Concurrent.getTime();

        // Calculate new bias
        long newBias = (time - myTime);

        // Keep an existing bias if the new one is smaller by less than 15 seconds
        if ((_biasSet) && (((newBias <= _timeBias) &&
                           ((_timeBias - newBias) < 15000L))))
        {
            return;
        }

        // Store new bias
        _biasSet = true;
        // Any larger bias, or the first one after the flag is cleared, replaces the stored bias.
        _timeBias = newBias;
    }

    /**
     * Stores current time as time of entering a new state.
     */
    public void stateChanged()
    {
        // Store current time for state-change
        _lastStateChangeTime = Concurrent.getTime();

        // Update state-change counter
        ++_stateChangesCount;
    }

    /**
     * Converts platform time to server-corrected time.
     */
    public long getTime(long time)
    {
        // Uses the same bias as getTime(), so a platform timestamp and the current corrected time
        // stay comparable.
        return (time + _timeBias);
    }

    /**
     * Signals that bias should be updated.
     */
    public void flushBiasSetFlag()
    {
        // Reset the bias flag
        _biasSet = false;
    }

    /**
     * Returns last time received from server.
     */
    public long getLastServerTime()
    {
        return _lastServerTime;
    }

    /**
     * Returns the platform time of entering current state.
     */
    public long getLastStateChangeTime()
    {
        return _lastStateChangeTime;
    }

    /**
     * Returns the platform time of time-manager initialization.
     */
    public long getPlatformStartTime()
    {
        return _platformStartTime;
    }

    /**
     * Returns the number of state-changes of time-manager.
     */
    public int getStateChangesCount()
    {
        return _stateChangesCount;
    }

    /**
     * Checks whether state-update is needed.
     */
    public boolean isBiasSet()
    {
        return _biasSet;
    }

    /**
     * Flag that tells state-manager it needs to update state.
     * Note:  Will only contain a 'true' value when a time sync
     * has occurred after the last state update (since server
     * time is used to update real-world state).
     */
    private boolean _biasSet;

    /**
     * Platform time of entering last state.
     */
    private long _lastStateChangeTime;

    /**
     * Platform time of time-manager construction.
     */
    private long _platformStartTime;

    /**
     * Counts number of encountered state-changes in time-manager.
     */
    private int _stateChangesCount;

    /**
     * Time bias in milliseconds.
     */
    private long _timeBias;

    /**
     * Last time received from server.
     */
    private long _lastServerTime;
}
