/*
 * Posts a request to link a user account of a given type. The request body is the serialized
 * argument primitive. The JSON reply is parsed through LinkResponse's callbacks, and process()
 * then reports either linkComplete or linkFailed to the linked accounts manager. url and post
 * build the request, the handler fills m_response during parsing, and process reads that response
 * afterwards.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

class LinkAccountRequest extends BaseRequest
{
    public static class LinkResponse extends JsonHandler
    {
        public GLinkedAccountPrivate linkedAccount = null;

        /**
         * At depth 1 this reads result, and at depth 2 it reads time, error and error_detail. key,
         * stack and these result fields come from JsonHandler.
         */
        @Override
        public boolean primitive(int depth, GJsonPrimitive prim)
        {
            if (1 == depth)
            {
                if (key.equals("result"))
                {
                    result = prim.ownString(true);
                }
            }
            else if (2 == depth)
            {
                if (key.equals("time"))
                {
                    time = prim.getLong();
                }
                else if (key.equals("error"))
                {
                    error = prim.ownString(true);
                }
                else if (key.equals("error_detail"))
                {
                    errorDetail = prim.ownString(true);
                }
            }
            return true;
        }

        @Override
        public boolean startObject(int depth)
        {
            // An account object at depth 3 creates a LinkedAccount in state 2. A
            // LinkedAccountHandler is then pushed so that it fills this account from the nested
            // fields.
            if (3 == depth)
            {
                if (key.equals("account"))
                {
                    linkedAccount = new LinkedAccount (null);
                    linkedAccount.setState(2);

                    // Ask JSON parser to use the linked account handler
                    //
                    stack.pushHandler(new LinkedAccountHandler(stack, depth, linkedAccount));
                }
            }
            return true;
        }

        @Override
        public boolean endObject(int depth)
        {
            // Closing the top-level object pops a handler from the parser's stack.
            if (1 == depth)
            {
                stack.popHandler();
            }
            return true;
        }
    }

    /**
     * The account type is read once here for use in url(). response and m_response always point at
     * the same LinkResponse.
     */
    public LinkAccountRequest(GBrirotoPrivate briroto, GLinkedAccountPrivate account, GPrimitive args, boolean force)
    {
        m_briroto = briroto;
        m_linkedAccount = account;
        m_accountType = account.getType();
        m_vars = args;
        m_forceLink = force;
        response = (m_response = new LinkResponse());
    }

    @Override
    public void cancel()
    {
        // Swaps in a fresh LinkResponse, which throws away anything already parsed.
        response = (m_response = new LinkResponse());
    }

    @Override
    public String post()
    {
        // The serialized body is cached and rebuilt only while the cache is empty.
        if (Helpers.isEmpty(m_cachedPost))
        {
            m_cachedPost = JsonSerializer.toString(m_vars);
        }
        return m_cachedPost;
    }

    @Override
    public boolean process()
    {
        GLinkedAccountsManagerPrivate manager = (GLinkedAccountsManagerPrivate)m_briroto.getLinkedAccountsManager();
        // Success needs a result of "ok" and a parsed account. Anything else takes the failure
        // branch.
        boolean ok = (m_response.result.equals("ok") && null != m_response.linkedAccount);
        if (ok)
        {
            manager.linkComplete(m_linkedAccount, m_response.linkedAccount);       
        }
        else
        {
            // A new account of the same type is set to state 3 and carries the error. Error codes
            // map as follows: invalid_argument gives 2, existing_link gives 6, link_mismatch gives
            // 5, link_failed gives 4, and any other error gives 1.
            GLinkedAccountPrivate failedLinkedAccount = new LinkedAccount(m_linkedAccount.getType());
            failedLinkedAccount.setState(3);
            if (m_response.error.equals("invalid_argument"))
            {
                failedLinkedAccount.setError(new ConfirmResult(2, m_response.error, m_response.errorDetail));
            }
            else if (m_response.error.equals("existing_link"))
            {
                failedLinkedAccount.setError(new ConfirmResult(6, m_response.error, m_response.errorDetail));
            }
            else if (m_response.error.equals("link_mismatch"))
            {
                failedLinkedAccount.setError(new ConfirmResult(5, m_response.error, m_response.errorDetail));
            }
            else if (m_response.error.equals("link_failed"))
            {
                failedLinkedAccount.setError(new ConfirmResult(4, m_response.error, m_response.errorDetail));
            }
            else
            {
                failedLinkedAccount.setError(new ConfirmResult(1, m_response.error, m_response.errorDetail));
            }
            manager.linkFailed(m_linkedAccount, failedLinkedAccount);
        }
        return ok;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        // For type demo with force set, the path is
        // users/self/linked_accounts/demo/link?force=true. The method returns true only in that
        // forced case.
        url.append("users/self/linked_accounts/");
        url.append(Helpers.urlEncode(m_accountType));
        url.append("/link");
        if (m_forceLink)
        {
            url.append("?force=true");
            return true;
        }
        return false;
    }

    protected GBrirotoPrivate m_briroto;

    protected GLinkedAccountPrivate m_linkedAccount;

    protected String m_accountType;

    protected GPrimitive m_vars;

    protected boolean m_forceLink;

    protected String m_cachedPost;

    protected LinkResponse m_response;
}
