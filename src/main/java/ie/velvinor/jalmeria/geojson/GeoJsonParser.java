/*
 * Builds a list of android-maps-utils GeoJsonFeature objects from a GeoJSON JSONObject, all inside
 * the constructor; getFeatures then hands that list out. The top-level type picks the path: a
 * FeatureCollection passes each object in its features array to addFeature, a Feature goes to
 * addFeature directly, and anything else is read as a bare geometry and wrapped in a feature with
 * no id and empty properties. Both addFeature and the bare-geometry branch catch JSONException, so
 * one bad entry is dropped while the rest stay. parseGeometry recurses into geometry collections
 * and turns coordinate arrays into LatLng lists through toLatLng, toLatLngs and toRings.
 */
package ie.velvinor.jalmeria.geojson;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.geojson.GeoJsonFeature;
import com.google.maps.android.geojson.GeoJsonGeometryCollection;
import com.google.maps.android.geojson.GeoJsonGeometry;
import com.google.maps.android.geojson.GeoJsonLineString;
import com.google.maps.android.geojson.GeoJsonMultiLineString;
import com.google.maps.android.geojson.GeoJsonMultiPoint;
import com.google.maps.android.geojson.GeoJsonMultiPolygon;
import com.google.maps.android.geojson.GeoJsonPoint;
import com.google.maps.android.geojson.GeoJsonPolygon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a GeoJSON document (a FeatureCollection, a single Feature or a bare geometry) into
 * android-maps-utils features, without putting them on a map. Property values are kept as
 * strings. A feature that cannot be read is logged and skipped.
 */
public class GeoJsonParser {

    private static final String TAG = GeoJsonParser.class.getSimpleName();

    /**
     * Filled only by the constructor; getFeatures returns this same list, not a copy, so a
     * caller's changes to it are seen by later callers.
     */
    private final ArrayList<GeoJsonFeature> features = new ArrayList<GeoJsonFeature>();

    public GeoJsonParser(JSONObject geoJsonFile) {
        // optString gives an empty string when type is missing, so such a document falls to the
        // bare-geometry branch, where parseGeometry's getString("type") throws and the warning is
        // logged.
        String type = geoJsonFile.optString("type");
        if ("FeatureCollection".equals(type)) {
            JSONArray featureArray = geoJsonFile.optJSONArray("features");
            // A missing features member, or one that is not an array, yields an empty result
            // rather than an error.
            if (featureArray != null) {
                for (int i = 0; i < featureArray.length(); i++) {
                    // optJSONObject returns null for entries that are not objects, such as a
                    // number, so those are skipped without a log line.
                    JSONObject featureObject = featureArray.optJSONObject(i);
                    if (featureObject != null) {
                        addFeature(featureObject);
                    }
                }
            }
        } else if ("Feature".equals(type)) {
            addFeature(geoJsonFile);
        } else {
            try {
                GeoJsonGeometry geometry = parseGeometry(geoJsonFile);
                // parseGeometry returns null for an unknown type, in which case nothing is added.
                if (geometry != null) {
                    // No id and no bounding box; the properties map is empty but not null, so
                    // property lookups on this feature do not meet a null map.
                    features.add(new GeoJsonFeature(geometry, null, new HashMap<String, String>(), null));
                }
            } catch (JSONException e) {
                Log.w(TAG, "Skipping unreadable geometry: " + e.getMessage());
            }
        }
    }

    public ArrayList<GeoJsonFeature> getFeatures() {
        return features;
    }

