package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/**
 * Worker queue for GJob items; start takes the worker count and returns a boolean.
 */
public interface GJobQueue
{
    void stop(boolean wait);
    boolean start(int workerCount);
    void setActive(boolean active);
    void addJob(GJob job);
    void addJob(GJob job, boolean immediate);
    boolean isExiting();
    GJob pop();
    boolean removeJob(GJob job);
    void retryAll(boolean resetJobs);
    void retryDelayed(GJob job, long delay);
    void handleRetry(GCommon entry);
}
