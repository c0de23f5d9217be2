package com.briroto.android.lib;

import com.briroto.android.core.GHandler;

/**
 * Unit of work for a GJobQueue, with callbacks for schedule, retry, process, completion and abort.
 */
public interface GJob
{
    boolean useHandler();
    void onSchedule(GJobQueue jobQueue, GHandler handler);
    void onDetach();
    void onRetry();
    void onProcess();
    void onComplete();
    void onAbort();
    void abort();
    boolean isAborted();
    void reset();
}
