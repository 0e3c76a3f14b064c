/*
 * Lists nearby points of interest, each a GeoJSON point feature wrapped with a distance, as rows
 * showing name, coordinates plus distance in nautical miles, and an optional phone number. getView
 * reuses rows through a tagged ViewHolder. When a phone number is shown, tapping it starts a phone
 * call to that number, and the listener is cleared on rows without one so a recycled row never
 * dials a number from an earlier item.
 */
package ie.velvinor.jalmeria.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.google.maps.android.geojson.GeoJsonFeature;
import com.google.maps.android.geojson.GeoJsonPoint;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.jalmeria.geojson.JalmeRiaGeoJsonFeatureHolder;

import java.util.List;

import jalmeria.R;

/**
 * Custom adapter for the OptionalNearbyInfoList listView
 *
 */
public class OptionalNearbyInfoListAdaptor extends ArrayAdapter<JalmeRiaGeoJsonFeatureHolder> {

    /** view lookup cache stored in tag */
    private ViewHolder viewHolder;

    /** Format string for a distance in nautical miles */
    private String nauticalMilesValue;

    /**
     * As the only constructor, this always loads the nautical-miles format, so getView can use it
     * without a null check.
     */
    public OptionalNearbyInfoListAdaptor(Context context, int resource, List<JalmeRiaGeoJsonFeatureHolder> objects) {
        super(context, resource, objects);
        nauticalMilesValue = context.getString(R.string.nauticalMilesValue);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Only freshly inflated rows run findViewById; recycled rows reuse the holder stored in
        // their tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.optional_nearby_info_row, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) convertView.findViewById(R.id.nearbyInfoName);
            viewHolder.coordinatesAndDistance = (TextView) convertView.findViewById(R.id.coordinatesAndDistance);
            viewHolder.topDivider = convertView.findViewById(R.id.topDivider);
            viewHolder.phoneNumber = (TextView) convertView.findViewById(R.id.phoneNumber);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder)convertView.getTag();
        }

        // Get data
        JalmeRiaGeoJsonFeatureHolder jalmeRiaGeoJsonFeatureHolder = getItem(position);
        if (jalmeRiaGeoJsonFeatureHolder != null) {
            GeoJsonFeature nearbyInfo = jalmeRiaGeoJsonFeatureHolder.getGeoJsonFeature();

            if (nearbyInfo != null) {
                // Every feature must have Point geometry; any other type fails this cast.
                GeoJsonPoint point = (GeoJsonPoint) nearbyInfo.getGeometry();

                viewHolder.name.setText(nearbyInfo.getProperty("name"));
                // One text view holds "lat, lon", two spaces, then the distance: the value is
                // multiplied by 1/1852 (metres to nautical miles), shown to one decimal and placed
                // into the resource format, so 5000 is shown as 2.7.
                viewHolder.coordinatesAndDistance.setText(MapHelper.decimalToDMS(point.getCoordinates().latitude, true) + ", " +
                        MapHelper.decimalToDMS(point.getCoordinates().longitude, false) +
                        "  " + String.format(nauticalMilesValue,
                        String.format("%.1f", (jalmeRiaGeoJsonFeatureHolder.getDistanceFrom() * 0.000539957))
                ));

                final String phoneNumber = nearbyInfo.getProperty("phone");
                // The literal text "null" counts as no number, as do null and empty strings.
                if (!TextUtils.isEmpty(phoneNumber) && phoneNumber.equals("null") == false) {
                    viewHolder.phoneNumber.setText(phoneNumber);
                    viewHolder.phoneNumber.setVisibility(View.VISIBLE);

                    // A new listener is attached on every bind so it captures this item's number
                    // rather than one from a row recycled earlier.
                    viewHolder.phoneNumber.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent callIntent = new Intent(Intent.ACTION_CALL);
                            // The call is started through DelphinusApplication.getContext() rather
                            // than the adapter's context, so FLAG_ACTIVITY_NEW_TASK is added, as
                            // Android requires when the starting context is not an Activity.
                            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            callIntent.setData(Uri.parse("tel:" + phoneNumber));
                            DelphinusApplication.getContext().startActivity(callIntent);
                        }
                    });

                } else {
                    // Hiding alone is not enough: a recycled row would keep the listener from its
                    // last item.
                    viewHolder.phoneNumber.setVisibility(View.GONE);
                    // remove existing clickListener
                    viewHolder.phoneNumber.setOnClickListener(null);
                }

            }

            // The top divider shows only on the first row; later rows hide it with GONE.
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
        private TextView coordinatesAndDistance;
        public View topDivider;
        public TextView phoneNumber;
    }
}
