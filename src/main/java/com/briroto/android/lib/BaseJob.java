package com.briroto.android.lib;

import com.briroto.android.core.GHandler;

/**
 *
 * Base implementation of the job contract. Must be extended to actually do
 * work.
 *
 */
class BaseJob implements GJob
{
    protected GJobQueue jobQueue = null;
    protected GHandler handler;
    protected boolean aborted = false;

    public BaseJob()
    {
    	// Nothing to construct
    }

    //=========================================================================
    // GJob Functions
    //=========================================================================

    @Override
    public boolean useHandler()
    {
        // Subclasses override this to run on the handler instead.
        return false;
    }

    @Override
    public void onSchedule(GJobQueue jobQueue, GHandler handler)
    {
        // Scheduling clears any earlier abort so a requeued job can run again.
        this.jobQueue = jobQueue;
        this.handler = handler;
        this.aborted = false;
    }

    @Override
    public void onDetach()
    {
        // aborted is kept after detach so callers can still query it.
        this.jobQueue = null;
        this.handler = null;
    }

    @Override
    public void onRetry()
    {
        //This method is intentionally left blank.
    }

    @Override
    public void onProcess()
    {
        //This method is intentionally left blank.
    }

    @Override
    public void onComplete()
    {
        //This method is intentionally left blank.
    }

    @Override
    public void onAbort()
    {
        //This method is intentionally left blank.
    }

    @Override
    public void abort()
    {
        aborted = true;
    }

    @Override
    public boolean isAborted()
    {
        return aborted;
    }

    @Override
    public void reset()
    {
        //This method is intentionally left blank.
    }
}
