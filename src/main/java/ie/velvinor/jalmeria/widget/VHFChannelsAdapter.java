/*
 * Binds a list of VHF channel groups to rows: each row shows a station's area, its coordinates in
 * degrees-minutes-seconds, its call sign and, when present, its MMSI, followed by one entry view
 * per channel. getView reuses recycled rows through a ViewHolder stored in the row's tag. Each
 * call clears and rebuilds the channel entries and resets every visibility it controls, because a
 * recycled row still holds the previous item's state. addChannelEntry builds one channel line,
 * which getView then appends to the row.
 */
package ie.velvinor.jalmeria.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.maps.android.geojson.GeoJsonFeature;
import com.google.maps.android.geojson.GeoJsonPoint;

import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.jalmeria.geojson.VHFChannelGeoJsonFeatureHolder;

import java.util.List;

import jalmeria.R;

public class VHFChannelsAdapter extends ArrayAdapter<VHFChannelGeoJsonFeatureHolder> {

	/**
	 * Format strings read from resources in the List constructor; getView fills each with a single
	 * argument through String.format.
	 */
	private String areaLabel;
	private String callSignLabel;
	private String locationLabel;
	private String mmsiLabel;
	
	/**
	 * Holder of the row being bound; every getView call replaces it, either by inflating a new row
	 * or by reading the recycled row's tag.
	 */
	private ViewHolder viewHolder;
	
	/*---------------------------------------------------------------------------------*/
	
	public VHFChannelsAdapter(Context context, int resource) {
		super(context, resource);
	}
	
	/*---------------------------------------------------------------------------------*/

	public VHFChannelsAdapter(Context context, int resource, List<VHFChannelGeoJsonFeatureHolder> objects) {
		super(context, resource, objects);
		
		areaLabel = context.getString(R.string.area);
		callSignLabel = context.getString(R.string.callSign);
		locationLabel = context.getString(R.string.location);
		mmsiLabel = context.getString(R.string.mmsi);
	}
	
	/*---------------------------------------------------------------------------------*/

	public VHFChannelsAdapter(Context context, int resource, VHFChannelGeoJsonFeatureHolder[] objects) {
		super(context, resource, objects);
	}
	
	/*---------------------------------------------------------------------------------*/

