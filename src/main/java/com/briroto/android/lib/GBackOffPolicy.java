package com.briroto.android.lib;

public interface GBackOffPolicy
{
    /**
     * Delays are int milliseconds; the multiplier is a double, so growth can be fractional.
     */
    int getNextBackOffMillis();
    void setInitialIntervalMillis(int intervalMillis);
    int getOsReadTimeout();
    int getOsConnectTimeout();
    long getPlatformTimeout();
    void maxOutBackOffInterval();
    void reset();
    void setMultiplier(double multiplier);
}
