package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Job to append diagnostics to one or more tickets at once.
 */
class AppendDiagnosticsRequest extends TicketAppendJob
{

    /**
     * Create an append diagnostics job.
     * 
     * @param briroto            running instance of the engine
     * @param ticketIds         The ticket ids of the tickets to append it to.
     * @param diagnosticsData   Diagnostics data.
     */
    public AppendDiagnosticsRequest(GBrirotoPrivate briroto, String ticketIds, GPrimitive diagnosticsData)
    {
        super(briroto, ticketIds, diagnosticsData);
    }
    
    /**
     * Returns 0 for every job, regardless of the job passed in.
     */
    @Override
    public int shouldAdd(GApiEndpoint job)
    {
        return 0;
    }

    @Override
    public boolean url(StringBuilder sb)
    {
        sb.append("tickets/append_diagnostics");

        //  If there were ids, add them to the URL
        boolean idsExist = !Helpers.isEmpty(m_ticketIds);
        if (idsExist)
        {
            sb.append("?ids=");
            sb.append(m_ticketIds);
        }
        // Returns false when there are no ids, so the endpoint URL is reported as unusable.
        return idsExist;
    }

}
