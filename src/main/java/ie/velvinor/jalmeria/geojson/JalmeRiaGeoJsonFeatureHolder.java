/*
 * Pairs a GeoJSON feature with a distance figure supplied by the caller, so both travel together
 * as one value.
 */
package ie.velvinor.jalmeria.geojson;

import com.google.maps.android.geojson.GeoJsonFeature;

public class JalmeRiaGeoJsonFeatureHolder {
    protected final GeoJsonFeature geoJsonFeature;
    protected final float distanceFrom;

    public JalmeRiaGeoJsonFeatureHolder(GeoJsonFeature geoJsonFeature, float distanceFrom) {
        this.distanceFrom = distanceFrom;
        this.geoJsonFeature = geoJsonFeature;
    }

    public float getDistanceFrom() {
        return distanceFrom;
    }

    public GeoJsonFeature getGeoJsonFeature() {
        return geoJsonFeature;
    }
}
