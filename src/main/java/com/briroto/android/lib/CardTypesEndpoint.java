/*
 * Server request for the card types list: a method-type 1 call to the relative path "cards/types",
 * with replies going to the given listener.
 */
package com.briroto.android.lib;

class CardTypesEndpoint extends ServerRequestTask
{
    public CardTypesEndpoint(RequestListener listener)
    {
        // Cache the request listener
        this.listener = listener;
    }

    @Override
    public int methodType()
    {
        return 1;
    }

    @Override
    public boolean url(StringBuilder url)
    {
        url.append("cards/types");
        return false;
    }
}
