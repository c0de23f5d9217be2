/*
 * Appends a completion reason to a ticket and, when the server answers "ok", marks the local
 * ticket completed.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;

class TicketCompletionRequest extends TicketAppendJob
{
    public TicketCompletionRequest(GBrirotoPrivate briroto, GTicketPrivate ticket, GPrimitive completionReason)
    {
        super(briroto, ticket.getId(), completionReason);
        _ticket = ticket;
    }

    public int shouldAdd(GApiEndpoint endpoint)
    {
        return 0;
    }

    public boolean process()
    {
        // The base job's processing runs first. The ticket is marked completed only on an "ok"
        // result, and true is returned either way.
        super.process();

        if(m_response.result.equals("ok"))
        {
            _ticket.setCompleted();
        }
        
        return true;
    }
    
    protected GTicketPrivate _ticket;
}
