/*
 * Handoff provider for tickets that returns its tag and provider id from the ticket constants.
 */
package com.briroto.android.lib;

class TicketHandoffProvider extends ForceableHandoffProvider 
{
    @Override
    public String getHandoffTag()
    {
        return HandoffConstants.TICKET_HANDOFF_PROVIDER();
    }

    @Override
    public String getProviderId()
    {
        return HandoffConstants.TICKET_HANDOFF_PROVIDER_ID();
    }
}
