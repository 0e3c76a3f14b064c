/*
 * Base presenter for a trip summary screen. It loads the trip's pings through an async task, then
 * fills four label/value fields with the date, distance, duration and speed, and marks incident
 * photos and flag-alpha changes on a Google map. Callers must inject the views, map, trip times,
 * name, unit labels and coordinates through the setters before renderTripSummary, because the
 * metrics step reads them directly. Subclasses supply the pings, date text, start/end markers,
 * path line, photo display and playback, and newInstance picks the subclass from a tracking-mode
 * string. detach releases the view and any custom tile overlay.
 */
package ie.velvinor.delphinus.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.widget.RadioButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.SinglePhotoPing;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.domain.decorators.PingStateDecorator;
import ie.velvinor.delphinus.latlnginterpolation.MarkerAnimation;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.delphinus.tiles.JalmeRiaMapTileProvider;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.delphinus.view.TypefacedTextView;
import ie.velvinor.jalmeria.activities.JalmeRiaActivity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.http.HttpStatus;

import jalmeria.R;

public abstract class AbstractTripSummaryPresenter implements IMapTypePresenter {
	public static final String WHITESPACE = " ";
	public static final String COMMA = ", ";
	/**
	 * Multiplying kilometres by this factor gives nautical miles. It is applied to both the
	 * distance and the km/h speed, so 10 km becomes 5.4.
	 */
	public static final double KNOTS_TO_KMH_CONVERSION_FACTOR = 0.53995680435417;
	
	protected String tripId;
	protected TripDAO tripDao;
	protected String tripStartDateTime;
	protected String tripEndDateTime;
	protected String vehicleName;
	protected TypefacedTextView nameView;
	protected TypefacedTextView dataFieldLabel1;
	protected TypefacedTextView dataFieldLabel2;
	protected TypefacedTextView dataFieldLabel3;
	protected TypefacedTextView dataFieldLabel4;
	protected TypefacedTextView dataFieldValue1;
	protected TypefacedTextView dataFieldValue2;
	protected TypefacedTextView dataFieldValue3;
	protected TypefacedTextView dataFieldValue4;
	protected String[] startPointCoords;
	protected String[] endPointCoords;
	protected List<SinglePing> pings;
		protected List<SinglePhotoPing> incidentPhotoPings;
	protected String nmUnitsLabel;
	protected String ktsUnitLabel;
	protected String speedStr;
	protected String distanceTravelledStr;
	/**
	 * Journey length in hours, set by the metrics step. For example, 5,025,000 ms gives about
	 * 1.396.
	 */
	protected float totalJourneyTime;
	protected GoogleMap googleMap;
	/**
	 * Read once at construction. The marker click handler appends
	 * "api/web/<tripId>/photo/<photoId>" to it to build the photo address.
	 */
	private String serverUrl = DelphinusApplication.JalmeRiaResources.getResources().getString(R.string.jalmeriaServerUrl);
		/**
		 * Keyed by the marker instance that addMarker returned, so a click can be mapped back to
		 * its photo id. Entries are never removed here.
		 */
		private Map<Marker, String> markerMap = new HashMap<Marker, String>();
		/**
		 * Maps each incident photo marker to its trip id, formatted date and location.
		 */
		private Map<Marker, String[]> markerDetails = new HashMap<Marker, String[]>();
	/**
	 * Held so detach can remove the overlay. Both this and the overlay stay null when no
	 * alternative tile server URL is configured.
	 */
	private TileOverlayOptions tileOverlayOptions;
	private TileOverlay tileOverlay;
	private RadioButton rightMostTypeBtn;
	/**
	 * Cast to Context and Activity throughout, so the implementation is expected to be an
	 * Activity. detach sets it to null, so no method that uses it may run after detach.
	 */
	protected ITripSummaryView tripSummaryView;
	
	
	@SuppressWarnings("deprecation")
	public void renderTripSummary() {
		final ProgressDialog pd = tripSummaryView.getProgressDialog(R.string.simpleOneMomentPlease);

		// getTripPings runs inside the task's doCall. On success the list is stored in pings
		// before renderTripData reads it. Either error callback hands control to the view's
		// handleError without rendering anything.
		new DelphinusRoboAsyncTask<List<SinglePing>>(
			(Context) tripSummaryView,
			new PostActionCommand<List<SinglePing>>() {
			
				@Override
				public void executeAction(List<SinglePing> result) {
					pings = result;
					renderTripData();
				}

				@Override
				public void onError(String message) {
					tripSummaryView.handleError();
				}

				@Override
				public void onError(HttpStatus statusCode, String statusCodeText) {
					tripSummaryView.handleError();
				}
			},
			pd) {
			@Override
			public List<SinglePing> doCall()
			{
				return getTripPings(tripId);
			}

		}.execute();
	}

