package com.briroto.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GHandler;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GMutex;
import com.briroto.android.hal.GSemaphore;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/**
 * Thread-pool job queue. Worker threads pop jobs, and failed jobs wait in a retry queue driven by
 * the handler.
 */
class JobQueueImpl implements GJobQueue
{
    /**
     * Constructor.
     * @param handler Handler to callback executed tasks on.
     */
    public JobQueueImpl(GHandler handler)
    {
        // Initialize state
        _handler = handler;

        // Put queue into foreground mode by default
        _foreground = (1 != Concurrent.getBackgroundMode());

        // Allocate helper objects
        _threads = new GVector<Thread>();
        _mutex = HalFactory.createMutex();
        _runningJobs = new GVector<GJob>();
        _semaphore = HalFactory.createSemaphore();
        _jobs = new GVector<GJob>();
        _retryQueue = new GVector<RetryEntry>();
    }

    /**
     * Requeue the provided job unless it has been aborted.
     * @param job    Job to process.
     */
    private void requeue(GJob job)
    {
        // If job not aborted, try to send retry event to it
        if (!job.isAborted()) {
            job.onRetry();
        }

        // If job is still not aborted, re-queue it
        if (!job.isAborted()) {
            addJob(job);
        } else {
            job.onAbort();
        }
    }

    /**
     * Class to wrap jobs queued to be re-queued at later point in time.
     */
    private class RetryEntry implements Runnable, GCommon
    {
        public GJob getJob()
        {
            return null;
        }

        public void run()
        {
        }
    }

    /**
     * Class to wrap jobs queued to be re-queued at later point in time.
     */
    private class DelayedRetry extends RetryEntry
    {
        public DelayedRetry(GJobQueue queue, GJob job)
        {
            // Initialize state
            _queue = queue;
            _job = job;
        }

        public GJob getJob()
        {
            return _job;
        }

        public void run()
        {
            // Hand to timer queue code
            _queue.handleRetry(Helpers.wrapThis(this));
        }

        private GJob _job;
        private GJobQueue _queue;
    }

    ////////////////////////////////////////////////////////////////////////
    // GJobQueue Interface
    ////////////////////////////////////////////////////////////////////////

    public void addJob(GJob job)
    {
        try {
            // Lock mutex
            _mutex.block();

            // Add job
            _jobs.addElement(job);

            // Allow an available worker thread to proceed
            _mutex.unblock();
            _semaphore.notify(1);
        }
        catch (Exception e) {
            Debug.ex(e, true);
        }
    }

    public void handleRetry(GCommon entry)
    {
        // Guard against e.g. queueing requests before the thread pool has started
        if ((!isRunning()) || (isExiting())) {
            return;
        }

        // Only re-queue tasks when in foreground mode
        if (!_foreground) {
            return;
        }

        // Extract entry
        RetryEntry retryEntry = (RetryEntry)entry;

        try {
            // Lock mutex
            _mutex.block();

            // Remove element from retry queue
            _retryQueue.removeElement(retryEntry);

            // Unlock mutex
            _mutex.unblock();
        }
        catch (Exception e) {
            Debug.ex(e, true);
        }

        // Put process in queue
        requeue(retryEntry.getJob());
    }

    public GJob pop()
    {
        GJob job = null;

        // Wait on semaphore
        _semaphore.acquire();

        // Check if we are exiting
        if (isExiting()) {
            return null;
        }

        try {
            // Lock mutex
            _mutex.block();

            try {
                // Grab next job
                if (_jobs.size() != 0) {
                    job = _jobs.elementAt(0);

                    // Remove from job vector
                    _jobs.removeElementAt(0);

                    // Add to running jobs
                    _runningJobs.addElement(job);

                    // Inform job that it has been scheduled
                    job.onSchedule(Helpers.wrapThis(this), _handler);
                }
            }
            finally {
                // Unlock mutex
                _mutex.unblock();
            }
        }
        catch (Exception e) {
            Debug.ex(e, true);
        }
        
        // Let caller know if we scheduled a job
        return (null == job) ? null : job;
    }

    public boolean removeJob(GJob job)
    {
        try {
            // Lock mutex
            _mutex.block();

            // Remove job from list of running processes
            _runningJobs.removeElement(job);

            // Unlock mutex
            _mutex.unblock();
        }
        catch (Exception e) {
            Debug.ex(e, true);
        }

        // No further processing needed
        return false;
    }

    public void retryAll(boolean resetJobs)
    {
        // Only retry when in background mode
        if (!_foreground) {
            // Enumerate jobs queued to be re-tried
            Enumeration<RetryEntry> enumerator = _retryQueue.elements();

            // Process every job on the queue
            while (enumerator.hasMoreElements()) {
                // Extract next retry entry
                RetryEntry retryEntry = enumerator.nextElement();

                // Remove pending handler task
                _handler.cancel(retryEntry);

                // Extract job from entry
                GJob job = retryEntry.getJob();

                // Reset job if requested
                if (resetJobs) {
                    job.reset();
                }

                // Put back into job queue
                requeue(job);
            }

            // Clear the queue
            _retryQueue.removeAllElements();
        }
    }

    public void retryDelayed(GJob job, long delay)
    {
        // Create runnable entry to queue
        DelayedRetry delayedRetry = new DelayedRetry(Helpers.wrapThis(this), job);

        // Record delayed retry job in the event we need to suspend retries later
        _retryQueue.addElement(delayedRetry);
        
        // Limit scheduling retries to when we are in foreground mode
        if (_foreground) {
            // In background mode the entry is recorded but not posted, and setActive(true)
            // requeues it later.
            _handler.postDelayed(delayedRetry, delay);
        }
    }

