package com.briroto.android.lib;

import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;

/**
 * Upload side of the lib: holds locations, events and endpoint calls, posts them, and tracks auth
 * state and post rate.
 */
public interface GServerPost
{
    void start(GBrirotoPrivate briroto, GPrimitive account);
    void stop();
    void setActive(boolean active);
    void setOfflineMode(boolean offline);
    void setPaused(boolean paused);
    boolean isPaused();
    void setServerPostRate(int baseRate, int alternateRate, boolean alternativeRateLow);
    void addLocation(long timestamp, GLocation location);
    void authenticate();
    int getAuthState();
    String getAccessToken();
    void doPost(int minAge);
    void doPost();
    /**
     * The two-flag overload adds forceAdd; executeFirst is in both.
     */
    void invokeEndpoint(GApiEndpoint endpoint, boolean executeFirst);
    void invokeEndpoint(GApiEndpoint endpoint, boolean forceAdd, boolean executeFirst);
    boolean removeEndpoint(GApiEndpoint endpoint);
    boolean cancelEndpoint(GApiEndpoint endpoint, int delay);
    void sendEvents();
    boolean haveLocationsToPost();
    boolean haveDataToPost();
    boolean isPosting();
    boolean areEndpointsPartiallyInvoked();
    boolean areLocationsPartiallyUploaded();
    void rememberEvents(int events);
    int getPendingLocationsCount();
    long getLastPostTime();
    int getPostRate();
    void setPostRate(int rate);
    boolean isServerPostRateHigh();
    String getBaseUrl();
    void enableSsl(boolean enable);
    boolean isSslEnabled();
    String getUserAgent();
    void schedulePost();
    void resetPostTimer();
}
