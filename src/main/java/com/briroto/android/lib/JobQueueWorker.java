/*
 * Drains a job queue on a worker thread: each popped job is processed unless aborted, removed from
 * the queue, and then finished through a completion step that runs either on the given handler or
 * inline. The loop ends once the queue reports it is exiting. An exception thrown by a job is
 * logged and the loop goes on; any other exception is logged and ends the loop, after which the
 * queue reference is dropped.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GHandler;

class JobQueueWorker implements Runnable
{
    //========================================================================
    // Constructors
    //========================================================================

    public JobQueueWorker(GJobQueue queue, GHandler handler)
    {
        m_queue = queue;
        m_handler = handler;
    }

    //========================================================================
    // Runnable Implementation
    //========================================================================

    @Override
    public void run()
    {
        Runnable after;
        try
        {
            while (!m_queue.isExiting())
            {
                GJob worker = m_queue.pop();
                // Exiting is checked again right after pop(), so a job obtained while the queue
                // shuts down is dropped without processing or completion callbacks.
                if (m_queue.isExiting())
                {
                    break;
                }

                if (null != worker)
                {
                    // Now process that job.
                    try
                    {
                        if (!worker.isAborted())
                        {
                            worker.onProcess();
                        }
                    }
                    catch (Exception ex)
                    {
                        Debug.ex(ex, true);
                    }

                    // Mark job as non-busy.
                    m_queue.removeJob(worker);
                    // When the queue starts exiting during a job, the job is still removed but its
                    // completion callbacks never run.
                    if (m_queue.isExiting())
                    {
                        break;
                    }

                    // And let the worker know it is finished.
                    after = new JobCompletion(worker);
                    // Jobs that ask for the handler get their callbacks posted to it; others have
                    // them run at once on this worker thread.
                    if (worker.useHandler())
                    {
                        m_handler.post(after);
                    }
                    else
                    {
                        after.run();
                    }
                }
            }
        }
        catch (Exception ignore)
        {
            Debug.ex(ignore, true);
        }
        m_queue = null;
    }

    class JobCompletion implements Runnable
    {
        public JobCompletion(GJob worker)
        {
            m_job = worker;
        }

        // Runnable
        @Override
        public void run()
        {
            // Abort is checked at completion time, so a job aborted while being processed still
            // gets onAbort() instead of onComplete(); onDetach() runs in both cases.
            if (m_job.isAborted())
            {
                m_job.onAbort();
            }
            else
            {
                m_job.onComplete();
            }
            m_job.onDetach();
        }

        private GJob m_job;
    }

    //========================================================================
    // Private Data
    //========================================================================

    private GJobQueue   m_queue;    // primary job queue
    private GHandler    m_handler;  // handler for our thread
}
