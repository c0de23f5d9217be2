/*
 * Geo trigger that wraps a base Trigger of type 1 and adds a region and a transition code. Id,
 * name, ticket, time constraint and auto-send come from the base. encode and decode write the base
 * fields first, then the region under "rgn" and the transition under "trns".
 */
package com.briroto.android.lib;

import com.briroto.android.api.GGeoTrigger;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTimeConstraint;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GRegion;
import com.briroto.android.hal.Helpers;

class GeofenceTrigger implements GGeoTrigger {
    private Trigger base;
    private GRegion region;
    private int     transition;

    /**
     * Empty trigger meant for decode; region stays null and transition defaults to 2.
     */
    public GeofenceTrigger() {
        base       = new Trigger(1);
        transition = 2;
    }

    public GeofenceTrigger(String id, boolean autoSend, GTicket ticket, GLatLng location, double radius, int transition) {
        base       = new Trigger(1, id, autoSend, ticket);
        // The region takes the trigger's id, so the geofence and the trigger share one identifier.
        region     = CoreFactory.createRegion(location.getLatitude(), location.getLongitude(), radius, base.getId());
        this.transition = transition;
    }

    @Override
    public boolean autoSend() {
        return base.autoSend();
    }

    @Override
    public String getId() {
        return base.getId();
    }

    @Override
    public String getName() {
        return base.getName();
    }

    @Override
    public GRegion getRegion() {
        return region;
    }

    @Override
    public GTicket getTicket() {
        return base.getTicket();
    }

    @Override
    public GTimeConstraint getTimeConstraint() {
        return base.getTimeConstraint();
    }

    @Override
    public int getTransition() {
        return transition;
    }

    @Override
    public int getType() {
        return base.getType();
    }

    @Override
    public void decode(GPrimitive source) {
        base.decode(source);

        // The region is replaced only when "rgn" is present; otherwise the current region is kept.
        GPrimitive region = source.get(Helpers.staticString("rgn"));
        if (null != region) {
            // An empty region with NaN coordinates is created and then filled by decode.
            this.region = CoreFactory.createRegion(Double.NaN, Double.NaN, Double.NaN, null);
            this.region.decode(region);
        }

        // Transition is always overwritten, even when "trns" is absent.
        transition = (int)source.getLong(Helpers.staticString("trns"));
    }

    @Override
    public void encode(GPrimitive dest, int accountType) {
        base.encode(dest, accountType);

        // A null region writes no "rgn" key, which decode then skips.
        if(null != region) {
            GPrimitive obj = CoreFactory.createPrimitive(2);
            region.encode(obj, accountType);
            dest.put(Helpers.staticString("rgn"), obj);
        }

        dest.put(Helpers.staticString("trns"), transition);
    }
}
