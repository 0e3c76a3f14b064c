/*
 * Shows a station from a GeoJSON feature as its name, description and degrees-minutes-seconds
 * coordinates. onFinishInflate finds the three text views, and layoutGeoData fills them.
 */
package ie.velvinor.jalmeria.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.maps.android.geojson.GeoJsonFeature;
import com.google.maps.android.geojson.GeoJsonPoint;

import ie.velvinor.delphinus.util.MapHelper;

import jalmeria.R;

public class StationGeoDataLayout extends ScrollView implements IJalmeRiaGeoDataLayout {

    private TextView stationNameTextView;
    private TextView stationDescriptionTextView;

    private TextView coordinatesTextView;

    public StationGeoDataLayout(Context context) {
        super(context);
    }

    public StationGeoDataLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StationGeoDataLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        stationNameTextView = (TextView) findViewById(R.id.stationName);
        stationDescriptionTextView = (TextView) findViewById(R.id.stationDescription);
        coordinatesTextView = (TextView) findViewById(R.id.coordinates);
    }


    @Override
    public void layoutGeoData(GeoJsonFeature geoJsonFeature) {

        // Name and description are set as given, with no visibility changes, so a missing property
        // simply leaves the view empty.
        stationNameTextView.setText(geoJsonFeature.getProperty("stationName"));

        stationDescriptionTextView.setText(geoJsonFeature.getProperty("stationDescription"));

        // The feature must have Point geometry. The latitude is formatted with true and the
        // longitude with false, joined as "lat, lon".
        GeoJsonPoint point = (GeoJsonPoint) geoJsonFeature.getGeometry();

        coordinatesTextView.setText(MapHelper.decimalToDMS(point.getCoordinates().latitude, true) + ", " +
                MapHelper.decimalToDMS(point.getCoordinates().longitude, false)
        );

    }

}
