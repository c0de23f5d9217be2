/*
 * Describes a request for one of the current user's points of interest. url builds "users/" plus
 * the self id, then "/pois/" plus the poi id, and returns false without adding a query. methodType
 * reports 4. The constructor casts poi to GPoiPrivate, so any other GPoi implementation throws
 * ClassCastException.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPoi;

class PoiRequest extends ServerRequestTask
{
    public PoiRequest(GBriroto briroto, RequestListener listener, GPoi poi) {
        _briroto = briroto;
        this.listener = listener;
        _poi = (GPoiPrivate) poi;
    }

    @Override
    public boolean url(final StringBuilder sb) {
        // The self user is looked up each time the URL is built, so a self user must exist by
        // then.
        String selfId = _briroto.getUserManager().getSelf().getId();
        sb.append("users/");
        sb.append(selfId);
        sb.append("/pois/");
        sb.append(_poi.getId());

        return false;
    }

    @Override
    public int methodType() {
        return 4;
    }

    private GBriroto _briroto;
    private GPoiPrivate _poi;
}