	public VHFChannelsAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
	}
	
	/*---------------------------------------------------------------------------------*/

	public VHFChannelsAdapter(Context context, int resource, int textViewResourceId, List<VHFChannelGeoJsonFeatureHolder> objects) {
		super(context, resource, textViewResourceId, objects);
	}
	
	/*---------------------------------------------------------------------------------*/

	public VHFChannelsAdapter(Context context, int resource, int textViewResourceId, VHFChannelGeoJsonFeatureHolder[] objects) {
		super(context, resource, textViewResourceId, objects);
	}
	
	/*---------------------------------------------------------------------------------*/

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// A new row is inflated and its children are looked up once and saved as the tag, so
		// recycled rows skip findViewById.
		if(convertView == null) {
			convertView = LayoutInflater.from(getContext()).inflate(R.layout.vhfchannel_row, parent, false);

			viewHolder = new ViewHolder();
			viewHolder.area = (TextView) convertView.findViewById(R.id.area);
			viewHolder.location = (TextView) convertView.findViewById(R.id.location);
			viewHolder.callSign = (TextView) convertView.findViewById(R.id.callSign);
			viewHolder.mmsi = (TextView) convertView.findViewById(R.id.mmsi);
			viewHolder.channels = (LinearLayout) convertView.findViewById(R.id.channelEntries);
			viewHolder.divider = convertView.findViewById(R.id.vhfDivider);
			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag(); 
		}
		
		// A recycled row still holds the previous item's channel entries; without clearing, the
		// entries would build up.
		viewHolder.channels.removeAllViews();
		
		// Only the last row hides its divider, and INVISIBLE keeps its space; with 5 items,
		// position 4 hides it. Both branches are needed because a recycled row may have been the
		// last one.
		if(position == getCount() - 1) {
			viewHolder.divider.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.divider.setVisibility(View.VISIBLE);
		}
		
		final VHFChannelGeoJsonFeatureHolder jalmeRiaGeoJsonFeatureHolder = getItem(position);
		
		if(jalmeRiaGeoJsonFeatureHolder != null) {
			final GeoJsonFeature vhfChannel = jalmeRiaGeoJsonFeatureHolder.getGeoJsonFeature();
			
			if(vhfChannel != null) {
				// The cast relies on every channel feature's geometry being a point.
				final GeoJsonPoint point = (GeoJsonPoint) vhfChannel.getGeometry();

				viewHolder.area.setText(String.format(areaLabel, vhfChannel.getProperty("location")));
				// The flag passed to decimalToDMS is true for latitude and false for longitude,
				// and the text is joined as "lat, lon".
				viewHolder.location.setText(String.format(locationLabel, MapHelper.decimalToDMS(point.getCoordinates().latitude, true) + ", " + MapHelper.decimalToDMS(point.getCoordinates().longitude, false)));
				viewHolder.callSign.setText(String.format(callSignLabel, vhfChannel.getProperty("callsign")));

				final String mmsi = vhfChannel.getProperty("mmsi");

				// MMSI is shown only when non-null, non-empty and not "0.0"; otherwise it is GONE
				// and takes no space.
				if(mmsi != null && mmsi.length() > 0 && !"0.0".equals(mmsi)) {
					viewHolder.mmsi.setText(String.format(mmsiLabel, mmsi));
					viewHolder.mmsi.setVisibility(View.VISIBLE);
				} else {
					viewHolder.mmsi.setVisibility(View.GONE);
				}

				if(jalmeRiaGeoJsonFeatureHolder.getVhfChannelFeatureList() != null && !jalmeRiaGeoJsonFeatureHolder.getVhfChannelFeatureList().isEmpty()) {
					// Each channel feature becomes its own entry view; with three features, only
					// the entry at i == 2 hides its inner divider.
					for(int i = 0; i < jalmeRiaGeoJsonFeatureHolder.getVhfChannelFeatureList().size(); i ++) {
						VHFChannelGeoJsonFeatureHolder.VHFChannelFeature vhfChannelFeature = jalmeRiaGeoJsonFeatureHolder.getVhfChannelFeatureList().get(i);
						LinearLayout entryLayout = addChannelEntry(vhfChannelFeature.getChannel(), vhfChannelFeature.getMandatory(), vhfChannelFeature.getHours());
						
						if(i == jalmeRiaGeoJsonFeatureHolder.getVhfChannelFeatureList().size() - 1) {
							entryLayout.findViewById(R.id.divider).setVisibility(View.INVISIBLE);
						}
						
						viewHolder.channels.addView(entryLayout);
					}
				}
			}
		}
		
		return convertView;
	}
	
	/*---------------------------------------------------------------------------------*/
	
	@SuppressLint("InflateParams") private LinearLayout addChannelEntry(String channel, String mandatory, String hours) {
		// Inflated with no parent because the row it joins is only known when getView calls
		// addView; this is why the lint warning is suppressed.
		LinearLayout channelRowEntry = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.vhfchannel_row_entry, null, false);

		((TextView)channelRowEntry.findViewById(R.id.channel)).setText(channel);

		// Only an exact "Y" counts as mandatory; null, "y" or any other value hides the marker.
		// INVISIBLE keeps its space.
		final boolean isMandatory = "Y".equals(mandatory);

		final TextView mandatoryTextView = (TextView) channelRowEntry.findViewById(R.id.mandatory);

		if(isMandatory) {
			mandatoryTextView.setVisibility(View.VISIBLE);
		} else {
			mandatoryTextView.setVisibility(View.INVISIBLE);
		}

		((TextView)channelRowEntry.findViewById(R.id.hours)).setText("0.0".equals(hours) ? "" : hours);
		
		return channelRowEntry;
	}
	
	/*---------------------------------------------------------------------------------*/
	
	private static class ViewHolder {
		/**
		 * Child views of one row, cached as that row's tag so lookups happen once per inflation.
		 */
		private TextView area;
		private TextView location;
		private TextView callSign;
		private TextView mmsi;
		public View divider;
		private LinearLayout channels;
	}
}
