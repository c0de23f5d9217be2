/*
 * Builds a server request that posts one card object's data, serialized to JSON, to its card's
 * objects endpoint and reports to the given listener.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Task to append GCardObject to GCardPrivate.
 */
class CardObjectPostTask extends ServerRequestTask
{
    private GCardObjectPrivate m_cardObject;
    private GCardPrivate m_card;

    public CardObjectPostTask(RequestListener listener, GCardPrivate card, GCardObjectPrivate cardObject)
    {
        this.listener = listener;
        m_card = card;
        m_cardObject = cardObject;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("cards/");
        // Example: card id "abc" appends cards/abc/objects?activity=true to what the builder
        // already holds.
        url.append(m_card.getId());
        url.append("/objects?activity=true");

        return true;
    }

    @Override
    public int methodType()
    {
        return (2);
    }

    @Override
    public String post()
    {
        GPrimitive json = m_cardObject.getData();
        // The body is the object's data primitive serialized as a JSON string.
        String payload = JsonSerializer.toString(json);

        return (payload);
    }
}
