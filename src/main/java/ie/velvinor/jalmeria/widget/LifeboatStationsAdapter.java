/*
 * Builds one list row per lifeboat station from a list of feature holders, each wrapping a GeoJSON
 * point feature and a distance. getView inflates a row or reuses a recycled one, then fills the
 * station name, an optional description, the coordinates in degrees-minutes-seconds, the distance
 * in nautical miles and an optional phone number. A ViewHolder kept in the row's tag caches the
 * child views, so lookups run once per inflated row. The nautical-miles format string is either
 * loaded in the List constructor or fetched on first use in getView.
 */
package ie.velvinor.jalmeria.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.maps.android.geojson.GeoJsonFeature;
import com.google.maps.android.geojson.GeoJsonPoint;

import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.jalmeria.geojson.JalmeRiaGeoJsonFeatureHolder;

import java.util.List;

import jalmeria.R;

/**
 * Custom array adaptor for displaying list of lifeboat stations
 */
public class LifeboatStationsAdapter extends ArrayAdapter<JalmeRiaGeoJsonFeatureHolder> {

    /**
     * Holds the views of the row bound by the latest getView call; each call overwrites it, with a
     * new holder or with the one tagged on a recycled row.
     */
    private ViewHolder viewHolder; // view lookup cache stored in tag

    /** Format string for a distance in nautical miles */
    private String nauticalMilesValue;

    /**
     * Like every constructor here except the List one, this leaves nauticalMilesValue null, so
     * getView loads the format the first time it needs it.
     */
    public LifeboatStationsAdapter(Context context, int resource) {
        super(context, resource);
    }

    public LifeboatStationsAdapter(Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public LifeboatStationsAdapter(Context context, int resource, JalmeRiaGeoJsonFeatureHolder[] objects) {
        super(context, resource, objects);
    }

    public LifeboatStationsAdapter(Context context, int resource, int textViewResourceId, JalmeRiaGeoJsonFeatureHolder[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public LifeboatStationsAdapter(Context context, int resource, List<JalmeRiaGeoJsonFeatureHolder> objects) {
        super(context, resource, objects);
        // Loading the format here means getView skips the resource lookup for adapters built from
        // a List.
        nauticalMilesValue = context.getString(R.string.nauticalMilesValue);
    }

    public LifeboatStationsAdapter(Context context, int resource, int textViewResourceId, List<JalmeRiaGeoJsonFeatureHolder> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    /**
     * Binds the item at position into a row, reusing convertView when the ListView passes one back
     * so scrolling does not inflate a new layout for every item.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Only a fresh row pays for findViewById; the holder is stored as the tag so a recycled
        // row can get it back with getTag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.lifeboat_station_row, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) convertView.findViewById(R.id.stationName);
            viewHolder.description = (TextView) convertView.findViewById(R.id.stationDescription);
            viewHolder.coordinates = (TextView) convertView.findViewById(R.id.coordinates);
            viewHolder.distance = (TextView) convertView.findViewById(R.id.distance);
            viewHolder.topDivider = convertView.findViewById(R.id.topDivider);
            viewHolder.phoneNumber = (TextView) convertView.findViewById(R.id.phoneNumber);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // data
        JalmeRiaGeoJsonFeatureHolder jalmeRiaGeoJsonFeatureHolder = getItem(position);
        if (jalmeRiaGeoJsonFeatureHolder != null) {
            GeoJsonFeature station = jalmeRiaGeoJsonFeatureHolder.getGeoJsonFeature();

            if (station != null) {
                // The cast requires every station feature to carry Point geometry; any other
                // geometry type throws ClassCastException here.
                GeoJsonPoint point = (GeoJsonPoint) station.getGeometry();

                viewHolder.name.setText(station.getProperty("stationName"));
                String description = station.getProperty("stationDescription");
                // Visibility is set in both branches because a recycled row may still show the
                // description of the station bound to it before.
                if (!TextUtils.isEmpty(description)) {
                    viewHolder.description.setText(description);
                    viewHolder.description.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.description.setVisibility(View.GONE);
                }
                // The boolean passed to decimalToDMS is true for the latitude and false for the
                // longitude, joined as "lat, lon".
                viewHolder.coordinates.setText(MapHelper.decimalToDMS(point.getCoordinates().latitude, true) + ", " +
                                MapHelper.decimalToDMS(point.getCoordinates().longitude, false)
                );
                // Fallback for adapters built by constructors that did not load the format.
                if (nauticalMilesValue == null) {
                    nauticalMilesValue = getContext().getString(R.string.nauticalMilesValue);
                }
                // The factor 0.000539957 is 1/1852, so the distance is read as metres and shown as
                // nautical miles to one decimal: 5000 becomes 2.699785, formatted "2.7", then put
                // into the resource format.
                viewHolder.distance.setText(String.format(nauticalMilesValue,
                                String.format("%.1f", (jalmeRiaGeoJsonFeatureHolder.getDistanceFrom() * 0.000539957))
                ));

                String phoneNumber = station.getProperty("phoneNumber");
                // A missing or empty phone property hides the view, so a reused row does not keep
                // an earlier station's number.
                if (!TextUtils.isEmpty(phoneNumber)) {
                    viewHolder.phoneNumber.setText(phoneNumber);
                    viewHolder.phoneNumber.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.phoneNumber.setVisibility(View.GONE);
                }
            }

            // Only the first row shows its top divider; every later row hides it with GONE, which
            // also drops its space.
            if (position > 0) {
                viewHolder.topDivider.setVisibility(View.GONE);
            } else {
                viewHolder.topDivider.setVisibility(View.VISIBLE);
            }
        }

        return convertView;
    }


    private static class ViewHolder {
        private TextView name;
        private TextView description;
        private TextView coordinates;
        private TextView distance;
        public View topDivider;
        public TextView phoneNumber;

    }
}
