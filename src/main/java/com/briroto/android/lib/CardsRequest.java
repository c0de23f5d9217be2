/*
 * Server request for the "cards" endpoint using method type 1, reporting to the given listener.
 */
package com.briroto.android.lib;

class CardsRequest extends ServerRequestTask
{
    public CardsRequest(RequestListener listener)
    {
        this.listener = listener;
    }

    @Override
    public int methodType()
    {
        return 1;
    }

    @Override
    public boolean url(StringBuilder uriBuilder)
    {
        uriBuilder.append("cards");
        return false;
    }
}