    public void setActive(boolean active)
    {
        // Only will need to suspend/resume retries when running in background mode
        int backgroundMode = Concurrent.getBackgroundMode();
        // Retries are suspended or resumed only in background mode 1.
        if (1 != backgroundMode) {
            return;
        }

        // Only do something in the event we're changing states
        if (active == _foreground) {
            return;
        }

        // Record new state
        _foreground = active;

        // If we're becoming active again, push all queued retries back into the job queue
        if (active) {
            // Enumerate jobs queued to be re-tried
            Enumeration<RetryEntry> enumerator = _retryQueue.elements();

            // Process every job on the queue
            while (enumerator.hasMoreElements()) {
                // Extract next retry entry
                RetryEntry retryEntry = enumerator.nextElement();

                // Extract job from entry
                GJob job = retryEntry.getJob();

                // Only queue in the event the job has not been aborted
                if (!job.isAborted()) {
                    // Put back into job queue
                    addJob(job);
                } else {
                    // Clean up the job
                    job.onAbort();
                }
            }

            // Queue is now clear
            _retryQueue.removeAllElements();
        } else {
            // Enumerate jobs queued to be re-tried
            Enumeration<RetryEntry> enumerator = _retryQueue.elements();

            // Clear all pending handler tasks
            while (enumerator.hasMoreElements()) {
                // Remove pending handler task
                _handler.cancel(enumerator.nextElement());
            }

            // NOTE: Since we were not pushing jobs back into the queue the array
            // will already be correct.  When mode is "re-activated" the array
            // will be processed to remove/clean-up.
        }
    }

    public boolean start(int workerCount)
    {
        // Check job queue state
        if (!_threads.isEmpty()) {
            return false;
        }

        // Reset state
        _exiting = false;

        // Create desired number of worker threads
        for (int i = 0; i < workerCount; ++i) {
            // Create worker and thread
            JobQueueWorker worker = new JobQueueWorker(Helpers.wrapThis(this), _handler);
            Thread t = HalFactory.createThread(worker);

            // Start thread and add to internal list
            t.start();
            _threads.addElement(t);
        }

        // Success!
        return true;
    }

    public void stop(boolean wait)
    {
        // Signal to threads (should exit)
        _exiting = true;

        // Clear any tasks and abort them
        try {
            // Get lock
            _mutex.block();

            Enumeration<GJob> enumerator;

            // Abort all jobs in pending queue
            enumerator = _jobs.elements();
            while (enumerator.hasMoreElements()) {
                enumerator.nextElement().abort();
            }
            _jobs.removeAllElements();

            // Abort all jobs being processed
            enumerator = _runningJobs.elements();
            while (enumerator.hasMoreElements()) {
                enumerator.nextElement().abort();
            }
            _runningJobs.removeAllElements();

            // Process all jobs queued to be re-tried
            Enumeration<RetryEntry> retryEnumerator = _retryQueue.elements();
            while (retryEnumerator.hasMoreElements()) {
                RetryEntry retryEntry = retryEnumerator.nextElement();
                // Jobs waiting to retry get onAbort() here; their handler posts are not cancelled,
                // but handleRetry() ignores them after stopping.
                retryEntry.getJob().onAbort();
            }
            _retryQueue.removeAllElements();

            // Release lock
            _mutex.unblock();
        }
        catch (Exception e) {
            Debug.ex(e, true);
        }

        // Collect waiting thread count
        int count = _threads.size();

        // If no waiting threads, exit right away
        if (0 == count) {
            return;
        }

        // Release all threads
        _semaphore.notify(count);

        // Should we wait for threads in-progress?
        if (wait) {
            Enumeration<Thread> enumerator = _threads.elements();
            while (enumerator.hasMoreElements()) {
                // Wait for each thread separately. Don't let exceptions propagate.
                try {
                    enumerator.nextElement().join();
                }
                catch (Exception e) {
                    Debug.ex(e, true);
                }
            }
        }

        // Clean up worker threads
        _threads.removeAllElements();
    }

    /**
     * Task to add job to queue.
     */
    private class AddJobTask implements Runnable
    {
        public AddJobTask(GJobQueue queue, GJob job)
        {
            // Initialize state
            _queue = queue;
            _job = job;
        }

        public void run()
        {
            // Add job
            _queue.addJob(_job);
        }

        private GJob _job;
        private GJobQueue _queue;
    }

    public void addJob(GJob job, boolean immediate)
    {
        if (immediate) {
            // Immediate jobs are added from the handler thread instead of the caller's thread.
            _handler.post(new AddJobTask(Helpers.wrapThis(this), job));
        } else {
            addJob(job);
        }
    }

    public GHandler getHandler()
    {
        return _handler;
    }

    public int getRetryQueueLength()
    {
        return _retryQueue.size();
    }

    public boolean isExiting()
    {
        return _exiting;
    }

    public boolean isRunning()
    {
        return (_threads.size() > 0);
    }

    /**
     * Access synchronization.
     */
    private GMutex _mutex;

    /**
     * Are we exiting (in terminate task).
     */
    private boolean _exiting;

    /**
     * Is queue in foreground (true) or background (false) mode?
     */
    private boolean _foreground;

    /**
     * Manager for all queued jobs.
     */
    private GVector<GJob> _jobs;

    /**
     * Array of running jobs.
     */
    private GVector<GJob> _runningJobs;

    /**
     * Job processor handler.
     */
    private GHandler _handler;

    /**
     * Queue of failed jobs re-queued after timers.
     */
    private GVector<RetryEntry> _retryQueue;

    /**
     * Mechanism to alert worker threads when jobs are available.
     */
    private GSemaphore _semaphore;

    /**
     * Group of worker threads for running jobs.
     */
    private GVector<Thread> _threads;
}