    private void addFeature(JSONObject featureObject) {
        try {
            GeoJsonGeometry geometry = null;
            // Both checks are needed so that "geometry": null gives a feature without geometry
            // instead of a JSONException from getJSONObject.
            if (featureObject.has("geometry") && !featureObject.isNull("geometry")) {
                geometry = parseGeometry(featureObject.getJSONObject("geometry"));
            }
            // getString turns a numeric id into text, e.g. 7 becomes "7".
            String id = featureObject.has("id") && !featureObject.isNull("id") ? featureObject.getString("id") : null;
            HashMap<String, String> properties = new HashMap<String, String>();
            if (featureObject.has("properties") && !featureObject.isNull("properties")) {
                JSONObject propertiesObject = featureObject.getJSONObject("properties");
                Iterator<String> keys = propertiesObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    // A JSON null stays null in the map; numbers, booleans and nested objects are
                    // stored as their string form.
                    properties.put(key, propertiesObject.isNull(key) ? null : propertiesObject.getString(key));
                }
            }
            // Added only after geometry, id and properties were all read, so an exception part-way
            // leaves no half-built feature.
            features.add(new GeoJsonFeature(geometry, id, properties, null));
        } catch (JSONException e) {
            Log.w(TAG, "Skipping unreadable feature: " + e.getMessage());
        }
    }

    /**
     * Returns null for an unknown geometry type.
     */
    private static GeoJsonGeometry parseGeometry(JSONObject geometryObject) throws JSONException {
        // Throws JSONException when type is missing; every caller catches it or passes it up to a
        // catch.
        String type = geometryObject.getString("type");
        if ("GeometryCollection".equals(type)) {
            // Checked before coordinates are read, because a GeometryCollection has geometries
            // instead of coordinates.
            JSONArray geometryArray = geometryObject.getJSONArray("geometries");
            List<GeoJsonGeometry> geometries = new ArrayList<GeoJsonGeometry>();
            for (int i = 0; i < geometryArray.length(); i++) {
                GeoJsonGeometry geometry = parseGeometry(geometryArray.getJSONObject(i));
                // Members of unknown type are left out and the collection keeps the rest.
                if (geometry != null) {
                    geometries.add(geometry);
                }
            }
            return new GeoJsonGeometryCollection(geometries);
        }

        // Read once for all remaining types, so an unknown type without coordinates fails here
        // with JSONException instead of reaching the unknown-type warning.
        JSONArray coordinates = geometryObject.getJSONArray("coordinates");
        if ("Point".equals(type)) {
            return new GeoJsonPoint(toLatLng(coordinates));
        } else if ("MultiPoint".equals(type)) {
            // MultiPoint coordinates are an array of positions, each becoming one GeoJsonPoint.
            List<GeoJsonPoint> points = new ArrayList<GeoJsonPoint>();
            for (int i = 0; i < coordinates.length(); i++) {
                points.add(new GeoJsonPoint(toLatLng(coordinates.getJSONArray(i))));
            }
            return new GeoJsonMultiPoint(points);
        } else if ("LineString".equals(type)) {
            return new GeoJsonLineString(toLatLngs(coordinates));
        } else if ("MultiLineString".equals(type)) {
            // One level deeper than LineString: an array of position arrays, one per line.
            List<GeoJsonLineString> lineStrings = new ArrayList<GeoJsonLineString>();
            for (int i = 0; i < coordinates.length(); i++) {
                lineStrings.add(new GeoJsonLineString(toLatLngs(coordinates.getJSONArray(i))));
            }
            return new GeoJsonMultiLineString(lineStrings);
        } else if ("Polygon".equals(type)) {
            // A Polygon's coordinates are an array of rings, each an array of positions.
            return new GeoJsonPolygon(toRings(coordinates));
        } else if ("MultiPolygon".equals(type)) {
            // One level deeper again: an array of polygons, each an array of rings.
            List<GeoJsonPolygon> polygons = new ArrayList<GeoJsonPolygon>();
            for (int i = 0; i < coordinates.length(); i++) {
                polygons.add(new GeoJsonPolygon(toRings(coordinates.getJSONArray(i))));
            }
            return new GeoJsonMultiPolygon(polygons);
        }
        Log.w(TAG, "Unknown geometry type: " + type);
        return null;
    }

    /**
     * GeoJSON positions are [longitude, latitude].
     */
    private static LatLng toLatLng(JSONArray position) throws JSONException {
        // For example [-6.13, 53.29] becomes LatLng(53.29, -6.13); any third element such as
        // altitude is ignored.
        return new LatLng(position.getDouble(1), position.getDouble(0));
    }

    private static List<LatLng> toLatLngs(JSONArray positions) throws JSONException {
        List<LatLng> latLngs = new ArrayList<LatLng>(positions.length());
        for (int i = 0; i < positions.length(); i++) {
            latLngs.add(toLatLng(positions.getJSONArray(i)));
        }
        return latLngs;
    }

    private static List<List<LatLng>> toRings(JSONArray rings) throws JSONException {
        List<List<LatLng>> result = new ArrayList<List<LatLng>>(rings.length());
        for (int i = 0; i < rings.length(); i++) {
            result.add(toLatLngs(rings.getJSONArray(i)));
        }
        return result;
    }
}
