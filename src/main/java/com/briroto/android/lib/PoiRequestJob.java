/*
 * Builds the server path for one point of interest that belongs to the current user, and passes
 * the listener to the inherited listener field.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPoi;

class PoiRequestJob extends ServerRequestTask
{
    /**
     * Constructor.
     */
    public PoiRequestJob(GBriroto briroto, RequestListener listener, GPoi poi)
    {
        // Initialize state
        _briroto = briroto;
        this.listener = listener;
        _poi = (GPoiPrivate)poi;
    }

    ////////////////////////////////////////////////////////////////////////
    // ServerRequestTask Methods
    ////////////////////////////////////////////////////////////////////////

    public boolean url(StringBuilder buffer)
    {
        // Add target paths
        buffer.append("users/");
        // The user id is read when the path is built, not at construction. For example, user "u1"
        // and POI "p9" give users/u1/pois/p9.
        buffer.append(_briroto.getUserManager().getSelf().getId());
        buffer.append("/pois/");
        buffer.append(_poi.getId());
        return false;
    }

    public int methodType()
    {
        return 1;
    }

    /**
     * Briroto instance.
     */
    private GBriroto _briroto;

    /**
     * Poi in question.
     */
    private GPoiPrivate _poi;
}
