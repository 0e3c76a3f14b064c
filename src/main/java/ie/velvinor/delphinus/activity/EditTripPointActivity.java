/*
 * Lets the user move an existing end point or waypoint of a trip on a map and return the chosen
 * position to the caller. initScreen reads the point from the intent extras (END_POINT first,
 * WAY_POINT otherwise) into activeLatLng. onMapReady then centres the camera there, installs a
 * long-press handler and calls initOverlay to draw the marker and fill the panel. A long press
 * stores the new position in tripPoint and moves the marker, and updatePoint turns tripPoint into
 * the activity result. The map layout's lifecycle is forwarded from onResume, onPause and
 * onDestroy.
 */
package ie.velvinor.delphinus.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.domain.TripPoint;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.jalmeria.widget.JalmeRiaMapLayout;

import java.lang.ref.WeakReference;

import jalmeria.R;

/**
 * This activity allows the user to edit any of the Trip & Way points.
 * 
 */
public class EditTripPointActivity extends DelphinusRoboSherlockMapActivity
		implements JalmeRiaMapLayout.JalmeriaOnMapReadyListener {
	// Way & End Point constants
	public static final String END_POINT = "endpoint";
	public static final String WAY_POINT = "waypoint";

	private TileOverlay tileOverlay;

	private JalmeRiaMapLayout jalmeRiaMapLayout;

	private SupportMapFragment supportMapFragment;

	private TripPoint activeTripPoint;

	private TextView tripPointAddressTV, tripPointCoordsTV, tripPointTitleTV;

	private ImageView tripPointIV;

	/**
	 * New position picked by a long press; it stays null until the user presses, and updatePoint
	 * then reports result code 2.
	 */
	private LatLng tripPoint;

	private View encWarningContainer;

	/**
	 * Created once in initOverlay and moved afterwards; the long-press handler moves it too,
	 * relying on initOverlay having run at the end of onMapReady.
	 */
	private Marker tripPointMarker;

	private MapHelper mapHelper;

	/**
	 * Original position of the point being edited, parsed in initScreen; onMapReady and
	 * initOverlay both read it.
	 */
	private LatLng activeLatLng;

	/**
	 * True when no END_POINT extra was present, so the point came from WAY_POINT; it picks the
	 * panel icon, title and marker icon.
	 */
	private boolean isWaypoint;

	/**
	 * Trip id from TRIP_ID_EXTRA, used to build the per-trip preference key in dismissEncWarning.
	 */
	private String tripId;

	@Override
	public boolean doOnNavigationItemSelected(int itemPosition, long itemId) {
		return false;
	}
	
	@Override
	public boolean doCreateOptionsMenu(Menu menu) {
		return true;
	}
	
	@Override
	public void doOnRestoreInstanceState(Bundle savedInstanceState) {
		initScreen();
	}

	@Override
	public void doSetContentView() {
		setContentView(R.layout.trip_edit_trip_point);
	}

	@Override
	public void doCreate(Bundle savedInstanceState) {
		initializeView();
		DelphinusApplication dApp = (DelphinusApplication) getApplication();

		// Is there a user currently set?
		if (DelphinusApplication.getSignedInUser() != null) {
			initScreen();
		}
		
		// Map type switching is hidden on this screen.
		jalmeRiaMapLayout.findViewById(R.id.mapTypeBtnContainer)
				.setVisibility(View.GONE);

		flurryEvent = "EditTripEndPointScreen";
	}

	private void initializeView() {
		tripPointAddressTV = (TextView) findViewById(R.id.tripPointAddressTV);
		tripPointCoordsTV = (TextView) findViewById(R.id.tripPointCoordsTV);
		tripPointTitleTV = (TextView) findViewById(R.id.tripPointTitleTV);
		tripPointIV = (ImageView) findViewById(R.id.tripPointIV);
		jalmeRiaMapLayout = (JalmeRiaMapLayout) findViewById(R.id.jalmeriaMap);
		encWarningContainer = findViewById(R.id.encWarningContainer);
	}

	/**
	 * Must run before onMapReady, which reads activeLatLng and activeTripPoint. It is also called
	 * from doOnRestoreInstanceState, where it rebuilds mapHelper and rereads the same extras.
	 */
	public void initScreen() {
		mapHelper = new MapHelper(this);

		// Get endpoint from intent
		activeTripPoint = (TripPoint) getIntent().getSerializableExtra(
				END_POINT);

		// If its null, then must be waypoint
		if (activeTripPoint == null) {
			activeTripPoint = (TripPoint) getIntent().getSerializableExtra(
					WAY_POINT);
			isWaypoint = true;
		}

		tripId = (String) getIntent()
				.getSerializableExtra("TRIP_ID_EXTRA");

		// Coordinates are held as strings on the point, e.g. "53.27" and "-9.05" become
		// LatLng(53.27, -9.05).
		activeLatLng = new LatLng(Double.parseDouble(activeTripPoint
				.getLatitude()), Double.parseDouble(activeTripPoint
				.getLongitude()));

	}

	/**
	 * Acts only while the warning is visible: it stores true under a key ending in tripId, so the
	 * flag is kept per trip, then hides the warning.
	 */
	public void dismissEncWarning(View v) {
		if (encWarningContainer.getVisibility() == View.VISIBLE) {
			AppPreferences prefs = AppPreferences.getInstance();

			prefs.put("jalmeria.PREFS_ENC_WARNING_SHOW_ACTIVE_TRIP_" + tripId, true);

			encWarningContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets the panel icon and title for the point kind, adds the marker at activeLatLng or moves
	 * the existing one, then fills the address and coordinate views.
	 */
	private void initOverlay() {
		if (isWaypoint) {
			tripPointIV.setImageResource(R.drawable.point_way_sm);
			tripPointTitleTV.setText(R.string.waypointTitle);
		} else {
			tripPointIV.setImageResource(R.drawable.point_end_sm);
			tripPointTitleTV.setText(R.string.endPointTitle);
		}

		// Set the marker
		if (tripPointMarker == null) {
			tripPointMarker = jalmeRiaMapLayout.getGoogleMap().addMarker(
					new MarkerOptions()
							.icon(BitmapDescriptorFactory
									.fromResource(isWaypoint ? R.drawable.way_point
											: R.drawable.end_point))
							.position(activeLatLng));
		} else {
			tripPointMarker.setPosition(activeLatLng);
		}

		tripPointMarker.setVisible(true);

		// The address and coordinates of the original point are filled in through
		// displayLatLonProperties inside doInBackground rather than on the calling thread.
		AsyncTask<Integer, Integer, Integer> dllp = new AsyncTask<Integer, Integer, Integer>() {

			@Override
			protected Integer doInBackground(Integer... params) {
				mapHelper.displayLatLonProperties(activeLatLng,
						tripPointAddressTV, tripPointCoordsTV, activeTripPoint);

				return null;
			}

		};

		dllp.execute();
	}

	/**
	 * Does nothing while the warning is visible, so it has to be dismissed first. With a chosen
	 * point it returns code 1 and a newPoints array {latitude, longitude}, e.g. a press at (53.27,
	 * -9.05) yields {53.27, -9.05}; without one it returns code 2 and no data.
	 */
	public void updatePoint(View v) {
		if (encWarningContainer.getVisibility() != View.VISIBLE) {
			Intent data = new Intent();

			if (tripPoint != null) {
				data.putExtra("newPoints", new double[] { tripPoint.latitude,
						tripPoint.longitude });

				setResult(1, data);
			} else {
				setResult(2);
			}

			finish();
		}
	}

	@Override
	protected void clearAppAssistant() {
	}

	@Override
	public boolean ignoreNullUser() {
		return false;
	}

	@Override
	protected boolean doOnBackPressed() {
		// Back handling is delegated to the map layout and its answer is returned unchanged.
		return jalmeRiaMapLayout.doOnBackPressed();
	}

	/**
	 * Installs the info-window listener, zooms to activeLatLng at the defaultZoomLevel string
	 * resource parsed as a float, registers the long-press handler and finally draws the marker
	 * via initOverlay.
	 */
	@Override
	public void onMapReady(final GoogleMap googleMap) {
		jalmeriaMapInfoWindowClickListener = new EditTripMapOnInfoWindowClickListener(
				this);
		jalmeRiaMapLayout
				.setInfoWindowClickListener(jalmeriaMapInfoWindowClickListener);

		// Initial map camera zoom.
		googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
				activeLatLng,
				Float.parseFloat(getString(R.string.defaultZoomLevel))));

		googleMap.setOnMapLongClickListener(new GoogleMap.OnMapLongClickListener() {

			@Override
			public void onMapLongClick(final LatLng location) {
				// Views and the marker are updated on the UI thread; the original activeTripPoint
				// is passed along with the new position.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						tripPoint = location;

						mapHelper.displayLatLonProperties(tripPoint,
								tripPointAddressTV, tripPointCoordsTV,
								activeTripPoint);

						tripPointMarker.setPosition(tripPoint);
					}
				});
			}

		});

		initOverlay();
	}

	@Override
	public boolean disableDropPinOnLocation() {
		return false;
	}

	@Override
	public void switchMapType(View v) {
		jalmeRiaMapLayout.switchMapType(v);
	}

	/**
	 * Holds the activity through a WeakReference so this listener does not keep it reachable; each
	 * callback does nothing once the activity has been collected.
	 */
	private static final class EditTripMapOnInfoWindowClickListener implements
			JalmeRiaMapLayout.JalmeriaMapInfoWindowClickListener {

		private WeakReference<EditTripPointActivity> editTripPointActivityWeakReference;

		public EditTripMapOnInfoWindowClickListener(
				EditTripPointActivity editTripPointActivity) {

			this.editTripPointActivityWeakReference = new WeakReference<EditTripPointActivity>(
					editTripPointActivity);
		}

		@Override
		public boolean onInfoWindowClick(Marker marker) {

			if (editTripPointActivityWeakReference.get() != null) {
				editTripPointActivityWeakReference.get()
						.findViewById(R.id.editTripMapTypeBtnContainer)
						.setVisibility(View.GONE);

				editTripPointActivityWeakReference.get()
						.findViewById(R.id.tripPointMapPanelInclude)
						.setVisibility(View.GONE);

				editTripPointActivityWeakReference.get()
						.findViewById(R.id.pagerPanel)
						.setVisibility(View.GONE);
			}

			return false;
		}

		@Override
		public void showOnBack() {
			if (editTripPointActivityWeakReference.get() != null) {
				editTripPointActivityWeakReference.get()
						.findViewById(R.id.editTripMapTypeBtnContainer)
						.setVisibility(View.VISIBLE);

				editTripPointActivityWeakReference.get()
						.findViewById(R.id.tripPointMapPanelInclude)
						.setVisibility(View.VISIBLE);

				editTripPointActivityWeakReference.get()
						.findViewById(R.id.pagerPanel)
						.setVisibility(View.VISIBLE);
			}
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		// The null check covers a layout that initializeView has not yet looked up.
		if (jalmeRiaMapLayout != null) {
			jalmeRiaMapLayout.resume();
		}
	}

	@Override
    protected void onPause() {
        super.onPause();
        if (jalmeRiaMapLayout != null) {
        	jalmeRiaMapLayout.pause();
        }
    }
    
	@Override
    protected void onDestroy() {
        super.onDestroy();
        if (jalmeRiaMapLayout != null) {
        	jalmeRiaMapLayout.destroy();
        }
    }

	@Override
	protected boolean doInitialiseHelpScreen() {
		return true;
	}
}
