/*
 * Collects diagnostic events per owned ticket, persists them and uploads them in batches. Events
 * enter through the logEvent overloads and recordEvent, which tag each with its event name and
 * append one entry per ticket to m_pendingEvents, saving after each one. Notifications arriving at
 * eventsOccurred trigger flushEvents, which moves up to 32 tickets' lists into m_inFlightEvents
 * and queues a single batch upload job. Each save writes the in-flight and pending events merged,
 * so batchCompleted clears the in-flight set and re-saves, while a failed batch or a refused token
 * reloads the last save to get the uploaded events back.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GTicket;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

import java.util.Enumeration;

class DiagnosticsLogger
    implements GDiagnosticsManager
    , CommandHandler
    , GEventListener
{
    /**
     * Only the store object is made here; it is opened and the saved events are loaded in start().
     */
    public DiagnosticsLogger()
    {
        m_store = new SettingsStore();
    }

    /**
     * The last save merged the in-flight lists with the pending ones, so reloading puts the events
     * of the refused upload back into pending for a later flush.
     */
    @Override
    public void accessTokenRefused(String accessToken)
    {
        // Reload stored events
        m_pendingEvents = load();
        m_inFlightEvents = null;
    }

    /**
     * Same recovery as a refused token: the failed batch's events come back from storage instead
     * of being lost with m_inFlightEvents.
     */
    @Override
    public void batchFailed(BatchRequest command)
    {
        // Reload stored events
        m_pendingEvents = load();
        m_inFlightEvents = null;
    }

    /**
     * With m_inFlightEvents null, save() writes only m_pendingEvents, so the uploaded entries
     * leave storage.
     */
    @Override
    public void batchCompleted(BatchRequest command)
    {
        // Forget previous in-flight batch
        m_inFlightEvents = null;

        // Save any new entries
        save();
    }

    @Override
    public void start(GBriroto briroto)
    {
        m_briroto = (GBrirotoPrivate)briroto;
        // purgeStoredEvents() deletes the file built from the same prefix and diag_v2 name, so the
        // two must stay in step.
        m_store.openStorage(m_briroto.getContextHolder(), m_briroto.getPrefix(), null, Helpers.staticString("diag_v2"));

        m_briroto.addListener(Helpers.wrapThis(this));
        m_briroto.getNetworkManager().addListener(Helpers.wrapThis(this));

        m_pendingEvents = load();
    }

    @Override
    public void stop()
    {
        m_briroto.getNetworkManager().removeListener(Helpers.wrapThis(this));
        m_briroto.removeListener(Helpers.wrapThis(this));

        // After stop, m_briroto is null, so recordEvent returns early and nothing else is queued.
        m_pendingEvents = null;
        m_store.stop();
        m_briroto = null;
    }

    @Override
    public void eventsOccurred(GBriroto briroto, int type, int code, Object extra)
    {
        // Each else-if chain acts on the first matching bit only; for example a type 1 code with
        // both 4 and 0x20 set flushes and does not log the started event.
        if (1 == type)
        {
            if ((code & 4) != 0)
            {
                flushEvents();
            }
            else if ((code & 0x20) != 0)
            {
                logEvent(Helpers.staticString("platform"), Helpers.staticString("state"), Helpers.staticString("started"));
                briroto.getHistoryManager().simulateAddedEvents(Helpers.wrapThis(this));
            }
            else if ((code & 0x8000) != 0)
            {
                GTicket ticket = (GTicket)extra;
                ticket.addListener(Helpers.wrapThis(this));
            }
            else if ((code & 0x10000) != 0)
            {
                GTicket ticket = (GTicket)extra;
                ticket.removeListener(Helpers.wrapThis(this));
            }
        }
        else if (4 == type)
        {
            if ((code & 3) != 0)
            {
                GTicket ticket = (GTicket)extra;
                // Bits 1 and 2 both log a battery event, and only bit 2 also records the expired
                // entry; for example code 3 does both.
                GBatteryManagerPrivate batteryManager = (GBatteryManagerPrivate)m_briroto.getBatteryManager();
                batteryManager.logBatteryEvent(ticket);

                // Log when a share expires
                if ((code & 2) != 0)
                {
                    logEvent(ticket, Helpers.staticString("ticket"), Helpers.staticString("state"), Helpers.staticString("expired"));
                }
            }
        }
        else if (5 == type)
        {
            if (((code & 2) != 0) || ((code & 0x40) != 0))
            {
                flushEvents();
            }
        }
    }

    @Override
    public void logEvent(String event)
    {
        // Only an empty event name is rejected here; the event is recorded with an empty property
        // map against the active tickets.
        if (!Helpers.isEmpty(event))
        {
            GPrimitive properties = new Primitive(2);
            logEvent(null, event, properties);
        }
    }

    @Override
    public void logEvent(String event, String key, String value)
    {
        // Both key and value must be non-empty; otherwise nothing is recorded, even for a valid
        // event name.
        if (!(Helpers.isEmpty(key) || Helpers.isEmpty(value)))
        {
            GPrimitive properties = new Primitive(2);
            properties.put(key, value);
            logEvent(null, event, properties);
        }
    }

    @Override
    public void logEvent(String event, GPrimitive properties)
    {
        // A null ticket sends recordEvent down its active-ticket path.
        logEvent(null, event, properties);
    }

    @Override
    public void logEvent(GTicket ticket, String event, String key, String value)
    {
        // Entries logged without an explicit queue store S_QUEUE_JSON under pid.
        logEvent(ticket, event, key, value, S_QUEUE_JSON);
    }

    @Override
    public void logEvent(GTicket ticket, String event, String key, String value, long queue)
    {
        if (!(Helpers.isEmpty(key) || Helpers.isEmpty(value)))
        {
            GPrimitive properties = new Primitive(2);
            properties.put(key, value);
            recordEvent(ticket, event, properties, queue);
        }
    }

    @Override
    public void logEvent(GTicket ticket, String event, GPrimitive properties)
    {
        recordEvent(ticket, event, properties, S_QUEUE_JSON);
    }


    ///////////////////////////////////////////////////////////////////////////
    // PRIVATE MEMBERS
    ///////////////////////////////////////////////////////////////////////////

    private GBrirotoPrivate       m_briroto;
    /**
     * Opened in start() and stopped in stop(); both load() and save() go through it.
     */
    private SettingsStore         m_store;
    /**
     * Maps ticket id to the list of entries not yet part of an upload; null after stop().
     */
    private GPrimitive            m_pendingEvents;
    /**
     * Lists handed to the current batch, keyed by ticket id; null whenever no batch is
     * outstanding, which flushEvents requires before starting another.
     */
    private GPrimitive            m_inFlightEvents;


    ///////////////////////////////////////////////////////////////////////////
    // INTERNAL METHODS
    ///////////////////////////////////////////////////////////////////////////

    private void flushEvents()
    {
        // Every condition must hold, so a call while a batch is outstanding or with nothing
        // pending does nothing, and repeated triggers cannot start overlapping uploads.
        if (!(
            (3 == m_briroto.getServerPost().getAuthState())
            && m_briroto.getHistoryManager().isSynced()
            && !m_briroto.getNetworkManager().isNetworkError()
            && m_briroto.getBatteryManager().isBatteryOk()
            && (null == m_inFlightEvents)
            && (m_pendingEvents.size() != 0)))
        {
            return;
        }

        // Reset in-flight events
        m_inFlightEvents = new Primitive(2);

        // Create a batch of requests
        GVector<GApiEndpoint> requests = new GVector<GApiEndpoint>(m_pendingEvents.size());
        long clockTime = m_briroto.getTime();
        // Events stay uploadable until the ticket's expiry plus this invite lifetime; for example
        // expiry 1000 with lifetime 300 allows clock times up to 1300.
        long expireSkew = m_briroto.getConfig().getInviteLifetime();

        // Prepare any new pending events
        GPrimitive newPending = new Primitive(2);

        // For each ticket with stored diagnostics
        int processedCount = 0;
        Enumeration<String> keyEnum = m_pendingEvents.getKeys();
        while (keyEnum.hasMoreElements())
        {
            // See if we've reached the batch upload limit
            String ticketId = keyEnum.nextElement();
            // Keys after the first 32 are carried into newPending unchanged for the next flush;
            // processedCount counts every key, including those dropped below.
            if (processedCount >= CONFIG_MAX_DIAGNOSTICS_UPLOADS)
            {
                newPending.put(ticketId, m_pendingEvents.get(ticketId));
            }
            else
            {
                // Only upload for existing own tickets whose expire time plus invite TTL has not passed
                GTicket ticket = m_briroto.getHistoryManager().findTicketByTicketId(ticketId);
                // Lists for tickets that are unknown, not owned or past the window go into neither
                // the batch nor newPending, so they leave memory here.
                if ((null != ticket) && ticket.isMine() && (clockTime <= (ticket.getExpireTime() + expireSkew)))
                {
                    // Add this array of events to our upload list
                    GPrimitive copy = m_pendingEvents.get(ticketId);

                    // Trim any events over the per-request limit
                    int copySize = copy.size();
                    boolean trimmed = false;
                    // Entries are removed from the end, keeping the first 32 appended by
                    // queueEvent; for example 40 entries lose indexes 39 down to 32.
                    while (copySize > CONFIG_MAX_DIAGNOSTICS_PER_UPLOAD)
                    {
                        trimmed = true;
                        copySize -= 1;
                        copy.remove(copySize);
                    }

                    // Log truncation if necessary
                    if (trimmed)
                    {
                        // This note goes through recordEvent and queueEvent while m_pendingEvents
                        // still refers to the old map, before it is replaced below.
                        logEvent(ticket, Helpers.staticString("diagnostics"), Helpers.staticString("state"), Helpers.staticString("truncated"));
                    }

                    AppendDiagnosticsRequest appendDiagnostics = new AppendDiagnosticsRequest(m_briroto, ticketId, copy);
                    requests.addElement(appendDiagnostics);
                    // Keeping the list in m_inFlightEvents lets mergePending include it in every
                    // save until the batch finishes.
                    m_inFlightEvents.put(ticketId, copy);
                }
            }
            ++processedCount;
        }

        // Whatever is left over (if anything) will remain pending
        m_pendingEvents = newPending;

        // Send new batch
        if (requests.size() > 0)
        {
            BatchRequest request = new BatchRequest(m_briroto, Helpers.wrapThis(this), requests);
            // This logger is passed as the CommandHandler, whose batchCompleted and batchFailed
            // methods release m_inFlightEvents.
            m_briroto.getJobQueue().addJob(new DiagnosticsUploadJob(m_briroto, request));
        }
        else
        {
            // No eligible tickets means nothing is sent, so the in-flight set is cleared to let
            // the next flush run.
            m_inFlightEvents = null;
        }
    }

    /**
     * Without an outstanding batch the live pending map itself is returned rather than a merged
     * copy.
     */
    private GPrimitive mergePending()
    {
        // If there are no in-flight events to merge
        if (null == m_inFlightEvents)
        {
            // Use pending events
            return m_pendingEvents;
        }

        // Create a merged copy
        GPrimitive merged = new Primitive(2);
        Enumeration<String> keyEnum;
        GPrimitive targetList;
        GPrimitive sourceList;

        // Add the events from the upload in progress
        keyEnum = m_inFlightEvents.getKeys();
        while (keyEnum.hasMoreElements())
        {
            String ticketId = keyEnum.nextElement();
            sourceList = m_inFlightEvents.get(ticketId);
            // In-flight lists are cloned so the pending entries appended below do not change the
            // lists held by the upload; for a shared ticket id in-flight entries come first.
            merged.put(ticketId, sourceList.clone());
        }

        // Add the accumulated pending events
        keyEnum = m_pendingEvents.getKeys();
        while (keyEnum.hasMoreElements())
        {
            String ticketId = keyEnum.nextElement();
            targetList = merged.get(ticketId);
            sourceList = m_pendingEvents.get(ticketId);
            if (null == targetList)
            {
                // Ticket ids found only in pending are put into the merge without cloning.
                merged.put(ticketId, sourceList);
            }
            else
            {
                int sourceListSize = sourceList.size();
                for (int ii = 0; ii < sourceListSize; ++ii)
                {
                    targetList.put(sourceList.get(ii));
                }
            }
        }

        // Return merged copy
        return merged;
    }

    private void save()
    {
        GPrimitive store = mergePending();
        // mergePending gives null when no batch is outstanding and m_pendingEvents is null, as
        // after stop().
        if (null == store)
        {
            return;
        }

        logPayload(store);

        m_store.save(store);
    }

    private GPrimitive load()
    {
        // bDestroy starts true so a throwing load leads to a purge; it is cleared only once load
        // returns.
        boolean bDestroy = true;
        GPrimitive store = null;
        try
        {
            store = m_store.load();
            bDestroy = false;
        }
        catch (Exception ex)
        {
        }

        if (null == store)
        {
            bDestroy = true;
        }
        else
        {
            // Make sure this isn't growing too big
            long total_size = 0;
            Enumeration<String> keyEnum = store.getKeys();
            while (keyEnum.hasMoreElements())
            {
                 String ticketId = keyEnum.nextElement();
                 GPrimitive list = store.get(ticketId);
                 total_size += list.size();

                 // The cap counts entries across all tickets and is checked after each ticket; for
                 // example 40 tickets of 30 entries exceed 1024 at the 35th (1050), and the whole
                 // store is discarded, not trimmed.
                 if (total_size > CONFIG_MAX_DIAGNOSTICS_BUFFER_SIZE)
                 {
                     bDestroy = true;
                     break;
                 }
            }
        }

        if (bDestroy)
        {
            // Discard stored events
            purgeStoredEvents();
            // An empty map replaces a missing or oversized store, so callers never receive null.
            store = new Primitive(2);
        }

        logPayload(store);

        return store;
    }

    private void purgeStoredEvents()
    {
        Debug.log(4, Helpers.staticString("Excessive diagnostic events in cache. Deleting stored events."));

        // Deletes the file by the name SettingsStore builds for this prefix and diag_v2, matching
        // the storage opened in start().
        HalFactory.openDirectory(m_briroto.getContextHolder().getContext(), null, true)
            .deleteFile(SettingsStore.buildFileName(m_briroto.getPrefix(), Helpers.staticString("diag_v2")));
    }

    private void logPayload(GPrimitive store)
    {
        // The JSON text is built only when the debug level is 2 or lower.
        if (Debug.getLevel() <= 2)
        {
            String output = JsonSerializer.toString(store);
            Debug.log(2, output);
        }
    }

    public void recordEvent(GTicket ticket, String event, GPrimitive properties, long queue)
    {
        // properties must have type 2, the type every overload here creates; anything else, or an
        // empty event name, is dropped without notice.
        if (Helpers.isEmpty(event) || (null == properties) || (properties.type() != 2))
        {
            return;
        }

        if (null == m_briroto)
        {
            return;
        }

        // Respect the diagnostics setting
        if (!m_briroto.getConfig().isDiagnosticDataEnabled())
        {
            return;
        }

        // The event name is written into the caller's properties object, and on the no-ticket path
        // that one object is put into every ticket's entry.
        properties.put(Helpers.staticString("e"), event);

        // If we have a ticket reference
        if (null != ticket)
        {
            // Events logged for an explicit ticket use the given queue argument.
            queueEvent(ticket, properties, queue);
        }
        else
        {
            // Log against each active ticket
            GArray<GTicket> tickets = m_briroto.getHistoryManager().getTickets();
            int ticketCount = tickets.length();
            for (int ii = 0; ii < ticketCount; ++ii)
            {
                ticket = tickets.at(ii);
                // The loop stops at the first inactive ticket, so with tickets ordered active,
                // inactive, active only the first one gets the event.
                if (!ticket.isActive())
                {
                    break;
                }

                queueEvent(ticket, properties, queue);
            }
        }
    }

    /**
     * Drops the event before the first sync, for tickets without an id, and for tickets that are
     * not owned.
     */
    private void queueEvent(GTicket ticket, GPrimitive properties, long queue)
    {
        // Don't record diagnostics if we haven't had a sync yet
        if (!m_briroto.getHistoryManager().isSynced())
        {
            return;
        }

        String ticketId = ticket.getId();
        if (Helpers.isEmpty(ticketId))
        {
            return;
        }

        // Only record diagnostics for our own tickets
        if (!ticket.isMine())
        {
            return;
        }

        // Create an empty list if one doesn't already exist
        GPrimitive events = m_pendingEvents.get(ticketId);
        if (null == events)
        {
            events = new Primitive(1);
            m_pendingEvents.put(ticketId, events);
        }

        // Add the event to the list
        long eventTime = Math.min(m_briroto.getTime(), ticket.getExpireTime());

        GPrimitive entry = new Primitive(2);
        // The time is clamped to the ticket's expiry; for example now 1500 with expiry 1200 stores
        // 1200.
        entry.put(Helpers.staticString("t"), eventTime);
        entry.put(Helpers.staticString("pid"), queue);
        entry.put(Helpers.staticString("n"), Helpers.staticString("diag"));
        entry.put(Helpers.staticString("v"), properties);
        // Saving right after each append keeps storage current, which the reloads in batchFailed
        // and accessTokenRefused depend on.
        events.put(entry);

        // Persist the event
        save();
    }


    ///////////////////////////////////////////////////////////////////////////
    // PRIVATE CLASSES
    ///////////////////////////////////////////////////////////////////////////

    private static class DiagnosticsUploadJob extends BatchRequestJob
    {
        public DiagnosticsUploadJob(GBrirotoPrivate briroto, BatchRequest request)
        {
            super(briroto, request);
        }

        /**
         * Once a completion has failed and _retryCount is above 1, the job aborts itself and
         * aborts its batch with false.
         */
        @Override
        public void onComplete()
        {
            super.onComplete();
            // If the job was not successful and this wasn't the first retry
            if (!isSucceeded() && (_retryCount > 1))
            {
                // Stop retrying
                abort();
                mEndpoints.abortBatch(false);
            }
        }
    }


    ///////////////////////////////////////////////////////////////////////////
    // PRIVATE CONSTANTS
    ///////////////////////////////////////////////////////////////////////////

    private static final long CONFIG_MAX_DIAGNOSTICS_BUFFER_SIZE  = 1024L;
    /**
     * Maximum ticket ids examined per flush; later ids wait in pending for the next flush.
     */
    private static final int CONFIG_MAX_DIAGNOSTICS_UPLOADS      = 32;
    /**
     * Maximum entries uploaded per ticket in one flush; extra entries are trimmed and a truncated
     * note is logged.
     */
    private static final int CONFIG_MAX_DIAGNOSTICS_PER_UPLOAD   = 32;
    /**
     * pid value stored for entries logged without an explicit queue.
     */
    private static final long S_QUEUE_JSON = 42;
}
