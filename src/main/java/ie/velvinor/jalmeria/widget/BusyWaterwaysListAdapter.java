/*
 * Fills one list row per JalmeRiaGeoJsonFeatureHolder with the feature's name property, its
 * latitude and longitude in degrees-minutes-seconds from MapHelper, and its distance turned from
 * metres into nautical miles. Rows are recycled through a ViewHolder kept in the view's tag, so
 * the findViewById lookups run only when a row is first inflated.
 */
package ie.velvinor.jalmeria.widget;

import android.content.Context;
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
 * Lists busy waterway junctions near the user: name, position and distance. A tap is handled by
 * the list's item click listener, which shows the junction's chart image.
 */
public class BusyWaterwaysListAdapter extends ArrayAdapter<JalmeRiaGeoJsonFeatureHolder> {

    /**
     * The row layout id, kept because ArrayAdapter's own copy is not reachable from getView.
     */
    private final int resource;

    /** Format string for a distance in nautical miles */
    private final String nauticalMilesValue;

    public BusyWaterwaysListAdapter(Context context, int resource, List<JalmeRiaGeoJsonFeatureHolder> objects) {
        super(context, resource, objects);
        this.resource = resource;
        nauticalMilesValue = context.getString(R.string.nauticalMilesValue);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // A new row is inflated only when there is none to recycle; its child views are looked up
        // once and stored in the tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(resource, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) convertView.findViewById(R.id.nearbyInfoName);
            viewHolder.coordinatesAndDistance = (TextView) convertView.findViewById(R.id.coordinatesAndDistance);
            viewHolder.topDivider = convertView.findViewById(R.id.topDivider);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row already carries its ViewHolder, so its old text is simply overwritten
            // below.
            viewHolder = (ViewHolder) convertView.getTag();
        }

        JalmeRiaGeoJsonFeatureHolder waterwayHolder = getItem(position);
        if (waterwayHolder != null) {
            GeoJsonFeature waterway = waterwayHolder.getGeoJsonFeature();

            if (waterway != null) {
                // The cast expects every listed feature to be a point; any other geometry type
                // throws ClassCastException here.
                GeoJsonPoint point = (GeoJsonPoint) waterway.getGeometry();

                // Worked distance: 1852 metres times 0.000539957 is about 1.0, which "%.1f" prints
                // as "1.0" before it is put into the nautical-miles format string.
                viewHolder.name.setText(waterway.getProperty("name"));
                // 0.000539957 converts metres to nautical miles.
                viewHolder.coordinatesAndDistance.setText(MapHelper.decimalToDMS(point.getCoordinates().latitude, true) + ", " +
                        MapHelper.decimalToDMS(point.getCoordinates().longitude, false) +
                        "  " + String.format(nauticalMilesValue,
                        String.format("%.1f", (waterwayHolder.getDistanceFrom() * 0.000539957))));
            }

            // Only the first row shows the top divider.
            viewHolder.topDivider.setVisibility(position > 0 ? View.GONE : View.VISIBLE);
        }

        // The divider visibility is set on every bind, so a recycled first row at a later position
        // does not keep showing it.
        return convertView;
    }

    private static class ViewHolder {
        private TextView name;
        private TextView coordinatesAndDistance;
        private View topDivider;
    }
}
