/*
 * Builds a server request that sends a card's new name to that card's activity address; the
 * constructor copies the card id and name, post() turns the name into a JSON body, and url() and
 * methodType() supply the path and method code.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class CardActivityRequest extends ServerRequestTask
{
    //========================================================================
    // Public Methods
    //========================================================================

    public CardActivityRequest(RequestListener listener, GCardPrivate card, String name)
    {
        this.listener = listener;
        // The id is read once here, so the address uses the id the card had at construction; a
        // null card throws NullPointerException.
        m_cardId = card.getId();
        m_name = name;
    }

    //========================================================================
    // Overridable Methods
    //========================================================================

    @Override
    public String post()
    {
        GPrimitive objPost = new Primitive(2);
        objPost.put(Helpers.staticString("name"), m_name);
        return JsonSerializer.toString(objPost);
    }

    @Override
    public boolean url(StringBuilder url)
    {
        // Address the card's activity on the server.
        url.append("cards/");
        // For a card id of "abc" the path becomes "cards/abc?activity=true"; a null id is appended
        // as the text "null".
        url.append(m_cardId);
        url.append("?activity=true");
        return true;
    }

    @Override
    public int methodType()
    {
        return 3;
    }

    //========================================================================
    // Private Data
    //========================================================================

    private GCardManagerPrivate     m_cardManager;
    private String                  m_cardId;
    private String                  m_name;
}
