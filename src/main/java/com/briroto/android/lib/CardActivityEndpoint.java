/*
 * Posts one activity event for a card to the server. The constructor captures the listener, the
 * card's id, an event name and its data. url() builds the card's activity path, and post() turns
 * the event and data into the JSON body. The card id is read once at construction, so later
 * changes to the card do not change the request.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

class CardActivityEndpoint extends ServerRequestTask {

    /*********************************************************************
     *
     * ServerRequestTask implementation
     *
     *********************************************************************/

    public CardActivityEndpoint(ServerRequestTask.RequestListener listener, GCardPrivate card, String event, GPrimitive data) {
        this.listener = listener;
        this.cardId = card.getId();
        this.event = event;
        this.data = data;
    }

    @Override
    public int methodType() {
        return 2;
    }

    @Override
    public boolean url(StringBuilder url) {
        url.append("cards/");
        url.append(cardId);
        // The path already ends in a query string, so url() returns true.
        url.append("/activity?activity=true");
        return true;
    }

    @Override
    public String post() {
        // The body object holds the event name under "event" and the caller's GPrimitive unchanged
        // under "data".
        GPrimitive data = new Primitive(2);

        data.put(Helpers.staticString("event"), this.event);
        data.put(Helpers.staticString("data"), this.data);

        return JsonSerializer.toString(data);
    }

    /*********************************************************************
     *
     * Members
     *
     *********************************************************************/
    private String cardId;

    private String event;

    private GPrimitive data;

}
