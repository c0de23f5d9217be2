/*
 * Batch endpoint that creates a ticket on the server and merges the result into the local ticket.
 * The constructor records the ticket's raw duration and source and the current Briroto time; url
 * turns the duration and source into the create_ticket path. process checks the parsed reply, then
 * either merges the id, times, owner and properties and hands the ticket to the history manager's
 * second phase, or finishes the ticket with a failure state. shouldRetry allows retries until the
 * cancellation timeout, counted from construction, has passed.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GEventListener;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;

class TicketCreateJob extends BaseApiEndpoint
{
    public TicketCreateJob(GBrirotoPrivate briroto, GTicketPrivate ticket)
    {
        mBriroto = briroto;
        mTicket = ticket;
        mHistoryManager = (GHistoryManagerPrivate)mBriroto.getHistoryManager();
        mDurationRaw = mTicket.getDurationRaw();
        mSource = mTicket.getSource();
        mStartTime = mBriroto.getTime();
        // The inherited response field and mReply point to the same handler, so whatever is parsed
        // into response is read back through mReply in process.
        mReply = new TicketUpdateTask.UpdateResultHandler();
        response = mReply;
    }

    /**
     * Sets the ticket state, notifies listeners and removes the ticket from the history manager.
     */
    private void finishWithState(int state)
    {
        // Once Briroto has stopped, no state change, event or history removal takes place.
        if (!mBriroto.isStarted())
        {
            return;
        }
        mTicket.setState(state);
        GEventListener listener = mTicket;
        listener.eventsOccurred(mBriroto, 4, 1048576, listener);
        mHistoryManager.removeTicket(mTicket);
    }

    /** {@inheritDoc} */
    @Override
    public void cancel()
    {
        Debug.log(1, "[TicketCreate.cancel]");
        finishWithState(1024);
        // A fresh handler discards any reply received earlier and keeps response and mReply
        // pointing at the same object.
        mReply = new TicketUpdateTask.UpdateResultHandler();
        response = mReply;
    }

    /** {@inheritDoc} */
    @Override
    public boolean process()
    {
        // Fails when the result is not ok, no response handler was parsed, or the created ticket
        // has an empty id; the ticket is then finished with state 512.
        if (!mReply.result.equals("ok") || (null == mReply.responseHandler) || Helpers.isEmpty(mReply.responseHandler.ticket.getId()))
        {
            finishWithState(512);
            return false;
        }

        GTicketPrivate ticket = mReply.responseHandler.ticket;

        //! Merge the created ticket's data into the local ticket.
        long duration = mTicket.getDurationRaw();
        mTicket.setId(ticket.getId());
        mTicket.setStartTime(ticket.getStartTime());
        mTicket.setExpireTime(ticket.getExpireTime(), true);
        mTicket.setOwner(ticket.getOwner());
        final GHashtable<Long, GHashtable<String, GDataRow>> oldProperties = mTicket.getProperties();
        mTicket.setProperties(ticket.getProperties());

        mHistoryManager.sendTicketPhase2(mTicket, duration, oldProperties);
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean shouldRetry(boolean previousAttempFailed, int attemptNumber)
    {
        // With the timer disabled every retry is allowed. Both arguments are ignored. For example,
        // with a 30000 ms timeout and the job built at time 1000, a check at 20000 retries (19000
        // elapsed), but one at 31000 does not (30000 elapsed).
        if (!mHistoryManager.isCancellationTimerEnabled())
        {
            return true;
        }
        final long now = mBriroto.getTime();
        final long elapsed = now - mStartTime;
        return (elapsed < mHistoryManager.getCancellationTimeout());
    }

    /** {@inheritDoc} */
    @Override
    public boolean url(StringBuilder s)
    {
        // For example, duration 3600 and source longsourcename give
        // users/self/create_ticket?properties=true&duration=3600&source=longsour. A source longer
        // than 8 characters is cut to 8 from its start, and the cut value is kept in the field
        // before it is URL-encoded.
        s.append("users/self/create_ticket?properties=true&duration=");
        s.append(mDurationRaw);
        if (!Helpers.isEmpty(mSource))
        {
            s.append("&source=");
            if (mSource.length() > 8)
            {
                mSource = Helpers.substrlen(mSource, 0, 8);
            }
            s.append(Helpers.urlEncode(mSource));
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public int methodType()
    {
        return 2;
    }

    /** {@inheritDoc} */
    @Override
    public boolean userAgent()
    {
        return true;
    }

    private GBrirotoPrivate mBriroto;
    private GHistoryManagerPrivate mHistoryManager;
    private GTicketPrivate mTicket;
    private String mSource;
    private long mDurationRaw;
    private long mStartTime;
    private TicketUpdateTask.UpdateResultHandler mReply;
}