	/*
	 * Firstly, set the vehicle name.
	 * 
	 * Secondly, calculate journey time & display
	 * 
	 * Thirdly, calculate other summary data and place incident photo and
	 * flag alpha markers on the map
	 * 
	 */
	protected void calculateAndDisplaySummaryMetrics() {
		// Set the vessel name.
		nameView.setText(vehicleName.toUpperCase());

		// Calculate total time in ms.
		float totalJourneyTimeMs = DateTimeFormatter.parse(tripEndDateTime).getTime() -
			DateTimeFormatter.parse(tripStartDateTime).getTime();

		// Calculate secs, mins and hours.
		int secs = (int) (totalJourneyTimeMs / 1000F) % 60;
		// Worked example: 5,025,000 ms gives 45 s, 23 min and 1 h, shown as "01:23:45". Hours do
		// not wrap, so a 25-hour trip shows "25".
		int mins = (int) (totalJourneyTimeMs / (1000F * 60F) % 60F);
		int hours = (int) (totalJourneyTimeMs / (1000F * 60F * 60F));

		// Display.
		totalJourneyTime = totalJourneyTimeMs / (1000F * 60F * 60F);
		dataFieldValue3.setText(
		     String.format("%s:%s:%s", addLeadingZeros(hours), addLeadingZeros(mins), addLeadingZeros(secs))
		);

		dataFieldValue1.setText(getTripSummaryDate());

		// Metres, summed over consecutive track ping pairs. Photo pings come after the track, so no
		// leg runs to or between them.
		float totalDistanceTravelled = 0L;
		// With no pings, the distance and speed fields are left untouched and distanceTravelledStr
		// and speedStr stay unset, while the time and date are still shown.
		if (pings != null) {
			for (int i = 0; i < pings.size(); i++) {
				SinglePing thisPing = pings.get(i);
				// Photo pings are checked first, so they never receive a flag pin even if their
				// state bits are set.
				if (thisPing instanceof SinglePhotoPing) {
				
				    final String photoId = ((SinglePhotoPing) thisPing).getPhotoId();
				    final String tripId = thisPing.getTripId();
				    final String datetime = ((SinglePhotoPing) thisPing).getMediaDateTime();
				    final String formattedDatetime = DateTimeFormatter.formatForIncidentPhoto(datetime);
				    // Coordinates are stored as strings. They are parsed here and converted to
				    // degrees and decimal minutes for the photo caption, with true selecting
				    // latitude formatting.
				    final double lat = Double.parseDouble(thisPing.getLatitude());
				    final double lng = Double.parseDouble(thisPing.getLongitude());
				    final String latitude = MapHelper.decimalToDDM(lat, true);
				    final String longitude = MapHelper.decimalToDDM(lng, false);
				    final String location = latitude + " , " + longitude;
				    
				    Marker marker = googleMap.addMarker(new MarkerOptions()
					  .position(thisPing.toLatLng())
 				    	  .icon(BitmapDescriptorFactory.fromResource(R.drawable.incident_photo_pin)));
				    // The same marker object is the key in both maps, so a click can retrieve the
				    // photo id and its details together.
				    markerMap.put(marker, photoId);
				    markerDetails.put(marker, new String[] { tripId, formattedDatetime, location });
				    
				    // Each photo ping re-installs the map's single marker click listener. Because
				    // the handler looks everything up by the clicked marker, the last one
				    // installed serves all photo markers.
				    googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
					    @Override
					    public boolean onMarkerClick(Marker marker) {
					    	// The photo id and details are looked up for the clicked marker. The
					    	// trip id is the clicked ping's own trip id, not the field.
					    	String clickedPhotoId = markerMap.get(marker);
					    	String[] details = markerDetails.get(marker);
					    	// Markers not in the maps, such as flag or trip markers, return false
					    	// at once so the map's default click handling still applies.
					    	if (clickedPhotoId == null || details == null) {
					    		return false;
					    	}
					    	String incidentPhotoUrl = 
					    		serverUrl + "api/web/" + details[0] + "/photo/" + clickedPhotoId;
					    	showIncidentPhoto(incidentPhotoUrl, details[1], details[2]);
					        // Returning false keeps the map's default behaviour of centring on the
					        // marker and opening its info window after the photo is shown.
					        return false;
					    }
				    });

				}
				else if ((thisPing.getPingState() & PingStateDecorator.RAISE_FLAG_ALPHA) ==
					PingStateDecorator.RAISE_FLAG_ALPHA) {
					// Only non-photo pings reach here. Raise is tested before lower, so a state
					// with both bits set gets only the raised-flag pin.
					googleMap.addMarker(new MarkerOptions().position(thisPing.toLatLng()).
						icon(BitmapDescriptorFactory
						.fromResource(R.drawable.flag_alpha_up_pin)));
			    	}
                    	else if ((thisPing.getPingState() & PingStateDecorator.LOWER_FLAG_ALPHA) ==
					PingStateDecorator.LOWER_FLAG_ALPHA) {
					googleMap.addMarker(new MarkerOptions().position(thisPing.toLatLng()).
						icon(BitmapDescriptorFactory
						.fromResource(R.drawable.flag_alpha_down_pin)));
				}

				// A leg is added only when a next ping exists and is not a photo ping. For
				// example, track A, B, C followed by photo P adds A-B and B-C but not C-P.
				if (i != pings.size() - 1 && !(pings.get(i + 1) instanceof SinglePhotoPing)) {
					SinglePing nextPing = pings.get(i + 1);
					// distanceBetween writes the distance in metres to results[0] and bearings to
					// the later slots, so only index 0 is summed.
					float results[] = new float[3];
					Location.distanceBetween(
						Double.parseDouble(thisPing.getLatitude()),
						Double.parseDouble(thisPing.getLongitude()),
						Double.parseDouble(nextPing.getLatitude()),
						Double.parseDouble(nextPing.getLongitude()),
						results);
					
					totalDistanceTravelled += results[0];
				}
			}
			
