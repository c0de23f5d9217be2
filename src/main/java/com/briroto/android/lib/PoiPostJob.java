package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPoi;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * POSTs a point of interest to the current user's collection of POIs.
 */
class PoiPostJob extends ServerRequestTask
{
    private GBriroto                                    m_briroto;
    private GPoiPrivate                                 m_poi;

    public PoiPostJob(GBriroto briroto, RequestListener listener, GPoi poi)
    {
        //  Save stuff.
        m_briroto = briroto;
        this.listener = listener;
        m_poi = (GPoiPrivate) poi;
    }

    public GPoiPrivate getPoi()
    {
        return m_poi;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean url(StringBuilder urlBuilder)
    {
        //  Get our user Id.
        String userId = m_briroto.getUserManager().getSelf().getId();

        //  We have everything we need, buildur final URL.
        urlBuilder.append("users/");
        urlBuilder.append(userId);

        //  Add the POIs piece.
        urlBuilder.append("/pois");

        //  No optional params.
        return false;
    }

    @Override
    public String post()
    {
        //  Serialize the POI as the request body.
        return JsonSerializer.toString(PoiSerializer.writePoi(m_poi, false));
    }
}
