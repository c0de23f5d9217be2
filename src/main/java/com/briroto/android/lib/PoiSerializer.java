/*
 * Copies POI fields between a GPoi and a keyed primitive in both directions. readPoi updates only
 * the fields whose keys appear, and sets a field to null when its value has the wrong type.
 * writePoi builds a new primitive from the getters. For null fields it either leaves the key out
 * or, with nullify set, writes the field's key with one shared nil primitive. Both methods use the
 * keys id, location, address, name, label, provider_id and external_id.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GAddress;
import com.briroto.android.api.GPoi;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;

/**
* POI serializer helper class
*/
class PoiSerializer {
    /**
     * A null obj returns at once and leaves poi unchanged. poi_api must also be a GPoiPrivate,
     * because the setters are reached only through that cast.
     */
    public static void readPoi(GPoi poi_api, GPrimitive obj) {
        if (null == obj) {
            return;
        }

        GPoiPrivate poi = (GPoiPrivate)poi_api;
        GPrimitive val;

        // Type 32 is a string, type 2 a dictionary.
        if (obj.hasKey(Helpers.staticString("id"))) {
            val = obj.get(Helpers.staticString("id"));
            // An id of any other type clears the id instead of keeping the old one; an absent key
            // leaves the id as it was.
            if (32 == val.type()) {
                poi.setId(val.getString());
            } else {
                poi.setId(null);
            }
        }

        if (obj.hasKey(Helpers.staticString("location"))) {
            val = obj.get(Helpers.staticString("location"));
            // lat and lng are read from the nested dictionary and wrapped in a new LatLng; a value
            // that is not a dictionary clears the location.
            if (2 == val.type()) {
                double lat = val.getDouble(Helpers.staticString("lat"));
                double lng = val.getDouble(Helpers.staticString("lng"));
                poi.setLocation(new LatLng(lat, lng));
            } else {
                poi.setLocation(null);
            }
        }

        if (obj.hasKey(Helpers.staticString("address"))) {
            val = obj.get(Helpers.staticString("address"));
            if (2 == val.type()) {
                // All six address parts are read and passed to AddressImpl together, in the order
                // line_1, line_2, city, state, zip, country.
                String line1 = val.getString(Helpers.staticString("line_1"));
                String line2 = val.getString(Helpers.staticString("line_2"));
                String city = val.getString(Helpers.staticString("city"));
                String state = val.getString(Helpers.staticString("state"));
                String zip = val.getString(Helpers.staticString("zip"));
                String country = val.getString(Helpers.staticString("country"));
                poi.setAddress(new AddressImpl(line1, line2, city, state, zip, country));
            } else {
                poi.setAddress(null);
            }
        }

        if (obj.hasKey(Helpers.staticString("name"))) {
            val = obj.get(Helpers.staticString("name"));
            // Name, label, provider_id and external_id follow the id rule: a string sets the
            // field, any other type clears it, and a missing key keeps it.
            if (32 == val.type()) {
                poi.setName(val.getString());
            } else {
                poi.setName(null);
            }
        }

        if (obj.hasKey(Helpers.staticString("label"))) {
            val = obj.get(Helpers.staticString("label"));
            if (32 == val.type()) {
                poi.setLabel(val.getString());
            } else {
                poi.setLabel(null);
            }
        }

        if (obj.hasKey(Helpers.staticString("provider_id"))) {
            val = obj.get(Helpers.staticString("provider_id"));
            if (32 == val.type()) {
                poi.setProviderId(val.getString());
            } else {
                poi.setProviderId(null);
            }
        }

        if (obj.hasKey(Helpers.staticString("external_id"))) {
            val = obj.get(Helpers.staticString("external_id"));
            if (32 == val.type()) {
                poi.setExternalId(val.getString());
            } else {
                poi.setExternalId(null);
            }
        }
    }

    /**
     * Returns a fresh primitive on each call. With nullify false, a null field has no key at all.
     * With nullify true, its key is present and holds nil.
     */
    public static GPrimitive writePoi(GPoi poi, boolean nullify) {
        GPrimitive obj;
        GPrimitive sub;
        // One nil instance is made per call and put under every key that needs it.
        GPrimitive nil = CoreFactory.createPrimitive(64);

        obj = new Primitive(2);

        // The id does not get the nullify treatment, so a null id is always left out. A present id
        // is written through Helpers.toLong, not as a string.
        if (null != poi.getId()) {
            obj.put(Helpers.staticString("id"), Helpers.toLong(poi.getId()));
        }

        GLatLng coords = poi.getLocation();
        if (null != coords) {
            sub = new Primitive(2);
            sub.put(Helpers.staticString("lat"), coords.getLatitude());
            sub.put(Helpers.staticString("lng"), coords.getLongitude());
            obj.put(Helpers.staticString("location"), sub);
        } else if (nullify) {
            obj.put(Helpers.staticString("location"), nil);
        }

        GAddress addr = poi.getAddress();
        if (null != addr) {
            sub = new Primitive(2);
            // Address parts are written even when they are null; only a null address as a whole is
            // left out or set to nil.
            sub.put(Helpers.staticString("line_1"), addr.getLine1());
            sub.put(Helpers.staticString("line_2"), addr.getLine2());
            sub.put(Helpers.staticString("city"), addr.getCity());
            sub.put(Helpers.staticString("state"), addr.getState());
            sub.put(Helpers.staticString("zip"), addr.getZip());
            sub.put(Helpers.staticString("country"), addr.getCountry());
            obj.put(Helpers.staticString("address"), sub);
        } else if (nullify) {
            obj.put(Helpers.staticString("address"), nil);
        }

        // str is reused for the four string fields, and each follows the same value, nil or absent
        // rule.
        String str = poi.getName();
        if (null != str) {
            obj.put(Helpers.staticString("name"), str);
        } else if (nullify) {
            obj.put(Helpers.staticString("name"), nil);
        }

        str = poi.getLabel();
        if (null != str) {
            obj.put(Helpers.staticString("label"), str);
        } else if (nullify) {
            obj.put(Helpers.staticString("label"), nil);
        }

        str = poi.getProviderId();
        if (null != str) {
            obj.put(Helpers.staticString("provider_id"), str);
        } else if (nullify) {
            obj.put(Helpers.staticString("provider_id"), nil);
        }

        str = poi.getExternalId();
        if (null != str) {
            obj.put(Helpers.staticString("external_id"), str);
        } else if (nullify) {
            obj.put(Helpers.staticString("external_id"), nil);
        }

        return obj;
    }
}
