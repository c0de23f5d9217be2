package com.briroto.android.lib;

/**
 * Job used to load the user's triggers.
 */
class TriggersJob extends ServerRequestTask
{
    /**
     * Constructs a TriggersJob.
     *
     * @param   l               Listener to be notified about the status of the request.
     */
    public TriggersJob(RequestListener l)
    {
        listener = l;
    }

    @Override
    public int methodType()
    {
        // Method type 1 is the code this file's GET-only jobs use, with no post() body.
        return 1;
    }

    @Override
    public boolean url(StringBuilder sb)
    {
        sb.append("users/self/triggers");
        // No query string is added, so this returns false.
        return false;
    }
}
