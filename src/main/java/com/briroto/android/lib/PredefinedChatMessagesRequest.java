/*
 * Builds a request for an organization's predefined chat messages; for org id "42" url() produces
 * "org/42/predefined_chat_messages", with no body supplied here.
 */
package com.briroto.android.lib;

class PredefinedChatMessagesRequest extends ServerRequestTask
{
    public PredefinedChatMessagesRequest(RequestListener listener, String orgId)
    {
        this.listener = listener;
        m_orgId = orgId;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("org/");
        url.append(m_orgId);
        url.append("/predefined_chat_messages");

        return false;
    }

    @Override
    public int methodType()
    {
        return 1;
    }

    private String m_orgId;
}
