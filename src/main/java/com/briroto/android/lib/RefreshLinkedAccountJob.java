/*
 * Refreshes one linked account through the server and reports the outcome to the linked accounts
 * manager. url() targets users/self/linked_accounts/<type>/refresh with the type URL-encoded.
 * process() counts an ok result carrying a linked account as success and passes both accounts to
 * refreshComplete; any other outcome builds a replacement account of the same type, sets its state
 * and an error chosen from the server's error string, and hands it to refreshFailed.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
 * Interacts with the API to complete account refresh
 *
 */
class RefreshLinkedAccountJob extends LinkAccountRequest
{

    @Override
    public boolean process()
    {
        GLinkedAccountsManagerPrivate manager = (GLinkedAccountsManagerPrivate) m_briroto.getLinkedAccountsManager();

        // get the linked account
        if ( m_response.result.equals("ok") &&
             null != m_response.linkedAccount)
        {
            manager.refreshComplete(m_linkedAccount, m_response.linkedAccount);
            return true;
        }

        // refresh failed
        GLinkedAccountPrivate restore = new LinkedAccount(m_linkedAccount.getType());
        // The failure path never changes m_linkedAccount; the new account carries the state and
        // error, and the manager receives both.
        restore.setState(2);

        // m_response.error must be non-null here, or the equals call throws.
        if (m_response.error.equals("invalid_argument"))
        {
            restore.setError(new ConfirmResult(2, m_response.error, m_response.errorDetail));
        }
        else if (m_response.error.equals("not_linked"))
        {
            // not_linked is the only error that moves the replacement past state 2, to state 5.
            restore.setState(5);

            restore.setError(new ConfirmResult(7, m_response.error, m_response.errorDetail));
        }
        else if (m_response.error.equals("link_mismatch"))
        {
            restore.setError(new ConfirmResult(5, m_response.error, m_response.errorDetail));
        }
        else if (m_response.error.equals("link_failed"))
        {
            restore.setError(new ConfirmResult(4, m_response.error, m_response.errorDetail));
        }
        else
        {
            // Any error string not matched above falls through to code 1.
            restore.setError(new ConfirmResult(1, m_response.error, m_response.errorDetail));
        }

        manager.refreshFailed(m_linkedAccount, restore);

        return false;
    }

    public RefreshLinkedAccountJob(GBrirotoPrivate briroto, GLinkedAccountPrivate linkedAccount, GPrimitive tokenData)
    {
        super(briroto, linkedAccount, tokenData, false);
    }

    ////////////////////////////////////
    /// LinkAccountRequest
    ////////////////////////////////////

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("users/self/linked_accounts/");
        url.append(Helpers.urlEncode(m_accountType));
        url.append("/refresh");
        return false;
    }


}
