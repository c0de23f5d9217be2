/*
 * Builds the "users/<id>/pois" URL with method type 1. The self user's id is read each time url()
 * runs rather than at construction, so a user id of "u42" gives "users/u42/pois".
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;

class PoisRequest extends ServerRequestTask
{
    private GBriroto m_briroto;

    //=========================================================================
    // Public Methods
    //=========================================================================

    public PoisRequest(GBriroto briroto, RequestListener listener)
    {
        m_briroto = briroto;
        this.listener = listener;
    }

    @Override
    public boolean url(StringBuilder outUrl)
    {
        String id = m_briroto.getUserManager().getSelf().getId();

        outUrl.append("users/");
        outUrl.append(id);
        outUrl.append("/pois");
        return false;
    }

    @Override
    public int methodType()
    {
        return 1;
    }
}
