/*
 * Holds a list of places and a route line and converts them to and from a GeoJSON
 * FeatureCollection held in GPrimitive trees. buildGeoJson writes each place as a Point feature
 * with its name under prop0, then the whole route as one LineString feature; fromPrimitive reads
 * the same shapes back. toPrimitive caches the built tree, and every method that replaces places
 * or route clears that cache so the next toPrimitive call rebuilds it.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GPlace;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Iterator;

class GeoJsonRoute implements RouteData {
    public GeoJsonRoute() {
    }

    /**
     * Builds a fresh tree on every call; only toPrimitive stores the result. Primitives created
     * with 2 are filled by key, like JSON objects, and those created with 1 by appending, like
     * JSON arrays. A null places or route adds no feature, so with both null the result is a
     * FeatureCollection with an empty features array.
     */
    private GPrimitive buildGeoJson() {
        // Create our main primitive (object)
        GPrimitive geojson = CoreFactory.createPrimitive(2);
        geojson.put(Helpers.staticString("type"), Helpers.staticString("FeatureCollection"));

        // Create our features array
        GPrimitive features = CoreFactory.createPrimitive(1);

        // Tack on all our place objects, if they exist
        if (null != this.places) {
            Iterator<GPlace> places = this.places.iterator();
            for (GPlace place = null; places.hasNext(); ) {
                place = places.next();

                // Create our feature
                GPrimitive feature = CoreFactory.createPrimitive(2);
                feature.put(Helpers.staticString("type"), Helpers.staticString("Feature"));

                // Create our geometry
                GPrimitive geometry = CoreFactory.createPrimitive(2);
                geometry.put(Helpers.staticString("type"), Helpers.staticString("Point"));

                // Create our coordinates array
                GPrimitive coordinates = CoreFactory.createPrimitive(1);
                // GeoJSON orders positions as longitude then latitude, and fromPrimitive relies on
                // this order when it reads index 1 as latitude.
                coordinates.put(place.getLongitude());
                coordinates.put(place.getLatitude());

                // Tie everything together
                geometry.put(Helpers.staticString("coordinates"), coordinates);
                feature.put(Helpers.staticString("geometry"), geometry);

                // Create our properties block and populate it
                GPrimitive properties = CoreFactory.createPrimitive(2);
                // The name goes under prop0, the same key fromPrimitive reads it back from.
                properties.put(Helpers.staticString("prop0"), place.getName());
                feature.put(Helpers.staticString("properties"), properties);

                // Add feature to main array
                features.put(feature);
            }
        }

        // Add our route, if it exists
        if (null != this.route) {
            // All route points go into one LineString feature, so an empty but non-null route
            // still yields a LineString with no coordinates; its properties object stays empty.
            GPrimitive feature = CoreFactory.createPrimitive(2);
            feature.put(Helpers.staticString("type"), Helpers.staticString("Feature"));

            // Create our geometry
            GPrimitive geometry = CoreFactory.createPrimitive(2);
            geometry.put(Helpers.staticString("type"), Helpers.staticString("LineString"));

            // Create our coordinates array
            GPrimitive coordinates = CoreFactory.createPrimitive(1);

            Iterator<GLocation> points = this.route.iterator();
            for (GLocation point; points.hasNext(); ) {
                point = points.next();
                // Each point becomes its own two-entry [longitude, latitude] array nested inside
                // the coordinates array.
                GPrimitive entry = CoreFactory.createPrimitive(1);
                entry.put(point.getLongitude());
                entry.put(point.getLatitude());
                coordinates.put(entry);
            }

            // Tie geometry together with coordinates
            geometry.put(Helpers.staticString("coordinates"), coordinates);
            feature.put(Helpers.staticString("geometry"), geometry);

            // Create our properties block
            GPrimitive properties = CoreFactory.createPrimitive(2);
            feature.put(Helpers.staticString("properties"), properties);

            features.put(feature);
        }

        // Finish
        geojson.put(Helpers.staticString("features"), features);
        return geojson;
    }

    /**
     * Replaces places and route with what it finds in the features array. If features is missing
     * or not an array, it returns before touching anything, so the old data and cache stay.
     * Otherwise both fields become new vectors, empty when no matching features exist, and several
     * LineStrings are concatenated into one route in document order.
     */
    @Override
    public void fromPrimitive(GPrimitive primitive) {
        GPrimitive features = primitive.get(Helpers.staticString("features"));
        if ((features == null) || !features.isArray()) {
            return;
        }

        GArray<GPrimitive> featuresArray = features.getArray();
        int featuresLength = featuresArray.length();

        // Temporary variables
        GVector<GPlace> places = new GVector<GPlace>();
        GVector<GLocation> route = new GVector<GLocation>();

        // Loop through the features array elements
        for (int j = 0; j < featuresLength; ++j) {
            GPrimitive featureObj = featuresArray.at(j);
            GPrimitive propertiesObj = featureObj.get(Helpers.staticString("properties"));
            GPrimitive geometryObj = featureObj.get(Helpers.staticString("geometry"));

            // Features without geometry, without a geometry type or with a non-array coordinates
            // value are skipped, as are types other than Point and LineString.
            if (geometryObj != null) {
                // Get the geometry type
                String type = geometryObj.getString(Helpers.staticString("type"));
                if (type == null) {
                    continue;
                }

                GPrimitive coordinates = geometryObj.get(Helpers.staticString("coordinates"));
                if ((coordinates != null) && coordinates.isArray()) {
                    GArray<GPrimitive> coordinateEntries = coordinates.getArray();
                    if (Helpers.safeEquals(type, Helpers.staticString("Point"))) {
                        String tempName = null;
                        // A Point with fewer than two coordinates is dropped; the name is optional
                        // and stays null without a properties object.
                        if (coordinateEntries.length() < 2) {
                            continue;
                        } else {
                            if (propertiesObj != null) {
                                tempName = propertiesObj.getString(Helpers.staticString("prop0"));
                            }
                        }

                        // Coordinates are stored as [longitude, latitude]
                        places.addElement(BrirotoFactory.createPlace(coordinates.getDouble(1), coordinates.getDouble(0), tempName));
                    } else if (Helpers.safeEquals(type, Helpers.staticString("LineString"))) {
                        // Each entry that is itself an array is read as [longitude, latitude] and
                        // passed latitude first; other entries are skipped, so [[1,2],5,[3,4]]
                        // yields two route points.
                        int count = coordinateEntries.length();
                        for (int i = 0; i < count; ++i) {
                            GPrimitive point = coordinates.get(i);
                            if ((point != null) && point.isArray()) {
                                route.addElement(CoreFactory.createLocation(point.getDouble(1), point.getDouble(0)));
                            }
                        }
                    }
                }
            }
        }

        // At the end, set our places and route
        this.places = places;
        this.route = route;
        // New data makes any cached tree stale.
        this.cachedPrimitive = null;
    }

    @Override
    public GPrimitive toPrimitive() {
        // The primitive is built once and reused; setPlaces, setRoute and fromPrimitive clear it
        // so later changes are rebuilt here.
        if (null != cachedPrimitive) {
            return cachedPrimitive;
        } else {
            // buildGeoJson runs only when the cache was cleared or never filled; edits made
            // directly to the stored arrays, without setPlaces or setRoute, do not clear it.
            cachedPrimitive = buildGeoJson();
        }
        return cachedPrimitive;
    }

    @Override
    public void setPlaces(GArray<GPlace> places) {
        // Stores the given array as is; null makes the next build omit the place features.
        this.places = places;
        this.cachedPrimitive = null;
    }

    @Override
    public void setRoute(GArray<GLocation> route) {
        // A null route makes the next build omit the LineString feature.
        this.route = route;
        this.cachedPrimitive = null;
    }

    @Override
    public GArray<GPlace> getPlaces() {
        return this.places;
    }

    @Override
    public GArray<GLocation> getRoute() {
        return this.route;
    }

    private GArray<GLocation> route = null;
    private GArray<GPlace> places = null;
    /**
     * Null means no built tree is held; see toPrimitive.
     */
    private GPrimitive cachedPrimitive = null;
}
