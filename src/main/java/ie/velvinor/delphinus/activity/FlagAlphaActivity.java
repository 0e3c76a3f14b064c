/*
 * Shows the device's current position on a map and lets the user raise a flag-alpha alert from it.
 * onMapReady and diverDown each open their own JalmeRiaLocationClient and ask for a single
 * high-accuracy fix, and the listener detaches and disconnects the client once that fix arrives.
 * In onMapReady the fix centres the camera at mapZoom and adds a pin and a circle. In diverDown it
 * sends a one-time ping carrying flag-alpha state. cancelDiver just closes the screen.
 */
package ie.velvinor.delphinus.activity;

import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.domain.decorators.PingStateDecorator;
import ie.velvinor.delphinus.location.JalmeRiaLocationClient;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.task.RegisterOneTimePingTask;
import ie.velvinor.jalmeria.widget.JalmeRiaMapLayout;

import jalmeria.R;

public class FlagAlphaActivity extends DelphinusRoboSherlockMapActivity
		implements JalmeRiaMapLayout.JalmeriaOnMapReadyListener {

	/**
	 * Zoom level used when the camera moves to the first location fix.
	 */
	private int mapZoom = 13;
	
	private JalmeRiaMapLayout jalmeRiaMapLayout;

	private RadioGroup mapTypeBtnContainer;

	private LinearLayout categorySelectorContainer;
	private TextView tapMapToGetInfoPanel;
	
	/**
	 * Obtained when the activity object is built; diverDown writes the flag-alpha status through
	 * it.
	 */
	AppPreferences prefs = AppPreferences.getInstance();

	private void initializeView() {
		jalmeRiaMapLayout = (JalmeRiaMapLayout) findViewById(R.id.jalmeriaMap);
		mapTypeBtnContainer = (RadioGroup) findViewById(R.id.mapTypeBtnContainer);
		tapMapToGetInfoPanel = (TextView) findViewById(R.id.tapMapToGetInfoPanel);
		categorySelectorContainer = (LinearLayout) findViewById(R.id.categorySelectorContainer);

	}

	@Override
	public void doSetContentView() {
		setContentView(R.layout.flag_alpha_layout);
	}

	/**
	 * Hides the map-type buttons, the tap-for-info panel and the category selector, and sets the
	 * selector's bottom margin to 100 dp converted to pixels.
	 */
	@Override
	public void doCreate(Bundle savedInstanceState) {
		initializeView();
		flurryEvent = "FlagAlphaScreen";

		jalmeRiaMapLayout.showTapMapInfoPanel();
		jalmeRiaMapLayout.setCategorySelectorBottomMarginTo(DelphinusApplication.getPixelsFromDp(100));

		mapTypeBtnContainer.setVisibility(View.GONE);
		tapMapToGetInfoPanel.setVisibility(View.GONE);
		categorySelectorContainer.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (jalmeRiaMapLayout != null) {
			jalmeRiaMapLayout.resume();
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
	public boolean doOnNavigationItemSelected(int itemPosition, long itemId) {
		return false;
	}

	@Override
	public boolean doCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public void doOnRestoreInstanceState(Bundle savedInstanceState) {
	}

	@Override
	protected boolean doOnBackPressed() {
		return false;
	}

	@Override
	public void onMapReady(final GoogleMap googleMap) {
		// All data layers are turned off, so only the position pin and circle are drawn.
		jalmeRiaMapLayout.disableAllDataLayers();
		
		final JalmeRiaLocationClient jalmeRiaLocationClient = new JalmeRiaLocationClient(
				getApplicationContext());

		jalmeRiaLocationClient.connect(new JalmeRiaLocationClient.IOnConnectedAction() {

			@Override
			public void executeAction() {
				LocationRequest locationRequest = LocationRequest.create();
				
				// Zero intervals with a single update ask for one fix as soon as possible at high
				// accuracy.
				locationRequest.setInterval(0);
				locationRequest.setFastestInterval(0);
				locationRequest.setNumUpdates(1);
				locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
				
				jalmeRiaLocationClient.requestLocationUpdates(locationRequest,
						new LocationListener() {
							@Override
							public void onLocationChanged(Location location) {
								// The client is released as soon as the single fix arrives.
								jalmeRiaLocationClient.detach();
								jalmeRiaLocationClient.disconnect();

								googleMap.animateCamera(CameraUpdateFactory
										.newLatLngZoom(new LatLng(
												location.getLatitude(), location
														.getLongitude()),
												mapZoom));

								googleMap.addMarker(new MarkerOptions()
										.position(
												new LatLng(
														location.getLatitude(),
														location.getLongitude()))
										.draggable(false)
										.icon(BitmapDescriptorFactory.fromResource(R.drawable.flag_alpha_up_pin)));
								
								// Circle of 1000 metres radius around the fix, with no outline and
								// a mostly transparent fill (alpha 34 of 255).
								googleMap.addCircle(new CircleOptions()
								.center(
										new LatLng(
												location.getLatitude(),
												location.getLongitude()))
								.radius(1000)
								.strokeWidth(0)
								.fillColor(Color.argb(34, 0, 41, 156)));
							}
						});
			}
		});
	}

	@Override
	public boolean disableDropPinOnLocation() {
		return false;
	}
	
	/**
	 * Starts the location request, then at once stores the flag-alpha status as true and finishes
	 * without waiting. The ping is built later, when the fix reaches the listener, and uses the
	 * application context rather than the finished activity.
	 */
	public void diverDown(View v) {
		final JalmeRiaLocationClient jalmeRiaLocationClient = new JalmeRiaLocationClient(
				getApplicationContext());

		jalmeRiaLocationClient.connect(new JalmeRiaLocationClient.IOnConnectedAction() {

			@Override
			public void executeAction() {
				LocationRequest locationRequest = LocationRequest.create();
				
				locationRequest.setInterval(0);
				locationRequest.setFastestInterval(0);
				locationRequest.setNumUpdates(1);
				locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
				
				jalmeRiaLocationClient.requestLocationUpdates(locationRequest,
						new LocationListener() {
							@Override
							public void onLocationChanged(Location location) {
								jalmeRiaLocationClient.detach();
								jalmeRiaLocationClient.disconnect();
								
								// The ping state is the sum of three PingStateDecorator constants.
								RegisterOneTimePingTask ping = new RegisterOneTimePingTask(
										getApplicationContext(), location,
										PingStateDecorator.RAISE_FLAG_ALPHA + PingStateDecorator.FLAG_ALPHA_ACTIVE + PingStateDecorator.ALERT_MODE);
								ping.execute();

							}
						});
			}});
				
				prefs.setFlagAlphaStatus(true);
				
				finish();
			}
	
	/**
	 * Leaves without requesting a location or changing the stored status.
	 */
	public void cancelDiver(View v) {
		finish();
	}

	@Override
	protected boolean doInitialiseHelpScreen() {
		return true;
	}
	
}
