/*
 * Describes a trigger tied to a place, with an optional configuration primitive. The common
 * trigger fields live in a Trigger created with type 5, and the id, type, name, auto-send, ticket
 * and time-constraint getters delegate to it; this class adds the location and config. decode and
 * encode first pass the document to that base, then handle the "cfg" entry and a nested "loc"
 * primitive.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTimeConstraint;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

class DepartureTrigger implements GDepartureTriggerPrivate
{
    private Trigger base;
    private GPlacePrivate location;
    private GPrimitive config;

    public DepartureTrigger()
    {
        // The no-argument form leaves location and config null until decode or setLocation fills
        // them.
        base = new Trigger(5);
    }

    public DepartureTrigger(String name, boolean autoSend,
        GTicket ticket, GPlace location, GPrimitive config)
    {
        base = new Trigger(5, name, autoSend, ticket);
        // The place must implement GPlacePrivate, since encode calls into it through that type;
        // another GPlace fails this cast.
        this.location = (GPlacePrivate)location;
        this.config = config;
    }

    // GDepartureTrigger.
    @Override
    public GPlace getLocation()
    {
        return location;
    }

    @Override
    public void setLocation(GPlace place)
    {
        location = (GPlacePrivate)place;
    }

    @Override
    public GPrimitive getConfig()
    {
        return config;
    }

    // GTrigger.
    @Override
    public String getId()
    {
        return base.getId();
    }

    @Override
    public int getType()
    {
        return base.getType();
    }

    @Override
    public String getName()
    {
        return base.getName();
    }

    @Override
    public boolean autoSend()
    {
        return base.autoSend();
    }

    @Override
    public GTicket getTicket()
    {
        return base.getTicket();
    }

    @Override
    public GTimeConstraint getTimeConstraint()
    {
        return base.getTimeConstraint();
    }

    @Override
    public void decode(GPrimitive doc)
    {
        base.decode(doc);

        // Config is replaced with whatever the document holds. Location below is replaced only
        // when a "loc" entry exists, so an earlier location survives a document without one.
        config = doc.get(Helpers.staticString("cfg"));

        GPrimitive sub = doc.get(Helpers.staticString("loc"));
        if (null != sub) {
            // A blank place is created first and then filled from the nested primitive.
            location = new PlaceImpl(0.0, 0.0, Helpers.staticString(""));
            location.decode(sub);
        }
    }

    @Override
    public void encode(GPrimitive doc, int flags)
    {
        base.encode(doc, flags);

        doc.put(Helpers.staticString("cfg"), config);

        // With no location the "loc" key is left out, and decode then keeps its current location.
        if (null != location) {
            GPrimitive sub = CoreFactory.createPrimitive(2);
            location.encode(sub, flags);
            doc.put(Helpers.staticString("loc"), sub);
        }
    }
}
