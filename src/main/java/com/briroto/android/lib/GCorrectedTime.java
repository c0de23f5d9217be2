package com.briroto.android.lib;

public interface GCorrectedTime
{
    long getTime();
    boolean isBiasSet();
    /**
     * Works with isBiasSet and flushBiasSetFlag on the server-time bias; state changes are counted
     * and timed separately.
     */
    void setServerTime(long time);
    long getPlatformStartTime();
    int getStateChangesCount();
    long getLastStateChangeTime();
    void stateChanged();
    void flushBiasSetFlag();
}
