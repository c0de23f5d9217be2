/*
 * Sends a card object's JSON payload to the server at cards/<card id>/objects/<object id> with the
 * activity=true query flag. The constructor keeps the card, object and payload, url() builds the
 * path from the two ids, and post() turns the payload into the body text.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

class CardObjectActivityRequest extends ServerRequestTask {
    public CardObjectActivityRequest(RequestListener listener, GCardPrivate card, GCardObjectPrivate cardObject, GPrimitive json) {
        // Save variables.
        this.listener = listener;
        this.card = card;
        this.cardObject = cardObject;
        this.json = json;
    }

    @Override
    public int methodType() {
        return 3;
    }

    @Override
    public String post() {
        return JsonSerializer.toString(json);
    }

    @Override
    public boolean url(StringBuilder url) {
        // The path ends in a query string that url() starts with '?', so nothing else may add a
        // query before it.
        url.append("cards/");
        url.append(card.getId());
        url.append("/objects/");
        url.append(cardObject.getId());

        // ensure add activity flag
        url.append("?activity=true");
        return true;
    }

    //--------------------
    // Members
    //--------------------
    private GCardPrivate card;
    private GCardObjectPrivate cardObject;
    private GPrimitive json;
}
