/*
 * Contract for views that lay out the data of one GeoJSON feature.
 */
package ie.velvinor.jalmeria.widget;

import com.google.maps.android.geojson.GeoJsonFeature;

public interface IJalmeRiaGeoDataLayout {
    void layoutGeoData(GeoJsonFeature feature);
}