			// Metres to nautical miles.
			distanceTravelledStr = String.format("%.1f", totalDistanceTravelled / 1000F *
				KNOTS_TO_KMH_CONVERSION_FACTOR);

			// For example, 10,000 m is 10 km times the factor, shown as "5.4" followed by the
			// nautical-mile label.
			dataFieldValue2.setText(distanceTravelledStr + WHITESPACE + nmUnitsLabel);

			// Average speed is kilometres divided by journey hours, then converted. For example,
			// 10 km over 2 h is 5 km/h, shown as "2.7" with the knots label.
			speedStr =
				String.format("%.1f",
					totalDistanceTravelled / 1000F / (totalJourneyTimeMs / (1000F * 60F * 60F)) *
						KNOTS_TO_KMH_CONVERSION_FACTOR);

			dataFieldValue4.setText(speedStr + WHITESPACE + ktsUnitLabel);
		}
	}

	/**
	 * Add leading zeros if required.
	 * 
	 * @param value - the seconds.
	 * 
	 * @return String - the time.
	 */
	private String addLeadingZeros(int value) {
		// Only one-character strings are padded, so 7 becomes "07" while 123 stays "123" and -5
		// stays "-5".
		String valueStr = Integer.toString(value);

		if (valueStr.length() == 1) {
			valueStr = "0" + valueStr;
		}
		return valueStr;
	}
	
	/**
	 * Metrics run first and add the photo and flag markers. Start/end markers need both coordinate
	 * arrays, and the line is drawn only for a non-empty ping list.
	 */
	protected void renderTripData() {
		// Draw trip metrics.
		calculateAndDisplaySummaryMetrics();

		// Draw trip start & end marks.
		if (startPointCoords != null && endPointCoords != null) {
			addTripMarkers();
		}
		
		// Draw the trip path line.
		if (pings != null && !pings.isEmpty()) {
			drawLine();
		}
	}
	
	/**
	 * Bounds cover the start and end points, each stored as latitude then longitude strings, plus
	 * every given point. LatLngBounds.Builder.build throws if nothing was included, so at least
	 * one source must supply a point.
	 */
	protected void zoomToSpan(final LatLng pings[], final int padding) {
		final LatLngBounds.Builder builder = new LatLngBounds.Builder();

		// Use the trip starting point if we have one. 
		if (startPointCoords != null) {
			builder.include(
				new LatLng(
					Double.parseDouble(startPointCoords[0]),
					Double.parseDouble(startPointCoords[1])));
		}
		// If we have an end point, set it. Otherwise, at trip start.
		if (endPointCoords != null) {
			builder.include(
				new LatLng(
					Double.parseDouble(endPointCoords[0]),
					Double.parseDouble(endPointCoords[1])));
		}

		for (int i = 0; i < pings.length; i++) {
			builder.include(pings[i]);
		}
		googleMap.animateCamera(
			CameraUpdateFactory.newLatLngBounds(builder.build(), padding));
	}
	
	/**
	 * Use the provided map.
	 * 
	 * @param map
	 */
	public void setGoogleMap(GoogleMap map) {
		// The map must be set before rendering or switching map type, since both use it directly.
		this.googleMap = map;
		
		String mapTileServerUrl =
			DelphinusApplication.getContext().getString(R.string.altMapTileServerUrl);
		
		// The custom overlay uses 256 by 256 pixel tiles and is added only when the alternative
		// tile server string resource is non-empty. It is kept so detach can remove it.
		if (mapTileServerUrl != null && mapTileServerUrl.length() > 0) {
			tileOverlayOptions = new TileOverlayOptions()
			.tileProvider(
				new JalmeRiaMapTileProvider(256, 256)
			);
			
			tileOverlay = googleMap.addTileOverlay(tileOverlayOptions);
		}
	}

	public void setTripId(String tripId) {
		this.tripId = tripId;
	}
	
	public String getTripId() {
		return tripId;
	}
	
	public void setTripDao(TripDAO tripDao) {
		this.tripDao = tripDao;
	}

	public void setDataField1(TypefacedTextView dataFieldLabelView1, TypefacedTextView dataFieldView1) {
		this.dataFieldLabel1 = dataFieldLabelView1;
		this.dataFieldValue1 = dataFieldView1;
	}

	public void setDataField2(TypefacedTextView dataFieldLabelView2, TypefacedTextView dataFieldView2) {
		this.dataFieldLabel2 = dataFieldLabelView2;
		this.dataFieldValue2 = dataFieldView2;
	}

	public void setNameView(TypefacedTextView nameView) {
		this.nameView = nameView;
	}

	public void setDataField4(TypefacedTextView dataFieldLabelView4, TypefacedTextView dataFieldView4) {
		this.dataFieldLabel4 = dataFieldLabelView4;
		this.dataFieldValue4 = dataFieldView4;
	}

	public void setDataField3(TypefacedTextView dataFieldLabelView3, TypefacedTextView dataFieldView3) {
		this.dataFieldLabel3 = dataFieldLabelView3;
		this.dataFieldValue3 = dataFieldView3;
	}

	public void setVehicleName(String name) {
		this.vehicleName = name;
	}

	public void setNMUnitsLabel(String unitsLabel) {
		this.nmUnitsLabel = unitsLabel;
	}

	public void setKtsUnitLabel(String label) {
		this.ktsUnitLabel = label;
	}
	
	public void setTripStartDateTime(String tripStartDateTime) {
		this.tripStartDateTime = tripStartDateTime;
	}

	public void setStartPointCoords(String[] startPointCoords) {
		this.startPointCoords = startPointCoords;
	}

	public void setEndPointCoords(String[] endPointCoords) {
		this.endPointCoords = endPointCoords;
	}

	public void setTripEndDateTime(String tripEndDateTime) {
		this.tripEndDateTime = tripEndDateTime;
	}

	/**
	 * Subclass hooks. getTripSummaryDate fills the first value field, and getTripPings supplies
	 * the list returned from the task's doCall. drawLine is only called with a non-empty ping
	 * list, and showIncidentPhoto receives the built URL, formatted date and location text.
	 */
	protected abstract String getTripSummaryDate();
	protected abstract void addTripMarkers();
	protected abstract List<SinglePing> getTripPings(String tripId);
	protected abstract void drawLine();
	public abstract boolean handleOnBackPressed();
	protected abstract void showIncidentPhoto(String photoUrl, String dateTime, String location);

	public static AbstractTripSummaryPresenter newInstance(
			ITripSummaryView tripSummaryView, String trackingMode) {
		AbstractTripSummaryPresenter tsp = null;
		
		// An exact match of the mode string selects TripSummaryPresenter. Any other value, null
		// included, gives PerformanceTripSummaryPresenter.
		if ("jalmeria.JALMERIA_MODE".equals(trackingMode)) {
			tsp = new TripSummaryPresenter(tripSummaryView);
		}
		else {
			tsp = new PerformanceTripSummaryPresenter(tripSummaryView);
		}
		return tsp;
	}

	public void onOkClicked() {
	    // When the menu is in use, the main activity is brought forward with REORDER_TO_FRONT,
	    // which reuses a running instance, instead of calling the subclass's doOnOkClicked. The
	    // view is finished in both cases.
	    if(DelphinusApplication.useMenu()) {
    		Intent jalmeRiaIntent = new Intent((Context) tripSummaryView,
    			JalmeRiaActivity.class);
    		jalmeRiaIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    		((Activity) tripSummaryView).startActivity(jalmeRiaIntent);
	    }
	    else {
	    	doOnOkClicked();
	    }
		
		tripSummaryView.finish();
	}
	
	public abstract void doOnOkClicked();

	public abstract void launchTripAnalytics(); 

	public void detach() {
		// doDetach runs before tripSummaryView is cleared, so subclasses can still reach the view
		// while releasing their own state.
		doDetach();
		tripSummaryView = null;
		
		if(tileOverlay != null) {
			tileOverlay.remove();
			tileOverlay = null;
		}
		tileOverlayOptions = null;
	}

	protected abstract void doDetach();


	@Override
	public void setMapTypeButtons(RadioButton typeBtn, RadioButton rightMostTypeBtn) {
		this.rightMostTypeBtn = rightMostTypeBtn;
	}

	/**
	 * Passes the value straight to GoogleMap.setMapType, so it expects one of GoogleMap's MAP_TYPE
	 * constants.
	 */
	@Override
	public void switchMapType(int mapType) {
		googleMap.setMapType(mapType);
	}

	protected abstract void play(int maxRenderMillis, LatLng currentLatLng);

	protected abstract MarkerAnimation.MarkerAnimationValueHolder pause();

	protected abstract void forward();

	protected abstract void rewind();

	protected abstract void showPlayControls();

	protected abstract void hidePlayControls();

}
