/*
 * Posts one chat message to a chat's messages path. post() builds the JSON body from the message's
 * author and contents, the agent flag and the origin, and adds a predefined message id when one is
 * given. url() addresses the chat by its stored id.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GChatMessage;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class ChatMessageJob extends ServerRequestTask
{
    public ChatMessageJob(RequestListener listener, GChatMessage message, String chatId, String origin, boolean isAgent, long predefinedMsgId)
    {
        this.listener = listener;
        m_message = message;
        m_chatId = chatId;
        m_origin = origin;
        m_isAgent = isAgent;
        m_predefinedMsgId = predefinedMsgId;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public String post()
    {
        // Construct the body
        GPrimitive body = new Primitive(2);
        body.put(Helpers.staticString("author"), m_message.getAuthor());
        body.put(Helpers.staticString("contents"), m_message.getContents());
        body.put(Helpers.staticString("is_agent"), m_isAgent);
        body.put(Helpers.staticString("origin"), m_origin);
        // A negative id means there is no predefined message, so the key is left out. For example,
        // -1 is omitted, while 0 is sent as "predefined_msg_id": 0.
        if (m_predefinedMsgId >= 0)
        {
            body.put(Helpers.staticString("predefined_msg_id"), m_predefinedMsgId);
        }
        return JsonSerializer.toString(body);
    }

    @Override
    public boolean url(StringBuilder urlBuilder)
    {
        urlBuilder.append("chat/");
        urlBuilder.append(m_chatId);
        urlBuilder.append("/messages");
        // The message data travels in the body, so no query string is added and the result is
        // false.
        return false;
    }

    private GChatMessage m_message;
    private String m_chatId;
    private String m_origin;
    private boolean m_isAgent;
    private long m_predefinedMsgId;
}
