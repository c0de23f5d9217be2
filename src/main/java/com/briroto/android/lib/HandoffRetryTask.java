package com.briroto.android.lib;

import com.briroto.android.api.GHandoffManager;
import com.briroto.android.api.GHandoffProvider;
import com.briroto.android.core.GPrimitive;

/**
 * Retries a ticket ownership request only while the handoff provider that made it stays current
 * and enabled.
 */
class HandoffRetryTask extends TicketOwnershipRequest
{
// Public Constructors ---------------------------------------------------------------------------

    public HandoffRetryTask(GBrirotoPrivate briroto, GTicketPrivate ticket, String inviteCode, GPrimitive payload, String source)
    {
        super(briroto, ticket, inviteCode, payload);

        m_source = source;
    }

// BaseRequest Methods ---------------------------------------------------------------------------

    @Override
    public boolean shouldRetry(boolean isError, int code)
    {
        // Make sure briroto is still started
        if (!briroto.isStarted())
        {
            return false;
        }

        // Make sure provider exists
        GHandoffManager handoffManager = briroto.getHandoffManager();

        GHandoffProvider provider = handoffManager.getHandoffProvider();
        if (provider == null)
        {
            return false;
        }

        // Our provider has been unset/replaced for this ticket
        if (!provider.getProviderId().equals(m_source))
        {
            return false;
        }

        return provider.isEnabled();
    }

// Private Data Members --------------------------------------------------------------------------

    // Id of the handoff provider this request was made for
    private String m_source;
}
