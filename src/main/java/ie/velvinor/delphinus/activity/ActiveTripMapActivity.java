/*
 * Shows an active trip on a map screen, with a header for the current position and help screens
 * for current, start, end and signal. The trip id and tracking mode come from the launching intent
 * on first start, or from the saved state after recreation, and are passed to the presenter. The
 * presenter redraws the trip when the map becomes ready, on each resume, and on each local
 * "trip_in_progress_report" broadcast. The receiver is registered only between onResume and
 * onPause. The nested listener, receiver and adapter hold weak references to the presenter,
 * inflater or activity.
 */
package ie.velvinor.delphinus.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.ui.assistant.AppAssistant;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.delphinus.ui.assistant.Screen;
import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.delphinus.view.ActionBarItemOnTapListener;
import ie.velvinor.jalmeria.widget.JalmeRiaMapLayout;

import java.lang.ref.WeakReference;

import jalmeria.R;

public class ActiveTripMapActivity
		extends DelphinusRoboSherlockMapActivity
		implements IActiveTripMapView, Assistable, ActionBarItemOnTapListener, JalmeRiaMapLayout.JalmeriaOnMapReadyListener {
	/**
	 * Key under which the help screen is registered with the assistant; initHelpScreen,
	 * displayHelp and clearAppAssistant must all use the same name.
	 */
	private static final String HELP_SCREEN_NAME = "activeMapScreen";
	
	/**
	 * Prefix put before every value the info window adapter prints.
	 */
	public final static String WHITESPACE = " ";

	ImageView pointIcon;
	TextView mapHeaderTitle;
	TextView mapHeaderAddress;
	TextView mapHeaderCoords;
	
	TripDAO tripDAO;
	/**
	 * Built in the field initializer, so it already exists when the constructor body hands it to
	 * the base class as mapTypePresenter.
	 */
	ActiveTripMapPresenter activeTripMapPresenter = new ActiveTripMapPresenter(this);
	private View encWarningContainer;


	// To be passed in
	String tripId;
	/**
	 * True selects track-only mode, which changes the event name in doCreate and keeps only the
	 * first section of the help screen.
	 */
	private boolean isTrackingMode;

	private MapHelper mapHelper;
	
	/**
	 * Read from an integer resource in initializeResources and passed to the presenter as the
	 * in-app zoom level.
	 */
	private int mapZoom;

	private LocalBroadcastManager localBroadcastManager;
	private LocationUpdateReceiver locationUpdateReceiver;

	private AppAssistant assistant;
	private View helpBackground;
	private RelativeLayout rootLayout;
	private JalmeRiaMapLayout jalmeRiaMapLayout;

	public ActiveTripMapActivity() {
		super();
		mapTypePresenter = activeTripMapPresenter;
	}

	/**
	 * The lookups find views in active_trip_map_layout, so they are only useful once
	 * doSetContentView has set that layout.
	 */
	private void initializeView() {
		pointIcon = (ImageView) findViewById(R.id.pointIcon);
		mapHeaderTitle = (TextView) findViewById(R.id.mapHeaderTitle);
		mapHeaderAddress = (TextView) findViewById(R.id.mapHeaderAddress);
		mapHeaderCoords = (TextView) findViewById(R.id.mapHeaderCoords);
		helpBackground = findViewById(R.id.helpBackground);
		rootLayout = (RelativeLayout) findViewById(R.id.activeTripMapContainer);
		encWarningContainer = findViewById(R.id.encWarningContainer);
		jalmeRiaMapLayout = (JalmeRiaMapLayout) findViewById(R.id.jalmeriaMap);
	}
	
	private void initializeResources() {
		mapZoom = getResources().getInteger(R.integer.inAppMapZoom);
	}

	@Override
	public void doSetContentView() {
		setContentView(R.layout.active_trip_map_layout);
	}

	@Override
	public void doCreate(final Bundle savedInstanceState) {
		// Must come first, because the following lines use pointIcon, jalmeRiaMapLayout and the
		// header views.
		initializeView();
		initializeResources();
		tripDAO = TripDAO.getInstance();

		pointIcon.setImageResource(R.drawable.current_pos_sm);
		jalmeRiaMapLayout.showTapMapInfoPanel();
		mapHeaderTitle.setText(R.string.currentPositionTitle);

		// A fresh launch reads the intent extras, and a recreated activity reads the same keys
		// that onSaveInstanceState wrote. A missing tracking flag reads as false in both cases.
		if (savedInstanceState == null) {
			tripId = getIntent().getStringExtra("TRIP_ID_EXTRA");
			isTrackingMode = getIntent().getBooleanExtra("jalmeria.TRACKING_MODE_EXTRA", false);
		} else {
			tripId = savedInstanceState.getString("TRIP_ID_EXTRA");
			isTrackingMode = savedInstanceState.getBoolean("jalmeria.TRACKING_MODE_EXTRA");
		}
		if (isTrackingMode) {
			flurryEvent = "TrackOnlyIn-AppMapScreen";
		} else {
			flurryEvent = "SailPlanIn-AppMapScreen";
		}

		// The presenter gets its trip, mode, buttons and warning container here, but its map only
		// arrives later in onMapReady.
		activeTripMapPresenter.setTripId(tripId);
		activeTripMapPresenter.setIsTrackingMode(isTrackingMode);
		activeTripMapPresenter.setMapTypeButtons(satTypeBtn, rightMostTypeBtn);
		activeTripMapPresenter.setEncWarningContainer(encWarningContainer);
		jalmeRiaMapLayout.setInfoWindowAdapter(new ActiveTripMapInfoWindowAdapter(activeTripMapPresenter, getLayoutInflater()));

		activeTripMapPresenter.setInAppZoomLevel(mapZoom);
		
		mapHelper = new MapHelper(this);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		// The receiver is created once here, and onResume and onPause then register and unregister
		// that same instance.
		locationUpdateReceiver = new LocationUpdateReceiver(activeTripMapPresenter, jalmeRiaMapLayout);
		// Converts 40 dp to pixels for the category selector's bottom margin.
		jalmeRiaMapLayout.setCategorySelectorBottomMarginTo(DelphinusApplication.getPixelsFromDp(40.0F));
		initAppAssistant();
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// The click listener and the presenter's map are wired up only once the map is ready, and
		// renderTrip must follow setJalmeriaMap so the presenter has a map to draw on.
		jalmeriaMapInfoWindowClickListener = new ActiveTripMapOnInfoWindowClickListener(this);
		jalmeRiaMapLayout.setInfoWindowClickListener(jalmeriaMapInfoWindowClickListener);
		activeTripMapPresenter.setJalmeriaMap(jalmeRiaMapLayout);
		activeTripMapPresenter.renderTrip();
	}

	@Override
	public boolean disableDropPinOnLocation() { return false; }

	private void initAppAssistant() {
		DelphinusApplication application = (DelphinusApplication) getApplication();
		assistant = application.getAssistant();

	}

	/**
	 * The first section is always added, and sail-plan mode adds three more, so the screen has one
	 * section in tracking mode and four otherwise. displayHelp passes false for waitForLayout.
	 */
	private void initHelpScreen(boolean waitForLayout) {
		Screen screen = assistant.newScreen(HELP_SCREEN_NAME, this, helpBackground, rootLayout, waitForLayout)
				.addSectionWithStringAndImage(null, R.string.inappmap_current, R.drawable.inappmap_current);
		if (!isTrackingMode) {
			screen
					.addSectionWithStringAndImage(null, R.string.inappmap_start, R.drawable.inappmap_start)
					.addSectionWithStringAndImage(null, R.string.inappmap_end, R.drawable.inappmap_end)
					.addSectionWithStringAndImage(null, R.string.inappmap_signal, R.drawable.inappmap_signal);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws on every resume, which picks up reports broadcast while the receiver was
		// unregistered.
		activeTripMapPresenter.renderTrip();
		// The null checks cover the case where doCreate did not get far enough to assign these
		// fields.
		if (localBroadcastManager != null) {
			localBroadcastManager.registerReceiver(locationUpdateReceiver, new IntentFilter("trip_in_progress_report"));
		}
		if (jalmeRiaMapLayout!=null)	{
			jalmeRiaMapLayout.resume();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (localBroadcastManager != null) {
			// Pairs with the registration in onResume, so each resume and pause adds and removes
			// the receiver exactly once.
			localBroadcastManager.unregisterReceiver(locationUpdateReceiver);
		}
		if (jalmeRiaMapLayout!=null)	{
			jalmeRiaMapLayout.pause();
		}
	}
	
	@Override
	public boolean doOnNavigationItemSelected(final int itemPosition, final long itemId) {
		return false;
	}

	@Override
	public boolean doCreateOptionsMenu(final Menu menu) {
		return true;
	}

	@Override
	public void doOnRestoreInstanceState(final Bundle savedInstanceState) {
	}

	@Override
	protected void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		// Writes the same two keys that doCreate reads back when savedInstanceState is not null.
		outState.putString("TRIP_ID_EXTRA", tripId);
		outState.putBoolean("jalmeria.TRACKING_MODE_EXTRA", isTrackingMode);
	}

	// INTERFACE METHODS
	
	public ProgressDialog getProgressDialog(int message) {
		// The dialog is returned without being shown, so showing and dismissing it is up to the
		// caller.
		ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setMessage(getString(message));
		return progressDialog;
	}
	
	public void handleError() {
		// Cannot be cancelled, so the only way out is OK, which dismisses the dialog and finishes
		// the activity and leaves no map with unloaded data on screen.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(R.string.loadDataInAppMapErrorMessage).setTitle(R.string.loadDataInAppMapErrorTitle).setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
						finish();
					}
				}).setCancelable(false);

		Dialog dialog = builder.create();
		dialog.show();
	}
	
	public void showNoPingsMessage() {
		// Unlike handleError, OK only dismisses the dialog and the map stays open.
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(R.string.inAppMapNoPingDataMessage).setTitle(R.string.inAppMapNoPingDataTitle).setPositiveButton(R.string.OK,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int which) {
						dialog.dismiss();
					}
				});

		Dialog dialog = builder.create();
		dialog.show();
	}
	
	public void updateMapHeader(LatLng latestLatLng) {
		// Fills the address and coordinates header views for the given position through MapHelper.
		mapHelper.displayLatLonProperties(latestLatLng, mapHeaderAddress, mapHeaderCoords, null);
	}

	public void displayHelp() {
		// The help screen is rebuilt and shown only when it is not already showing, so repeated
		// requests do not stack it.
		if (!assistant.isScreenShowing(HELP_SCREEN_NAME)) {
			initHelpScreen(false);
			assistant.show(HELP_SCREEN_NAME);
		}
	}

	@Override
	public boolean onActionBarItemTap() {
		// Returns true only when the warning is GONE. When it is VISIBLE or INVISIBLE the tap is
		// reported as not handled.
		boolean actionTap = false;
		if (encWarningContainer.getVisibility() == View.GONE) {
			actionTap = true;
		}
		return actionTap;
	}

	@Override
	protected void clearAppAssistant() {
		if (assistant != null) {
			assistant.removeScreen(HELP_SCREEN_NAME);
		}
	}

	@Override
	public boolean ignoreNullUser() {
		return false;
	}

	@Override
	protected boolean doOnBackPressed() {
		return jalmeRiaMapLayout.doOnBackPressed();
	}

	public void dismissEncWarning(View view) {
		// Acts only when the warning is visible. The stored flag's key includes tripId, so
		// dismissing the warning applies to this trip alone.
		if (encWarningContainer.getVisibility() == View.VISIBLE) {
			AppPreferences appPref = AppPreferences.getInstance();
			appPref.put("jalmeria.PREFS_ENC_WARNING_SHOW_ACTIVE_TRIP_" + tripId, true);
			encWarningContainer.setVisibility(View.GONE);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaches the presenter and then destroys the map layout, after the base class's own
		// teardown.
		activeTripMapPresenter.detach();
		if (jalmeRiaMapLayout!=null) {
			jalmeRiaMapLayout.destroy();
		}
	}

	@Override
	protected boolean doInitialiseHelpScreen() {
		return true;
	}

	/**
	 * A static class, so it does not hold the activity. The presenter is held weakly and the map
	 * layout strongly.
	 */
	private static class LocationUpdateReceiver extends  BroadcastReceiver {
		private WeakReference<ActiveTripMapPresenter> activeTripMapPresenterWeakReference;
		private JalmeRiaMapLayout jalmeRiaMapLayoutReference;

		public LocationUpdateReceiver(ActiveTripMapPresenter activeTripMapPresenter, JalmeRiaMapLayout jalmeRiaMapLayout) {
			this.activeTripMapPresenterWeakReference = new WeakReference<>(activeTripMapPresenter);
			this.jalmeRiaMapLayoutReference = jalmeRiaMapLayout;
		}

		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Each broadcast redraws the trip if the presenter is still reachable, then redraws
			// the flag alpha on the map layout.
			if (activeTripMapPresenterWeakReference.get() != null) {
				activeTripMapPresenterWeakReference.get().renderTrip();
			}
			if (jalmeRiaMapLayoutReference!=null) {
				jalmeRiaMapLayoutReference.reDrawFlagAlpha();
			}
		}
	}

	/**
	 * Hides the header placeholder when an info window is clicked, and showOnBack makes it visible
	 * again.
	 */
	private static final class ActiveTripMapOnInfoWindowClickListener implements JalmeRiaMapLayout.JalmeriaMapInfoWindowClickListener {
		private WeakReference<ActiveTripMapActivity> activeTripMapActivityWeakReference;

		public ActiveTripMapOnInfoWindowClickListener(ActiveTripMapActivity activeTripMapActivity) {
			this.activeTripMapActivityWeakReference = new WeakReference<>(activeTripMapActivity);
		}

		@Override
		public boolean onInfoWindowClick(final Marker marker) {
			if (activeTripMapActivityWeakReference.get()!=null) {
				ActiveTripMapActivity activeTripMapActivity = activeTripMapActivityWeakReference.get();
				View mapHeaderPlaceHolder = activeTripMapActivity.findViewById(R.id.mapHeaderPlaceholder);
				mapHeaderPlaceHolder.setVisibility(View.GONE);
			}
			// Returns false in every case, including when the activity has already been collected.
			return false;
		}

		@Override
		public void showOnBack() {
			ActiveTripMapActivity activeTripMapActivity = activeTripMapActivityWeakReference.get();
			View mapHeaderPlaceHolder = activeTripMapActivity.findViewById(R.id.mapHeaderPlaceholder);
			mapHeaderPlaceHolder.setVisibility(View.VISIBLE);
		}
	}

	private static final class ActiveTripMapInfoWindowAdapter implements JalmeRiaMapLayout.JalmeriaMapInfoWindowAdapter {
		private WeakReference<ActiveTripMapPresenter> activeTripMapPresenterWeakReference;
		private WeakReference<LayoutInflater> layoutInflaterWeakReference;

		public ActiveTripMapInfoWindowAdapter(ActiveTripMapPresenter activeTripMapPresenter, LayoutInflater layoutInflater) {
			this.activeTripMapPresenterWeakReference = new WeakReference<>(activeTripMapPresenter);
			this.layoutInflaterWeakReference = new WeakReference<>(layoutInflater);
		}

		@Override
		public View getInfoWindow(final Marker marker) {
			View v = null;
			// Only a marker titled "CURRENT_POSITION" gets a custom view, built from the
			// presenter's current position ping. Every other marker, including one with a null
			// title, gets null.
			if (marker.getTitle() != null && marker.getTitle().equals("CURRENT_POSITION")) {
				SinglePing currentPositionPing = activeTripMapPresenterWeakReference.get().getCurrentPositionPing();
				v = layoutInflaterWeakReference.get().inflate(R.layout.marker_info_window, null);
				TextView speed = (TextView) v.findViewById(R.id.dataFieldValue4);
				TextView heading = (TextView) v.findViewById(R.id.heading);
				TextView signal = (TextView) v.findViewById(R.id.signal);
				TextView latestPingTime = (TextView) v.findViewById(R.id.latestPingTime);
				TextView hAcc = (TextView) v.findViewById(R.id.hAcc);
				// Each field is the space prefix plus a value formatted by MapHelper. For example,
				// speed shows " " followed by printSpeed of the ping's speed.
				speed.setText(ActiveTripMapActivity.WHITESPACE + MapHelper.printSpeed(currentPositionPing.getSpeed()));
				heading.setText(ActiveTripMapActivity.WHITESPACE + MapHelper.printHeading(currentPositionPing.getHeading()));
				signal.setText(ActiveTripMapActivity.WHITESPACE + MapHelper.printSignal(currentPositionPing.getSignal()));
				latestPingTime.setText(ActiveTripMapActivity.WHITESPACE + MapHelper.printDateTime(currentPositionPing.getDateTime()));
				hAcc.setText(ActiveTripMapActivity.WHITESPACE + MapHelper.printHAcc(currentPositionPing.getHorizontalAccuracy()));
			}
			return v;
		}

		@Override
		public View getInfoContents(final Marker marker) {
			// Always null, so this adapter supplies content only through getInfoWindow.
			return null;
		}

	}

}
