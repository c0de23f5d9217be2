/*
 * Builds the server request that accepts a card invite, putting the invite id into the URL path
 * and sending a JSON body only when a card id is supplied.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class AcceptInviteRequest extends ServerRequestTask
{
    private String inviteId;
    private String cardId;

    public AcceptInviteRequest(RequestListener listener, String inviteId, String cardId)
    {
        this.listener   = listener;
        this.inviteId   = inviteId;
        this.cardId     = cardId;
    }

    public int methodType()
    {
        return 2;
    }

    public boolean url(StringBuilder buffer)
    {
        // For invite id abc the path becomes cards/invites/abc/accept?activity=true, and url()
        // always reports success.
        buffer.append("cards/invites/");
        buffer.append(inviteId);
        buffer.append("/accept?activity=true");
        return true;
    }

    public String post()
    {
        // A null or empty cardId makes post() return null rather than a body.
        String post = null;
        if (!Helpers.isEmpty(cardId))
        {
            final GPrimitive parameters = new Primitive(2);
            parameters.put(Helpers.staticString("card_id"), cardId);
            post = JsonSerializer.toString(parameters);
        }
        return post;
    }
}
