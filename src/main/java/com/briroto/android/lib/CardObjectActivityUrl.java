/*
 * Builds the request path for one card object with its activity: card "c1" and object "o2" append
 * "cards/c1/objects/o2?activity=true" to the builder. It reports method type 4.
 */
package com.briroto.android.lib;

class CardObjectActivityUrl extends ServerRequestTask
{

    public CardObjectActivityUrl(ServerRequestTask.RequestListener listener, GCardPrivate card, GCardObjectPrivate cardObject)
    {
        this.listener = listener;
        this.card = card;
        this.cardObject = cardObject;
    }

    public boolean url(StringBuilder url)
    {
        url.append("cards/");
        url.append(card.getId());
        url.append("/objects/");
        url.append(cardObject.getId());
        url.append("?activity=true");
        return true;
    }

    public int methodType() {
        return 4;
    }

    private GCardPrivate card;
    private GCardObjectPrivate cardObject;
}
