package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

import java.util.Enumeration;

/**
 * Job used to append data to tickets.
 */
class TicketAppendJob extends BaseApiEndpoint
{
    /**
     * Constructs a TicketAppendJob.
     *
     * @param   briroto         Briroto instance.
     * @param   ticketIds       Ids of the tickets to append data to.
     * @param   data            Data to include with the request.
     */
    public TicketAppendJob(GBrirotoPrivate briroto, String ticketIds, GPrimitive data)
    {
        m_briroto = briroto;
        m_ticketIds = ticketIds;
        m_data = data;
        response = m_response = new ServerResponseHandler();
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public String post()
    {
        // The body is built once and reused on retries; an empty cached string counts as not yet
        // built.
        if (!Helpers.isEmpty(m_cachedPost))
        {
            return m_cachedPost;
        }
        GPrimitive data = m_data;
        // Buffer size is estimated at 128 chars per top-level entry, e.g. 4 entries reserve 512.
        return m_cachedPost = JsonSerializer.toString(data, data.size() * 128);
    }

    @Override
    public boolean url(StringBuilder sb)
    {
        sb.append("tickets/append_data");
        boolean hasTicketIds = !Helpers.isEmpty(m_ticketIds);
        if (hasTicketIds)
        {
            sb.append("?ids=");
            sb.append(m_ticketIds);
        }
        // True only when the ids query string was appended.
        return hasTicketIds;
    }

    @Override
    public boolean process()
    {
        ServerResponseHandler r = m_response;
        if (r.result.equals("ok"))
        {
            // Success asks the server post to remember events with a value of 1024.
            m_briroto.getServerPost().rememberEvents(1024);
            // Successfully appended new data
            return true;
        }
        return false;
    }

    /**
     * Returns 3 so the new request replaces this one only when both target the same ticket ids and
     * the new attachment set holds every id of ours; any other case returns 0.
     */
    @Override
    public int shouldAdd(GApiEndpoint endpoint)
    {
        if (!(endpoint instanceof TicketAppendJob))
        {
            return 0;
        }
        TicketAppendJob newRequest = (TicketAppendJob)endpoint;
        if (Helpers.safeEquals(m_ticketIds, newRequest.m_ticketIds))
        {
            // Requests without attachments on either side are never merged, even with identical
            // ids.
            if (m_attachments != null && newRequest.m_attachments != null)
            {
                // Replace only if the new request covers all of our attachments
                for (Enumeration<String> e = m_attachments.keys(); e.hasMoreElements();)
                {
                    String id = e.nextElement();
                    if (!newRequest.m_attachments.containsKey(id))
                    {
                        return 0;
                    }
                }
                return 3;
            }
        }
        return 0;
    }

    /**
     * Constructs a TicketAppendJob with attachments.
     *
     * @param   briroto         Briroto instance.
     * @param   ticketIds       Ids of the tickets to append data to.
     * @param   data            Data to include with the request.
     * @param   attachments     Attachments keyed by id.
     */
    public TicketAppendJob(GBrirotoPrivate briroto, String ticketIds, GPrimitive data, GHashtable<String, GPrimitive> attachments)
    {
        m_briroto = briroto;
        m_ticketIds = ticketIds;
        m_data = data;
        m_attachments = attachments;
        response = m_response = new ServerResponseHandler();
    }

    @Override
    public void cancel()
    {
        // A fresh handler discards any partial response from the cancelled attempt.
        response = m_response = new ServerResponseHandler();
    }

    protected GBrirotoPrivate m_briroto;
    protected String m_ticketIds;
    //! ticket ids
    protected GPrimitive m_data;
    //! data to be appended
    protected GHashtable<String, GPrimitive> m_attachments;
    //! optional attachments
    protected ServerResponseHandler m_response;
    private String m_cachedPost;
}
