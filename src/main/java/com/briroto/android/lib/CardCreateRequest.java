/*
 * Builds the server request that creates a card, posting its type id and, when present, its name
 * to the "cards" path; both values are copied from the card in the constructor, so later edits to
 * the card do not reach the request body.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class CardCreateRequest extends ServerRequestTask
{
    //========================================================================
    // Public Methods
    //========================================================================

    public CardCreateRequest(RequestListener listener, GCardPrivate card)
    {
        this.listener = listener;
        m_card = card;
        // Read after m_card is set, so a null card fails here with NullPointerException rather
        // than when the body is built.
        m_typeId = m_card.getTypeId();
        m_name = m_card.getName();
    }

    //========================================================================
    // Overridable Methods
    //========================================================================

    @Override
    public String post()
    {
        GPrimitive objPost = new Primitive(2);
        objPost.put(Helpers.staticString("type_id"), m_typeId);
        // The type id is always put in the body, even when empty or null, while an empty name
        // leaves the "name" key out entirely.
        if (!Helpers.isEmpty(m_name))
        {
            objPost.put(Helpers.staticString("name"), m_name);
        }
        return JsonSerializer.toString(objPost);
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        // Kick off the request to create the card on the server.
        url.append("cards");
        return false;
    }

    //========================================================================
    // Private Data
    //========================================================================

    private GCardPrivate    m_card;
    private String          m_typeId;
    private String          m_name;
}
