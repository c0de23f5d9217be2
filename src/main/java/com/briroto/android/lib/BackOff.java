/*
 * Computes exponential retry delays with random spread, plus the socket and overall timeouts tied
 * to the current delay. The current interval starts at the initial interval, and each
 * getNextBackOffMillis call jitters it and then grows it by the multiplier, up to
 * MAX_INTERVAL_MILLIS. reset and setInitialIntervalMillis return the interval to the start, and
 * maxOutBackOffInterval jumps it to the cap. getOsConnectTimeout writes the connectTimeout field
 * that getPlatformTimeout reads, so the platform timeout follows the most recent connect-timeout
 * call.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.Platform;

class BackOff implements GBackOffPolicy {

    //-----------------------------------------------------------------------------------------
	// Package
    //-----------------------------------------------------------------------------------------

    protected int currentInterval;
    /**
     * Growth factor applied after each delay is handed out; setMultiplier changes it without
     * resetting the interval.
     */
    protected double multiplier;

    /**
     * Holds 0 until getOsConnectTimeout is first called, so getPlatformTimeout returns 0 + 28000 +
     * 2000 = 30000 before then.
     */
    protected int connectTimeout;
    /**
     * The field initializer runs before the constructor body, so reset() in the constructor
     * already sees 1000 here.
     */
    protected int initialIntervalMillis = MIN_INTERVAL_MILLIS;

    public static double defaultRandomFactor() {
		return 0.5;
	}

    public static double defaultMultiplier() {
        return 1.5;
    }

    //-----------------------------------------------------------------------------------------
    // Constants
    //-----------------------------------------------------------------------------------------
	
	public static final int MIN_INTERVAL_MILLIS = 1000;
	public static final int MAX_INTERVAL_MILLIS = 60000;

    //-----------------------------------------------------------------------------------------
    // Construction
    //-----------------------------------------------------------------------------------------

    public BackOff() {
        // The multiplier must be set before any growth, and reset() loads the starting interval
        // into currentInterval.
        multiplier = defaultMultiplier();
        reset();
    }

    //-----------------------------------------------------------------------------------------
    // Methods
    //-----------------------------------------------------------------------------------------

    private void growInterval() {
        // Increase backoff interval
        if (currentInterval >= (MAX_INTERVAL_MILLIS / multiplier)) {
            // The interval is capped when growing would reach the cap; any interval below
            // MAX/multiplier (40000 at 1.5) stays under 60000 after growth. With a 1000 ms start,
            // the intervals are 1000, 1500, 2250, 3375, 5062, 7593, 11389, 17083, 25624, 38436,
            // 57654 and then 60000.
            currentInterval = MAX_INTERVAL_MILLIS;
            return;
        }
        
        // The compound assignment truncates the double product back to int, so 3375 * 1.5 = 5062.5
        // becomes 5062.
        currentInterval *= multiplier;
    }
    
    /**
     * Spreads interval by plus or minus half. For interval 1000 the range is 500..1500, so the
     * result is (int)(500 + rand * 1001): rand 0 gives 500 and rand 0.9999 gives 1500.
     */
    private static int jitter(double rand, int interval) {
        double factor = defaultRandomFactor();
        
		double minInterval = interval - (interval * factor);
		double maxInterval = interval + (interval * factor);
		
		// Get a random value from the range [minInterval, maxInterval]
		// The formula used below has a +1 because if the minInterval is 1 and the maxInterval is
		// 3 then we want a 33% chance for selecting either 1, 2 or 3
		return (int)(minInterval + rand * (maxInterval-minInterval+1));
    }

    //-----------------------------------------------------------------------------------------
    // GBackoffPolicy
    //-----------------------------------------------------------------------------------------

    /** {@inheritDoc} */
    @Override
    public int getNextBackOffMillis() {
        // The delay returned is based on the interval before growth, so the first call after a
        // reset is centred on the initial interval.
        int temp = currentInterval;
        int ret = jitter(Platform.random(), temp);

        // Grow if necessary for next time
        growInterval();

        return ret;
    }

    /** {@inheritDoc} */
    @Override
    public void setInitialIntervalMillis(int intervalMillis) {
        // reset() applies the new start at once instead of waiting for the current growth sequence
        // to finish.
        initialIntervalMillis = intervalMillis;
        reset();
    }

    /** {@inheritDoc} */
    @Override
    public int getOsReadTimeout() {
        return 28000;
    }

    /** {@inheritDoc} */
    @Override
    public int getOsConnectTimeout() {
        // With a 1000 ms interval this gives 3000. Once the interval reaches 26000 or more, it
        // stays at 28000.
        connectTimeout = Math.min(currentInterval + 2000, 28000);

        return connectTimeout;
    }

    /** {@inheritDoc} */
    @Override
    public long getPlatformTimeout() {
        // Uses the connect timeout last computed by getOsConnectTimeout()
        return connectTimeout + 28000 + 2000;
    }

    /** {@inheritDoc} */
    @Override
    public void maxOutBackOffInterval() {
        // The next getNextBackOffMillis call then jitters around 60000, giving a result between
        // 30000 and 90000.
        currentInterval = MAX_INTERVAL_MILLIS;
    }

    /** {@inheritDoc} */
    @Override
    public void reset() {
        currentInterval = initialIntervalMillis;
    }

    /** {@inheritDoc} */
    @Override
    public void setMultiplier(double multiplier) {
        this.multiplier = multiplier;
    }
}
