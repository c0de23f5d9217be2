/*
 * Describes the server call that updates a saved point of interest for the current user. The path
 * uses the id of the original poi, while the body is the JSON of updatedPoi, so the server record
 * is replaced with the new content. Both arguments are cast to GPoiPrivate in the constructor.
 * Passing any other GPoi implementation throws ClassCastException at construction, before any
 * request is built.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GPoi;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.json.JsonSerializer;

class PoiUpdateRequest extends ServerRequestTask {

    //-----------------------------------------------------------------------------------------
    // Constructor
    //-----------------------------------------------------------------------------------------

    public PoiUpdateRequest(final GBriroto briroto, RequestListener listener, final GPoi poi, final GPoi updatedPoi) {
        this.briroto = briroto;
        this.listener = listener;
        // The casts happen here, so a wrong type fails when the request is created, not when it is
        // sent.
        this.poi = (GPoiPrivate)poi;
        this.updatedPoi = (GPoiPrivate)updatedPoi;
    }

    //-----------------------------------------------------------------------------------------
    // Transport
    //-----------------------------------------------------------------------------------------

    @Override
    public String post() {
        // Serialize POI
        GPrimitive output = PoiSerializer.writePoi(updatedPoi, true);
        // Only updatedPoi is serialized; the original poi is used only for its id in url().
        return JsonSerializer.toString(output);
    }

    @Override
    public boolean url(StringBuilder output) {
        output.append("users/self/pois/");
        // The target path uses the original poi's id, so changing the id inside updatedPoi does
        // not change which record is addressed.
        output.append(poi.getId());
        return false;
    }

    @Override
    public int methodType() {
        return 3;
    }

    //-----------------------------------------------------------------------------------------
    // Private
    //-----------------------------------------------------------------------------------------

    private GBriroto            briroto;
    private GPoiPrivate         poi;
    private GPoiPrivate         updatedPoi;
}
