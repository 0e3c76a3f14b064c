/*
 * Runs a multi-page sail plan wizard on a ViewFlipper whose pages run from trip details, through
 * the ICES page, the start point, waypoint and end point map pages and an optional checklist, to a
 * confirmation page. The Next button checks the current page, copies form values into the shared
 * Trip, saves it to AppPreferences and moves on. Back presses reverse the flow through
 * manageActivityOnBackPressed. Long presses on the Google map move the start, waypoint or end
 * marker, depending on the page shown. Set Sail shows a liability dialog, commits pending trip
 * data, creates the trip with CreateTripTask, and then starts TrackTripService and
 * TripInProgressActivity.
 */
package ie.velvinor.delphinus.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;
import android.widget.ViewFlipper;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.Category;
import ie.velvinor.delphinus.domain.CreateTripResponse;
import ie.velvinor.delphinus.domain.CustomChecklistItem;
import ie.velvinor.delphinus.domain.ETA;
import ie.velvinor.delphinus.domain.InvalidTripDetailsException;
import ie.velvinor.delphinus.domain.Item;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.TripPoint;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.domain.Vessel;
import ie.velvinor.delphinus.domain.VesselChecklist;
import ie.velvinor.delphinus.location.JalmeRiaLocationClient;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.services.TrackTripService;
import ie.velvinor.delphinus.task.CommitPendingTripDataTask;
import ie.velvinor.delphinus.task.CreateTripTask;
import ie.velvinor.delphinus.task.TripServicesHttpErrorHandler;
import ie.velvinor.delphinus.ui.assistant.AppAssistant;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.delphinus.ui.assistant.IAfterLastHelpDialogDisplayedCommand;
import ie.velvinor.delphinus.ui.assistant.Screen;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.delphinus.util.SpannableUtils;
import ie.velvinor.delphinus.view.ActionBarItemOnTapListener;
import ie.velvinor.delphinus.view.PageIndicator;
import ie.velvinor.delphinus.view.TitledDatePickerDialog;
import ie.velvinor.delphinus.view.TitledTimePickerDialog;
import ie.velvinor.delphinus.view.TypefacedTextView;
import ie.velvinor.jalmeria.activities.ManageContactActivity;
import ie.velvinor.jalmeria.activities.ManageVesselsWebActivity;
import ie.velvinor.jalmeria.activities.JalmeRiaActivity;
import ie.velvinor.jalmeria.domain.Activity;
import ie.velvinor.jalmeria.flurry.FlurryAgentUtils;
import ie.velvinor.jalmeria.widget.ActivityTypeAdapter;
import ie.velvinor.jalmeria.widget.JalmeRiaMapLayout;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;
import org.springframework.http.HttpStatus;

import jalmeria.R;

/**
 * Implements the view interfaces its presenters work through, so JalmeRiaModePresenter,
 * ChecklistPresenter and the map layout call back into this activity for vessel selection,
 * checklist data, pager animation and map readiness.
 */
@SuppressLint ({"NewApi","NewApi", "NewApi", "NewApi", "NewApi"})
public class TripCreationActivity extends DelphinusRoboSherlockMapActivity
	implements
        Assistable,
        IJalmeRiaModeView,
        ActionBarItemOnTapListener,
        IChecklistView,
        JalmeRiaMapLayout.JalmeriaOnMapReadyListener {

    // The page constants are child indexes in the ViewFlipper, and their order matters. Code
    // compares them with > and <, so "> TRIP_DETAILS and < TRIP_CONFIRMATION" means pages 1 to 5,
    // the pages that show the map.
    private static final int TRIP_DETAILS = 0;
    private static final int TRIP_MANAGE_ICES = 1;
    private static final int TRIP_START_POINT = 2;
	private static final int TRIP_WAYPOINT = 3;
    private static final int TRIP_END_POINT = 4;
    private static final int TRIP_CHECKLIST = 5;
	private static final int TRIP_CONFIRMATION = 6;

	// Keys for the assistant's help screens. initAssistantForScreen compares these with ==, so
	// callers must pass these constants themselves and not equal strings built elsewhere.
	private static final String HELP_SCREEN_TRIP_CREATION_DETAILS = "tripCreationDetails";
	private static final String HELP_SCREEN_TRIP_CREATION_MANAGE_ICES = "tripManageIces";
	private static final String HELP_SCREEN_TRIP_CREATION_EDIT_ICES = "tripIces";
	private static final String HELP_SCREEN_TRIP_CREATION_START_POINT = "tripCreationStartPoint";
	private static final String HELP_SCREEN_TRIP_CREATION_WAYPOINT = "tripCreationWaypoint";
	private static final String HELP_SCREEN_TRIP_CREATION_END_POINT = "tripCreationEndPoint";
	private static final String HELP_SCREEN_TRIP_CREATION_CHECKLIST = "tripCreationChecklist";
	private static final String HELP_SCREEN_TRIP_CREATION_CONFIRMATION = "tripCreationConfirmation";
	private ScrollView confirmationScrollView;
    private View nextContainer;
    private View setSailContainer;
    private TextView vesselNameTV;
	
    private ScrollView detailScroller;
    private RelativeLayout pagerPanel;
    private View helpBackground;
    private View messageDialogView;
    private AppPreferences prefs;
    private AppAssistant assistant;

    private View encWarningContainer;
    private ViewFlipper flipper;
    private TextView timeTV;
	private TextView dateTV;

    private View modeWarningContainer;
    private TextView modeWarningMessage;

    private Spinner vesselNameSP;
    private Spinner tripTypeSP;
    
    // Default soul counts, read as strings from resources in initializeResources and handed to the
    // presenter, which uses them as starting values.
    private String initialAdultCount, initialChildCount;
    private TextView adultCountTV, childCountTV;
    private ImageButton adultMinusBT, adultPlusBT, childPlusBT, childMinusBT;
    private Button nextButton, continueButton;
    
	// The trip being built. restoreTrip loads it from preferences, populateTrip and the point
	// setters change it, and prefs.setTrip writes it back as pages change.
	private Trip trip;
	
	private RelativeLayout rootLayout;
	// ETA being edited. populateFields creates it, the time and date pickers change fields in
	// place, and populateTrip checks it against the clock.
	private Calendar eta;
	private SimpleDateFormat formatter;
	// Records which animation pair is set on the flipper, so the animations are swapped only when
	// the direction of travel changes.
	private boolean forward = false;
	// True while a flip animation runs. The Next button is disabled then, and back presses are
	// ignored until the animation ends.
	private boolean flipping = false;
	private Animation inForwardAnimation, inBackwardAnimation;
	private Animation outForwardAnimation, outBackwardAnimation;
	private MapHelper mapHelper;
	private TextView startPointCoordsTV,
                     startPointAddressTV;
	private TextView endPointCoordsTV,
    				 endPointAddressTV;
	private TextView waypointCoordsTV,
                     waypointAddressTV;
	// Map-side copies of the trip points, used to place markers and centre the camera. They are
	// kept apart from the TripPoint objects inside trip.
	private LatLng startPoint,
                   endPoint,
				   waypoint;
	private int mapZoom;
	private Button waypointRemoveBT;
	private TextView longPressPrompt;
	private String longPressStartMessage;
	private String longPressWayMessage;
	private String longPressEndMessage;
	private String defaultZoomLevel;
	// False until the user long-presses an end point. While false and equal to the start point,
	// the end point follows the start point when it moves.
	private boolean endPointSet = false;
	// Whether a waypoint has been placed. The first placement fades the remove button in, and
	// removeWaypoint resets it.
	private boolean waypointSet = false;
	private PageIndicator pageIndicator;
	private boolean userHasWeatherFeature;
	private String	welcomeTextTemplate;
    private Dialog welcomeMessageAlertDialog;
    private String startingTripDialogMessage;
    private Marker startPointMarker;
	private Marker endPointMarker;
	private Marker wayPointMarker;
	private boolean userHasChecklistFeature;
	// Spinner position of the selected vessel, passed back to the presenter when the spinner is
	// rebuilt. onActivityResult sets it to -1 on a cancelled result.
	private int currentSelectedVesselIdx = 0;
	private Dialog unableToCaptureLocationDialog;

    // Map long-click handler. It holds the activity only through a WeakReference, so the map's
    // listener does not keep a destroyed activity reachable.
    private static final class SailPlanMapOnLongClickListener implements GoogleMap.OnMapLongClickListener{
        private WeakReference<TripCreationActivity> tripCreationActivityWeakReference;

        public SailPlanMapOnLongClickListener(TripCreationActivity tripCreationActivity) {
            this.tripCreationActivityWeakReference = new WeakReference<TripCreationActivity>(tripCreationActivity);
        }

        @Override
        public void onMapLongClick(final LatLng latLng) {
            // Does nothing once the activity has been collected. Otherwise the work is posted to
            // the UI thread, and the page on display decides which point moves.
            if(this.tripCreationActivityWeakReference.get()!=null){
                tripCreationActivityWeakReference.get().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Start point page: it shows the address and coordinates of the pressed
                        // spot, moves the start marker, then calls updateStartPoint, which may
                        // drag the end point along.
                        if(tripCreationActivityWeakReference.get().flipper.getDisplayedChild()==TRIP_START_POINT) {
                            tripCreationActivityWeakReference.get().mapHelper.displayLatLonProperties(latLng, tripCreationActivityWeakReference.get().startPointAddressTV,
                                    tripCreationActivityWeakReference.get().startPointCoordsTV,
                                    tripCreationActivityWeakReference.get().trip.getStartPoint());
                            tripCreationActivityWeakReference.get().startPointMarker.setPosition(latLng);
                            tripCreationActivityWeakReference.get().updateStartPoint(latLng);
                        }
                        else if(tripCreationActivityWeakReference.get().flipper.getDisplayedChild()==TRIP_WAYPOINT) {
                            // The trip's waypoint is created on the first long press, so
                            // displayLatLonProperties has a TripPoint to fill.
                            if(tripCreationActivityWeakReference.get().trip.getWaypoint()==null)
                                tripCreationActivityWeakReference.get().trip.setWaypoint(new TripPoint());
                            tripCreationActivityWeakReference.get().mapHelper.displayLatLonProperties(latLng, tripCreationActivityWeakReference.get().waypointAddressTV,
                                    tripCreationActivityWeakReference.get().waypointCoordsTV,
                                    tripCreationActivityWeakReference.get().trip.getWaypoint());
                            // The remove button fades in only for the first placement; later
                            // presses just move the existing waypoint.
                            if(!tripCreationActivityWeakReference.get().waypointSet)
                                tripCreationActivityWeakReference.get().showWaypointRemoveButtonPanel();

                            // The waypoint marker is added on first use, with the same icon and
                            // anchor that initWaypoint uses.
                            if(tripCreationActivityWeakReference.get().wayPointMarker==null){
                                tripCreationActivityWeakReference.get().wayPointMarker = tripCreationActivityWeakReference.get().jalmeRiaMapLayout.getGoogleMap().addMarker(new MarkerOptions()
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.waypoint))
                                        .position(latLng)
                                        .anchor(0.55f, 0.77f));
                            }
                            tripCreationActivityWeakReference.get().wayPointMarker.setVisible(true);
                            tripCreationActivityWeakReference.get().wayPointMarker.setPosition(latLng);
                            tripCreationActivityWeakReference.get().updateWaypoint(latLng);
                        }
                        else if(tripCreationActivityWeakReference.get().flipper.getDisplayedChild()==TRIP_END_POINT) {
                            tripCreationActivityWeakReference.get().mapHelper.displayLatLonProperties(latLng, tripCreationActivityWeakReference.get().endPointAddressTV,
                                    tripCreationActivityWeakReference.get().endPointCoordsTV,
                                    tripCreationActivityWeakReference.get().trip.getEndpoint());
                            // Switches from the combined start/end icon to the end-only icon,
                            // because after this press the end point differs from the start point.
                            tripCreationActivityWeakReference.get().endPointMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.end_point));
                            tripCreationActivityWeakReference.get().endPointMarker.setPosition(latLng);
                            tripCreationActivityWeakReference.get().updateEndPoint(latLng);
                        }
                    }
                });

            }
        }
    }

    // Called once the start, end and waypoint markers exist, either at once from the last known
    // location or after the first location fix arrives.
    private interface IOverlaysReadyListener {
        void doOnOverlaysReady();
    }

    private JalmeRiaLocationClient mLocationClient;
    private LocationRequest mLocationRequest;
    private Handler locationTimeoutHandler;
    // Shown while initOverlays waits for a first fix. onPause dismisses it and cancels
    // locationTimeoutHandler's pending timeout.
    private ProgressDialog firstTimeLocationCaptureProgressDialog;
    // Kept so onDestroy can cancel the commit task if the activity goes away while it runs.
    private CommitPendingTripDataTask commitPendingTripDataTask;
    // Set when help for the details page is opened from displayHelp. The details help's after-last
    // listener then skips the remaining-trips toast and the mode warning.
    private boolean fromActionBarTap = false;

    // Runs once a vessel has been chosen. It restores the saved trip (populateFields relies on the
    // formatter from initScreen and on the vessel spinner for its selection), then sets up the
    // counters, animations, pickers and Next button. A NEW_USER_REGISTRATION extra skips the
    // welcome-message check and goes straight to the assistant.
    private ITripModeView.ITripModeViewCallback onVesselNameSetCallback = new ITripModeView.ITripModeViewCallback() {
		@Override
		public void doCallback() {
            TripCreationActivity.this.restoreTrip(prefs);

            jalmeRiaModePresenter.initSoulCounters();

			initAnimations();
            initETATimePicker();
			initETADatePicker();
			initNextButton();

            if (!getIntent().hasExtra("NEW_USER_REGISTRATION")) {
                showUserMessagesAndDialogs(true);
            }
            else {
                initAppAssistant(false);
            }
		}
    };
    // Created during field initialisation, so it already exists when the constructor assigns it to
    // mapTypePresenter.
    JalmeRiaModePresenter jalmeRiaModePresenter = new JalmeRiaModePresenter(this);
    private ChecklistPresenter checklistPresenter;
    private JalmeRiaMapLayout jalmeRiaMapLayout;
    TypefacedTextView tripType;
    TypefacedTextView adultNumber;
    TypefacedTextView childNumber;
    TypefacedTextView tripDate;
    TypefacedTextView tripETA;
    TypefacedTextView vesselName;


    // Field initialisers run before this body, so jalmeRiaModePresenter is already built when it
    // becomes the map type presenter.
    public TripCreationActivity() {
        mapTypePresenter = jalmeRiaModePresenter;
        checklistPresenter = new ChecklistPresenter(this);
    }

    // Must run after doSetContentView has set the trip_creation layout. vesselName is looked up
    // inside the flipper; every other view is looked up across the whole content view.
    private void initializeView() {
        flipper = (ViewFlipper) findViewById(R.id.tripCreationFlipper);
        vesselNameSP = (Spinner) findViewById(R.id.vesselNameSP);
        timeTV = (TextView) findViewById(R.id.etaTimeTV);
        dateTV = (TextView) findViewById(R.id.etaDateTV);
        nextButton = (Button) findViewById(R.id.nextButton);
        nextContainer = findViewById(R.id.nextContainer);
        setSailContainer = findViewById(R.id.set_sail_container);
        pageIndicator = (PageIndicator) findViewById(R.id.pageIndicator);
        vesselNameTV = (TextView) findViewById(R.id.txt_vesselName);
        adultCountTV = (TextView) findViewById(R.id.adultsTV);
        adultMinusBT = (ImageButton) findViewById(R.id.adultMinusBT);
        adultPlusBT = (ImageButton) findViewById(R.id.adultPlusBT);
        childCountTV = (TextView) findViewById(R.id.childrenTV);
        childPlusBT = (ImageButton) findViewById(R.id.childrenPlusBT);
        childMinusBT = (ImageButton) findViewById(R.id.childrenMinusBT);
        rootLayout = (RelativeLayout) findViewById(R.id.viewContainer);
        pagerPanel = (RelativeLayout) findViewById(R.id.pagerPanel);
        detailScroller = (ScrollView) findViewById(R.id.detailScroller);
        helpBackground = findViewById(R.id.helpBackground);
        confirmationScrollView = (ScrollView) findViewById(R.id.confirmationScroller);

        startPointCoordsTV = (TextView) findViewById(R.id.startPointCoordsTV);
        startPointAddressTV = (TextView) findViewById(R.id.startPointAddressTV);

        endPointCoordsTV = (TextView) findViewById(R.id.endPointCoordsTV);
        endPointAddressTV = (TextView) findViewById(R.id.endPointAddressTV);

        waypointCoordsTV = (TextView) findViewById(R.id.waypointCoordsTV);
        waypointAddressTV = (TextView) findViewById(R.id.waypointAddressTV);
        waypointRemoveBT = (Button) findViewById(R.id.waypointRemoveBT);

        longPressPrompt = (TextView) findViewById(R.id.longPressPrompt);

        encWarningContainer = findViewById(R.id.encWarningContainer);
        modeWarningContainer = findViewById(R.id.modeWarningContainer);
        modeWarningMessage = (TextView) findViewById(R.id.modeWarningMessage);
        jalmeRiaMapLayout = (JalmeRiaMapLayout) findViewById(R.id.jalmeriaMap);
        tripTypeSP = (Spinner) findViewById(R.id.tripTypeSP);

        vesselName = (TypefacedTextView)flipper.findViewById(R.id.vesselName);
        tripETA = (TypefacedTextView)findViewById(R.id.txt_eta);
        tripDate = (TypefacedTextView)findViewById(R.id.txt_date);
        adultNumber = (TypefacedTextView)findViewById(R.id.txt_adultCount);
        childNumber = (TypefacedTextView)findViewById(R.id.txt_childCount);
        tripType = (TypefacedTextView)findViewById(R.id.txt_tripType);
    }

	// Loads strings and the map zoom once. The soul counts stay strings because they go straight
	// into TextViews.
	private void initializeResources() {
		startingTripDialogMessage = getResources().getString(R.string.startingTripDialogMessage);
		longPressStartMessage = getResources().getString(R.string.longPressMapMessage);
		longPressWayMessage = getResources().getString(R.string.longPressWayMapMessage);
		longPressEndMessage = getResources().getString(R.string.longPressEndMapMessage);
		welcomeTextTemplate = getResources().getString(R.string.welcomeBodyMessage);
		mapZoom = getResources().getInteger(R.integer.inAppMapZoom);
		defaultZoomLevel = getResources().getString(R.string.defaultZoomLevel);
		initialAdultCount = getResources().getString(R.string.defaultAdultCount);
		initialChildCount = getResources().getString(R.string.defaultChildCount);
	}

	@Override
	public void doSetContentView() {
		setContentView(R.layout.trip_creation);
	}

	@Override
	public void doCreate(Bundle savedInstanceState) {
		prefs = AppPreferences.getInstance();

        initializeView();
		initializeResources();
		
		mapHelper = new MapHelper(this);

        flurryEvent = "SailPlanSetup:CreateNewTripScreen";
        flurryParameters = ImmutableMap.<String, String>builder()
                .put("Action", "Viewed")
                .put("Depth", "0")
                .build();

		// A user has a feature when getFeature returns non-null. The weather and checklist
		// presenters are set up only for users who have those features.
		userHasWeatherFeature = DelphinusApplication.getSignedInUser().getFeature("jalmeria.FEATURE_WEATHER") != null;
		if(userHasWeatherFeature)
            weatherPresenter.doOnCreate();
		
		userHasChecklistFeature = DelphinusApplication.getSignedInUser().getFeature("jalmeria.FEATURE_CHECKLIST") != null;
		if(userHasChecklistFeature)
            checklistPresenter.doOnCreate();

        initLocationServices();

        // The warning text is HTML, and LinkMovementMethod makes its links tappable.
        modeWarningMessage.setText(Html.fromHtml(getString(R.string.sailPlanModeWarningMessage)));
        modeWarningMessage.setMovementMethod(LinkMovementMethod.getInstance());
        modeWarningContainer.setVisibility(View.VISIBLE);

        // Hands the vessel spinner, soul counter widgets, pager panel and flipper to the
        // presenter, which manages them from then on.
        jalmeRiaModePresenter.setVesselNameSP(vesselNameSP);
        jalmeRiaModePresenter.setAdultCountTV(adultCountTV);
        jalmeRiaModePresenter.setAdultMinusBT(adultMinusBT);
        jalmeRiaModePresenter.setAdultPlusBT(adultPlusBT);
        jalmeRiaModePresenter.setInitialAdultCount(initialAdultCount);
        jalmeRiaModePresenter.setChildCountTV(childCountTV);
        jalmeRiaModePresenter.setChildMinusBT(childMinusBT);
        jalmeRiaModePresenter.setChildPlusBT(childPlusBT);
        jalmeRiaModePresenter.setInitialChildCount(initialChildCount);
        jalmeRiaModePresenter.setPagerPanel(pagerPanel);
        jalmeRiaModePresenter.setMainViewFlipper(flipper);
	}

    @Override
    protected void onPause() {
		super.onPause();
		
		if(firstTimeLocationCaptureProgressDialog!=null && firstTimeLocationCaptureProgressDialog.isShowing()){
			firstTimeLocationCaptureProgressDialog.dismiss();
            if(locationTimeoutHandler!=null)
                locationTimeoutHandler.removeCallbacksAndMessages(null);
		}
		
		if(unableToCaptureLocationDialog!=null && unableToCaptureLocationDialog.isShowing()){
			unableToCaptureLocationDialog.dismiss();
		}

        if(jalmeRiaMapLayout!=null)
            jalmeRiaMapLayout.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        connectAndInitScreen();
		
		if(jalmeRiaMapLayout.getGoogleMap()!=null)
			jalmeRiaMapLayout.getGoogleMap().setMyLocationEnabled(true);

        if(jalmeRiaMapLayout!=null)
            jalmeRiaMapLayout.resume();
	}

    // Only for a signed-in user. After the location client connects, on the UI thread: the start
    // point page rebuilds its markers, any later page calls initialiseIces, and the details page
    // runs initScreen to rebuild the vessel spinner.
    private void connectAndInitScreen(){
        final DelphinusApplication app = (DelphinusApplication) getApplication();
        if(DelphinusApplication.getSignedInUser()!=null){
            mLocationClient.connect(new JalmeRiaLocationClient.IOnConnectedAction() {
                @Override
                public void executeAction() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(flipper!=null && flipper.getDisplayedChild() == TRIP_START_POINT)
                                initialiseStartPoint();
                            else if(flipper!=null && flipper.getDisplayedChild() > TRIP_DETAILS)
                                initialiseIces();
                            else
                                initScreen();
                        }
                    });
                }
            });
        }
    }

	@Override
	public void onStart() {
		super.onStart();
		prefs.setFlagAlphaStatus(false);

		LocationManager manager = (LocationManager) getSystemService( Context.LOCATION_SERVICE );
		boolean gpsEnabled = manager.isProviderEnabled( LocationManager.GPS_PROVIDER );
		if ( !gpsEnabled ) {
			showEnableGpsDialog();
		}
	}

    // Builds a high-accuracy request that updates every 5 seconds and accepts updates as often as
    // every 1 second, and creates the location client used for all later fixes.
    private void initLocationServices() {
        // Create the LocationRequest object
        mLocationRequest = LocationRequest.create();
        // Set the update interval to 5 seconds
        mLocationRequest.setInterval(5000);
        // Use high accuracy
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        mLocationRequest.setFastestInterval(1000);
        mLocationClient = new JalmeRiaLocationClient(this);
    }

	@Override
	protected void onStop() {
        if(mLocationClient!=null)
            mLocationClient.disconnect();
		super.onStop();
	}

	// The date formatter must exist before populateFields and the date picker use it. It is built
	// from a resource pattern, so the format follows the locale resources.
	private void initScreen() {
		formatter = new SimpleDateFormat(getResources().getString(R.string.etaDateFormat));

		jalmeRiaModePresenter.initVesselNameSpinner(onVesselNameSetCallback, currentSelectedVesselIdx);
	}
	
	private void initialiseIces() {
	}

	// Assistant start-up that waits for layout before showing help.
	private void initAppAssistant(boolean showRemainingTripsDialog) {
		prepareForLayout(showRemainingTripsDialog, true);
	}

    // Fetches the shared assistant from the application, then asks the presenter to show the trip
    // creation view with these flags.
    private void prepareForLayout(boolean showRemainingTripsDialog, boolean waitForLayout) {
        assistant = ((DelphinusApplication) getApplication()).getAssistant();
        jalmeRiaModePresenter.showTripCreationView(showRemainingTripsDialog, waitForLayout);
    }

    // If the welcome message has been acknowledged for this version code, it goes straight to the
    // assistant. Otherwise it shows the welcome dialog, using the version code as the message id;
    // for version 42 the dialog later stores "MESSAGE_42".
    private void showUserMessagesAndDialogs(boolean initAppAssistant) {
        int versionCode = getVersion();

        if (prefs.acknowledgedWelcomeForVersion(versionCode)) {
            initAppAssistant(true);
        } else {
            showUpdateMessageDialog(String.valueOf(versionCode), initAppAssistant);
        }
    }

	// Returns 0 when the package lookup fails.
	public int getVersion(){
		int v = 0;
		try {
			v = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// well nothing to do
		}
		return v;
	}

    @Override
    public boolean doOnNavigationItemSelected(int itemPosition, long itemId) {
        return false;
    }

    @Override
	public boolean doCreateOptionsMenu(Menu menu) {
		return true;
	}

	// Restoring state reconnects location and sets up the page again, just as onResume does.
	@Override
	public void doOnRestoreInstanceState(Bundle savedInstanceState) {
		
		connectAndInitScreen();
	}

	// Each of the four flip animations disables the Next button while it runs and enables it at
	// the end, so Next and Back cannot start a second flip mid-animation.
	private void initAnimations() {
		inForwardAnimation = AnimationUtils.loadAnimation(this, R.anim.flipin_forward);
		inForwardAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				disableFlipping();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {	}
			
			@Override
			public void onAnimationEnd(Animation animation) {
                TripCreationActivity.this.enableFlipping();
			}
		});
		outForwardAnimation = AnimationUtils.loadAnimation(this, R.anim.flipout_forward);
		outForwardAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				disableFlipping();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {	}
			
			@Override
			public void onAnimationEnd(Animation animation) {
                TripCreationActivity.this.enableFlipping();
			}
		});
		inBackwardAnimation = AnimationUtils.loadAnimation(this, R.anim.flipin_backward);
		inBackwardAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				disableFlipping();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {	}
			
			@Override
			public void onAnimationEnd(Animation animation) {
                TripCreationActivity.this.enableFlipping();
			}
		});
		outBackwardAnimation = AnimationUtils.loadAnimation(this, R.anim.flipout_backward);
		outBackwardAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				disableFlipping();
			}
			@Override
			public void onAnimationRepeat(Animation animation) {	}
			@Override
			public void onAnimationEnd(Animation animation) {
				// The map is hidden again only after a backward flip that lands on the details
				// page, the only page that does not use it.
				if(flipper.getDisplayedChild() == TRIP_DETAILS) {
					jalmeRiaMapLayout.getMapView().setVisibility(View.INVISIBLE);
					enablePanPan();
				}
                TripCreationActivity.this.enableFlipping();
			}
		});
                	
	}

	// Re-enables Next and allows back navigation once an animation finishes.
	private void enableFlipping() {
        nextButton.setEnabled(true);
        flipping = false;
	}
	
	private void disableFlipping() {
        nextButton.setEnabled(false);
        flipping = true;
	}

	// Opens a 24-hour time picker seeded from eta. The chosen hour and minute are written into eta
	// in place, so the date part stays as it was.
	private void initETATimePicker() {
        timeTV.setOnClickListener(new View.OnClickListener() {

            @Override
			public void onClick(View view) {
                FlurryAgentUtils.logEvent("ETAPickerButton",
                        ImmutableMap.<String, String>builder()
                            .put("Action", "Pressed")
                            .put("CurrentScreen", flurryEvent)
                            .build());

                TitledTimePickerDialog timeDialog = new TitledTimePickerDialog(
                        TripCreationActivity.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
                                eta.set(Calendar.HOUR_OF_DAY, hours);
                                eta.set(Calendar.MINUTE, minutes);
                                timeTV.setText(DateTimeFormatter.formatTime(hours, minutes));
                            }
                        },
                        eta.get(Calendar.HOUR_OF_DAY),
                        eta.get(Calendar.MINUTE), true,
                        getResources().getString(R.string.etaTimePrompt)
                );
                timeDialog.show();
			}
		});
	}

    // Opens a date picker seeded from eta. The chosen year, month and day replace the date while
    // the time is kept. Calendar months are zero-based, like the picker's.
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void initETADatePicker() {
        dateTV.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                FlurryAgentUtils.logEvent("ETAPickerButton",
                        ImmutableMap.<String, String>builder()
                                .put("Action", "Pressed")
                                .put("CurrentScreen", flurryEvent)
                                .build());

                TitledDatePickerDialog datePicker = new TitledDatePickerDialog(
                        TripCreationActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker datePicker, int yearPicked, int monthOfYear, int dayOfMonth) {
                                eta.set(yearPicked, monthOfYear, dayOfMonth);
                                dateTV.setText(formatter.format(eta.getTime()));

                            }
                        },
                        eta.get(Calendar.YEAR),
                        eta.get(Calendar.MONTH),
                        eta.get(Calendar.DAY_OF_MONTH),
                        getResources().getString(R.string.etaDatePrompt)
                );

                // setMinDate exists only above SDK 10. The minimum is one second before now, so
                // earlier days cannot be picked.
                if (android.os.Build.VERSION.SDK_INT > 10) {
                    datePicker.getDatePicker().setMinDate(new Date().getTime() - 1000);
                }
                datePicker.show();
            }
        });
	}

    // Rebuilds the trip type spinner from the activities allowed for the vessel type. The array is
    // sized to the list, so toArray fills that same array.
    private void setTripActivitySpinner(String vesselType) {
		
		List<Activity> activityList = DelphinusApplication.getActivitiesForVesselType(vesselType);
		Activity activities[] = new Activity[activityList.size()];
        ActivityTypeAdapter activityAdapter = new ActivityTypeAdapter(this, R.layout.spinner_item, activityList.toArray(activities));

		tripTypeSP.setAdapter(activityAdapter);
		activityAdapter.notifyDataSetChanged();
	}

	// The Next button drives all forward navigation. It checks the current page, updates trip and
	// moves the flipper and page indicator in step.
	private void initNextButton() {
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FlurryAgentUtils.logEvent("NextButton",
                        ImmutableMap.<String, String>builder()
                                .put("Action", "Pressed")
                                .put("CurrentScreen", flurryEvent)
                                .build());

                // Nothing happens on the last page; the confirmation page starts the trip with the
                // Set Sail button instead.
                if(pageIndicator.hasNext()) {
                    try {

                        // A start point is required before leaving the start point page.
                        if(flipper.getDisplayedChild() == TRIP_START_POINT && trip.getStartPoint() == null){
                            showDialog(getString(R.string.startPointRequiredMessage), getString(R.string.startPointRequiredTitle), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                            return;
                        }

                        // While the ENC warning is visible on the start point page, Next does
                        // nothing until the warning is dismissed.
                        if (flipper.getDisplayedChild() == TRIP_START_POINT && encWarningContainer.getVisibility() == View.VISIBLE) {
                           return;
                        }

                        if (flipper.getDisplayedChild() == TRIP_END_POINT && trip.getEndpoint() == null) {
                            showDialog(getString(R.string.endPointRequiredMessage), getString(R.string.endPointRequiredTitle), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.dismiss();
                                }
                            });
                        } else {
                            // Leaving the details page copies the form into trip. populateTrip
                            // throws on a bad ETA, vessel or adult count, which skips the page
                            // change, and then the map is shown for the map pages.
                            if (flipper.getDisplayedChild() == TRIP_DETAILS) {
                                populateTrip(trip);
                                jalmeRiaMapLayout.getMapView().setVisibility(View.VISIBLE);
                                disablePanPan();
                            }
                            // The ICES page cannot be left until the signed-in user has a valid
                            // emergency contact.
                            if (flipper.getDisplayedChild() == TRIP_MANAGE_ICES && !DelphinusApplication.getSignedInUser().hasValidEmergencyContact()) {
                                showIceRequiredDialog();
                            } else {

                                // Sets forward animations only when the last move was backward, so
                                // repeated Next presses keep the animations already set.
                                if (!forward) {
                                    forward = true;
                                    flipper.setInAnimation(inForwardAnimation);
                                    flipper.setOutAnimation(outForwardAnimation);
                                }

                                // Without the checklist feature the checklist page is skipped
                                if (flipper.getDisplayedChild() == TRIP_END_POINT && !userHasChecklistFeature) {
                                    // Jumps from the end point straight to the confirmation index,
                                    // passing over the checklist child, while the page indicator
                                    // moves only one step.
                                    flipper.setDisplayedChild(TRIP_CONFIRMATION);
                                    pageIndicator.next();
                                } else if (flipper.getDisplayedChild() == TRIP_END_POINT && userHasChecklistFeature) {
                                    pageIndicator.next();
                                    animatePagerPanel(false);
                                    flipper.showNext();
                                    FlurryAgentUtils.logEvent("SailPlanSetup:CheckListScreen",
                                            ImmutableMap.<String, String>builder()
                                                    .put("Action", "Viewed")
                                                    .put("Depth", "6")
                                                    .build());
                                    checklistPresenter.loadChecklists(trip.getVesselReferenceId(), trip.getVesselName());
                                }
                                else { flipper.showNext();
                                    pageIndicator.next();
                                }

                                // Logs an analytics event for the page just reached. The start
                                // point page also builds its markers, and the map pages set the
                                // long-press prompt text.
                                switch (flipper.getDisplayedChild()) {
                                    case TRIP_MANAGE_ICES:
                                        FlurryAgentUtils.logEvent("SailPlanSetup:EmergencyContactScreen",
                                                ImmutableMap.<String, String>builder()
                                                        .put("Action", "Viewed")
                                                        .put("Depth", "1")
                                                        .build());
                                        break;
                                    case TRIP_START_POINT:
                                        FlurryAgentUtils.logEvent("SailPlanSetup:StartPointScreen",
                                                ImmutableMap.<String, String>builder()
                                                        .put("Action", "Viewed")
                                                        .put("Depth", "2")
                                                        .build());
                                        initialiseStartPoint();
                                        break;
                                    case TRIP_WAYPOINT:
                                        FlurryAgentUtils.logEvent("SailPlanSetup:WaypointScreen",
                                                ImmutableMap.<String, String>builder()
                                                        .put("Action", "Viewed")
                                                        .put("Depth", "3")
                                                        .build());
                                        longPressPrompt.setText(longPressWayMessage);
                                        break;
                                    case TRIP_END_POINT:
                                        FlurryAgentUtils.logEvent("SailPlanSetup:EndPointScreen",
                                                ImmutableMap.<String, String>builder()
                                                        .put("Action", "Viewed")
                                                        .put("Depth", "4")
                                                        .build());
                                        longPressPrompt.setText(longPressEndMessage);
                                        break;
                                    case TRIP_CONFIRMATION:
                                        FlurryAgentUtils.logEvent("SailPlanSetup:StartTripScreen",
                                                ImmutableMap.<String, String>builder()
                                                        .put("Action", "Viewed")
                                                        .put("Depth", "5")
                                                        .build());
                                        break;
                                }

                                // The start point page is skipped here because
                                // initialiseStartPoint saves and updates the map itself, possibly
                                // after a location fix. Other pages save the trip and refresh the
                                // map; the confirmation page fills the summary instead.
                                if (flipper.getDisplayedChild() != TRIP_START_POINT) {
                                    if (flipper.getDisplayedChild() != TRIP_CONFIRMATION) {
                                        prefs.setTrip(trip);
                                        updateMap();
                                    } else {
                                        prepareToStartTrip();
                                    }
                                }
                            }
                        }
                    } catch (InvalidTripDetailsException e) {
                        displayError(e.getMessage(), e.getTitle());
                    }
                }
            }
        });
	}

    // Markers are created only once. The first time, initOverlays may wait for a location fix
    // before the prompt is shown, the trip saved and the map updated; later visits do those steps
    // at once.
    private void initialiseStartPoint() {
        if(startPointMarker == null){
            initOverlays(new IOverlaysReadyListener() {
                @Override
                public void doOnOverlaysReady() {
                    longPressPrompt.setText(longPressStartMessage);
                    longPressPrompt.setVisibility(View.VISIBLE);

                    prefs.setTrip(trip);
                    updateMap();
                }
            });
        }else {

            longPressPrompt.setText(longPressStartMessage);
            longPressPrompt.setVisibility(View.VISIBLE);

            prefs.setTrip(trip);
            updateMap();
        }
    }

    @Override
    protected void clearAppAssistant() {
        if(assistant!=null) {
            assistant.removeScreen(HELP_SCREEN_TRIP_CREATION_DETAILS);
            assistant.removeScreen(HELP_SCREEN_TRIP_CREATION_MANAGE_ICES);
            assistant.removeScreen(HELP_SCREEN_TRIP_CREATION_EDIT_ICES);
            assistant.removeScreen(HELP_SCREEN_TRIP_CREATION_START_POINT);
            assistant.removeScreen(HELP_SCREEN_TRIP_CREATION_WAYPOINT);
            assistant.removeScreen(HELP_SCREEN_TRIP_CREATION_END_POINT);
            assistant.removeScreen(HELP_SCREEN_TRIP_CREATION_CONFIRMATION);
            assistant.removeScreen(HELP_SCREEN_TRIP_CREATION_CHECKLIST);
        }
    }

    @Override
    public boolean ignoreNullUser() {
        return false;
    }


    // Opens the vessel management web page at the checklist for the selected vessel. A RESULT_OK
    // for request code 10999 reloads the checklists in onActivityResult.
    public void editChecklist(View theView) {
        Intent intent = new Intent(this, ManageVesselsWebActivity.class);
        intent.putExtra("jalmeria.EXTRA_CHECKLIST_PAGE", true);
        intent.putExtra("jalmeria.EXTRA_VESSEL_ID", ((Vessel)vesselNameSP.getSelectedItem()).getReferenceId());
        startActivityForResult(intent, 10999);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        initMap(googleMap);
    }

    @Override
    public boolean disableDropPinOnLocation() {
        return true;
    }

    @Override
    public void prepareToStartTrip() {
		
		jalmeRiaMapLayout.getMapView().setVisibility(View.INVISIBLE);
		enablePanPan();
		
		List<String> wayPoints = new ArrayList<>();
        if(mapHelper==null)
            mapHelper = new MapHelper(this);
		
		TripPoint tripPoint = trip.getStartPoint();
		if(tripPoint!= null){
            StringBuilder startPoint = new StringBuilder();
            startPoint.append(startPointAddressTV.getText());
            startPoint.append("\n");
            // Trip point coordinates are stored as strings and parsed here. The boolean tells
            // decimalToDDM whether it is formatting a latitude (true) or a longitude (false).
            startPoint.append(MapHelper.decimalToDDM(Double.parseDouble(tripPoint.getLatitude()), true)).append(", ").append(MapHelper.decimalToDDM(Double.parseDouble(tripPoint.getLongitude()), false));

            wayPoints.add(startPoint.toString());
		}
		else
			wayPoints.add("");

		tripPoint = trip.getWaypoint();
		if(tripPoint!= null){
            StringBuilder wayPoint = new StringBuilder();
            wayPoint.append(waypointAddressTV.getText());
            wayPoint.append("\n");
            wayPoint.append(MapHelper.decimalToDDM(Double.parseDouble(tripPoint.getLatitude()), true)).append(", ").append(MapHelper.decimalToDDM(Double.parseDouble(tripPoint.getLongitude()), false));

            wayPoints.add(wayPoint.toString());
		}
		
		tripPoint = trip.getEndpoint();
		if(tripPoint!= null){
			StringBuilder endPoint = new StringBuilder();
            endPoint.append(endPointAddressTV.getText());
            endPoint.append("\n");
            endPoint.append(MapHelper.decimalToDDM(Double.parseDouble(tripPoint.getLatitude()), true)).append(", ").append(MapHelper.decimalToDDM(Double.parseDouble(tripPoint.getLongitude()), false));

            wayPoints.add(endPoint.toString());
		}
		else
			wayPoints.add("");
		
		vesselName.setText(trip.getVesselName());
		vesselNameTV.setText(trip.getVesselName());
		// The trip type is stored as an activity id, and its label is looked up for the selected
		// vessel's type.
		tripType.setText(DelphinusApplication.getLocalisedActivityDescriptionFor(((Vessel)vesselNameSP.getSelectedItem()).getType(), trip.getType()));
		
		ETA eta = trip.getEta();
		// Relies on formatter having been built by initScreen.
		tripDate.setText(formatter.format(trip.getEtaDate()));
		adultNumber.setText(trip.getAdultSouls());
		childNumber.setText(trip.getChildSouls());
		tripETA.setText(eta.getTime());
        nextContainer.setVisibility(View.GONE);
        setSailContainer.setVisibility(View.VISIBLE);
	}

	@Override
	public void populateChecklist(VesselChecklist checklist) {
		
		if(checklist != null){
			
			List<Category> checklists = checklist.getCategories();
			
			if(checklists != null){
				for(int i=0; i< checklists.size(); i++){
					Category theChecklist = checklists.get(i);
					List<Item> items = theChecklist.getItems();
					List<Item> checkedItems = new ArrayList<>();
					if(items != null){
						for(int j=0; j<items.size(); j++){
							Item checkListItem = items.get(j);
							if(checkListItem.isChecked()){
								checkedItems.add(checkListItem);
							}
						}
						theChecklist.setItems(checkedItems);
					}
				}
			}
			
			Map<String, List<CustomChecklistItem>> customChecklistItemsMap = checklist.getCustomChecklistItemsMap();
			
			if(customChecklistItemsMap != null){
				// A fresh map each time, so names from an earlier call do not pile up.
				checklist.setCustomItems(new HashMap<String, List<String>>());
				Set<String> keySet = customChecklistItemsMap.keySet();
				Iterator<String> keyIt = keySet.iterator();
				while(keyIt.hasNext()){
					String key = keyIt.next();
					List<CustomChecklistItem> customChecklistItems = customChecklistItemsMap.get(key);
					if(customChecklistItems != null){
						for(int i=0; i< customChecklistItems.size(); i++){
							CustomChecklistItem customChecklistItem = customChecklistItems.get(i);
							if(customChecklistItem.isChecked()){
								if(checklist.getCustomItems().get(key) == null){
									checklist.getCustomItems().put(key, new ArrayList<String>());
								}
								checklist.getCustomItems().get(key).add(customChecklistItem.getName());
							}
						}
					}
				}
				
			}
			trip.setChecklist(checklist);
		}
	}
	
	@Override
	public void showConfirmation(){
		flipper.showNext();
	}
	
	@Override
	public void showChecklistHelp(ToggleButton firstToggle, View skipView){
		if (assistant.needsToShowHelpFor(this, TripCreationActivity.HELP_SCREEN_TRIP_CREATION_CHECKLIST)) {
			initChecklistHelp(firstToggle, skipView);
			assistant.show(TripCreationActivity.HELP_SCREEN_TRIP_CREATION_CHECKLIST);
		}
	}
	
	private void initChecklistHelp(ToggleButton firstToggle, View skipView){
		assistant.newScreen(TripCreationActivity.HELP_SCREEN_TRIP_CREATION_CHECKLIST, this, helpBackground, rootLayout, false)
		.addSectionWithStringAndImage(null, R.string.checklist, R.drawable.number_1);
	}
	
	// Shown when Next is pressed on the ICES page without a valid emergency contact. OK only
	// closes it.
	private void showIceRequiredDialog() {
		AlertDialog dialog = new AlertDialog.Builder(this)
        	.setMessage(R.string.emergencyContactInstructionMessage)
        	.setTitle(R.string.emergencyContactRequiredTitle)
        	.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
    	        public void onClick(DialogInterface dialogInterface, int i) {
    	            dialogInterface.dismiss();
    	        }
    	    }).create();
		dialog.show();
	}

    @Override
    public void processLayoutConditions(boolean showRemainingTripsDialog, boolean waitForLayout){
        showAppAssistantIfNecessary(showRemainingTripsDialog, waitForLayout);
    }

    @Override
	public void showPhoneNumberRequiredWarning() {
		Dialog dialog = new AlertDialog.Builder(this)
    	.setMessage(R.string.phoneVerificationErrorMessage)
    	.setTitle(R.string.phoneVerificationErrorTitle)
    	.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
	        }
	    })
        .setCancelable(false)
	    .create();
    	dialog.show();
	}

    // The details help is registered first, waiting for layout if asked. If no details help is
    // needed and the details page is showing, the mode warning appears at once. Every other screen
    // still needing help is registered now, so it is ready when its page appears.
    private void showAppAssistantIfNecessary(boolean showRemainingTripsDialog, boolean waitForLayout) {
        if (assistant.needsToShowHelpFor(this, HELP_SCREEN_TRIP_CREATION_DETAILS)) {
            initAssistantForScreen(HELP_SCREEN_TRIP_CREATION_DETAILS, waitForLayout);
        }
        else if(flipper.getDisplayedChild() == TRIP_DETAILS){
            if(showRemainingTripsDialog)
                showRemainingTripsToast();
            modeWarningContainer.setVisibility(View.VISIBLE);
        }
        if (assistant.needsToShowHelpFor(this, HELP_SCREEN_TRIP_CREATION_MANAGE_ICES)) {
            initAssistantForScreen(HELP_SCREEN_TRIP_CREATION_MANAGE_ICES, false);
        }
        if (assistant.needsToShowHelpFor(this, HELP_SCREEN_TRIP_CREATION_EDIT_ICES)) {
            initAssistantForScreen(HELP_SCREEN_TRIP_CREATION_EDIT_ICES, false);
        }
        if (assistant.needsToShowHelpFor(this, HELP_SCREEN_TRIP_CREATION_START_POINT)) {
            initAssistantForScreen(HELP_SCREEN_TRIP_CREATION_START_POINT, false);
        }
        if (assistant.needsToShowHelpFor(this, HELP_SCREEN_TRIP_CREATION_WAYPOINT)) {
            initAssistantForScreen(HELP_SCREEN_TRIP_CREATION_WAYPOINT, false);
        }
        if (assistant.needsToShowHelpFor(this, HELP_SCREEN_TRIP_CREATION_END_POINT)) {
            initAssistantForScreen(HELP_SCREEN_TRIP_CREATION_END_POINT, false);
        }
        if (assistant.needsToShowHelpFor(this, HELP_SCREEN_TRIP_CREATION_CONFIRMATION)) {
            initAssistantForScreen(HELP_SCREEN_TRIP_CREATION_CONFIRMATION, false);
        }
    }

	@Override
	public void displayHelp() {
		switch (flipper.getDisplayedChild()) {
		case TRIP_DETAILS:
            fromActionBarTap = true;
			showHelpScreen(HELP_SCREEN_TRIP_CREATION_DETAILS);
			break;
		case TRIP_MANAGE_ICES:
			showHelpScreen(HELP_SCREEN_TRIP_CREATION_MANAGE_ICES);
			break;
		case TRIP_START_POINT:
			showHelpScreen(HELP_SCREEN_TRIP_CREATION_START_POINT);
			break;
		case TRIP_WAYPOINT:
			showHelpScreen(HELP_SCREEN_TRIP_CREATION_WAYPOINT);
			break;
		case TRIP_END_POINT:
			showHelpScreen(HELP_SCREEN_TRIP_CREATION_END_POINT);
			break;
		case TRIP_CHECKLIST:
			if(checklistPresenter.hasChecklists()) {
				initChecklistHelp(checklistPresenter.getFirstToggle(), checklistPresenter.getSkipView());
				showHelpScreen(HELP_SCREEN_TRIP_CREATION_CHECKLIST);
			}
			break;
		case TRIP_CONFIRMATION:
			showHelpScreen(HELP_SCREEN_TRIP_CREATION_CONFIRMATION, true);
			break;
		}
	}
	
	private void showHelpScreen(String theScreenName) {
        showHelpScreen(theScreenName, false);
	}

    // Does nothing if that screen is already showing. Otherwise it rebuilds the screen's sections
    // and then shows it.
    private void showHelpScreen(String theScreenName, boolean forceShow) {
        if (!assistant.isScreenShowing(theScreenName)) {
            initAssistantForScreen(theScreenName, false);
            assistant.show(theScreenName, forceShow);
        }
    }

	// Builds the sections for a help screen. The name is compared by reference with the constants.
	// HELP_SCREEN_TRIP_CREATION_EDIT_ICES and the checklist key match no branch here;
	// initChecklistHelp builds the checklist screen.
	private void initAssistantForScreen(String theScreenName, boolean waitForLayout){
		if (theScreenName == HELP_SCREEN_TRIP_CREATION_DETAILS) {
			assistant.newScreen(theScreenName, this, helpBackground, rootLayout, waitForLayout)
            .addSectionWithStringAndImage(null, R.string.per_vessel, R.drawable.per_vessel)
            .addSectionWithStringAndImage(null, R.string.form_eta, R.drawable.form_eta)
            .addSectionWithStringAndImage(null, R.string.form_people, R.drawable.form_people)
            .addSectionWithStringAndImage(null, R.string.form_triptype, R.drawable.form_triptype)
            .addSectionString(null, R.string.form_next)
            .setLimit(pagerPanel)
            .setScrollView(detailScroller)
            .setAfterLastHelpDialogDisplayedListener(new IAfterLastHelpDialogDisplayedCommand() {
                // After the last details help dialog, the mode warning is shown, unless the help
                // was opened from the action bar.
                @Override
                public void doCommand() {
                    if(!TripCreationActivity.this.fromActionBarTap) {
                        showRemainingTripsToast();
                        modeWarningContainer.setVisibility(View.VISIBLE);
                    }
                }
            });
		} else if (theScreenName == HELP_SCREEN_TRIP_CREATION_MANAGE_ICES) {
			assistant.newScreen(theScreenName, this, helpBackground, rootLayout, false)
            .addSectionWithStringAndImage(null, R.string.ice_newcontact, R.drawable.number_1)
            .addSectionWithStringAndImage(null, R.string.ice_name, R.drawable.number_2)
            .addSectionWithStringAndImage(null, R.string.ice_number, R.drawable.number_3)
            .addSectionWithStringAndImage(null, R.string.ice_next, R.drawable.number_4);
		} else if (theScreenName == HELP_SCREEN_TRIP_CREATION_START_POINT) {
			assistant.newScreen(theScreenName, this, helpBackground, rootLayout, false)
            .addSectionWithStringAndImage(null, R.string.map1_pin, R.drawable.number_1)
            .addSectionWithStringAndImage(null, R.string.map1_next, R.drawable.number_2);
		} else if (theScreenName == HELP_SCREEN_TRIP_CREATION_WAYPOINT) {
			assistant.newScreen(theScreenName, this, helpBackground, rootLayout, false)
            .addSectionWithStringAndImage(null, R.string.map3_pin, R.drawable.number_1)
            .addSectionWithStringAndImage(null, R.string.map3_remove, R.drawable.number_2)
            .addSectionWithStringAndImage(null, R.string.map3_next, R.drawable.number_3);
		} else if (theScreenName == HELP_SCREEN_TRIP_CREATION_END_POINT) {
			assistant.newScreen(theScreenName, this, helpBackground, rootLayout, false)
            .addSectionWithStringAndImage(null, R.string.map2_pin, R.drawable.number_1)
            .addSectionWithStringAndImage(null, R.string.map2_next, R.drawable.number_2, 3);
		} else if (theScreenName == HELP_SCREEN_TRIP_CREATION_CONFIRMATION) {
			assistant.newScreen(theScreenName, this, helpBackground, rootLayout, false)
            .addSectionWithStringAndImage(null, R.string.review_vessel, R.drawable.review_vessel)
            .addSectionWithStringAndImage(null, R.string.review_eta, R.drawable.review_eta)
            .addSectionWithStringAndImage(null, R.string.review_people, R.drawable.review_people)
            .addSectionWithStringAndImage(null, R.string.review_triptype, R.drawable.review_triptype)
            .addSectionString(null, R.string.review_next)
            .setLimit(pagerPanel)
            .setNonPrimaryScrollView(confirmationScrollView);
		}
	}
	
	// Starts the wizard over: it deletes the saved trip, finishes, and relaunches the same intent
	// with no transition, so the new instance starts from an empty trip.
	public void restart(View theView) {
		
		prefs.removeTrip();
		finish();
		Intent startingIntent = getIntent();
		startActivity(startingIntent);
		overridePendingTransition(0, 0);
	}

	// Stamps the user id and the current start time onto trip. A data connection is needed before
	// the liability dialog is offered.
	public void startTrip(View theView) {

        FlurryAgentUtils.logEvent("SetSailButton",
                ImmutableMap.<String, String>builder()
                        .put("Action", "Pressed")
                        .put("CurrentScreen", flurryEvent)
                        .build());

        trip.setUserId(((DelphinusApplication) getApplication()).getSignedInUser().getUserId());
		trip.setStartDateTime(DateTimeFormatter.formatNow());
		if(isConnected()){
			if(DelphinusApplication.requiresCreditForFeature("jalmeria.FEATURE_SAILING")) {}
			showLiabilityDialog();
		}
		else{
			showNetworkConnectionRequiredDialog(this, R.string.dataConnectionRequiredToStartTripMessage);
		}
	}

    // Commits pending trip data first, then creates the trip. All three outcomes of the commit
    // lead to executeCreateTripTask, so a failed commit does not block starting the trip.
    private void cleanAndCreateTrip() {
        Context applicationContext = this.getApplicationContext();
        PostActionCommand<Void> postActionCommand = new PostActionCommand<Void>() {
            public void onError(String theErrorMessage) {
                executeCreateTripTask();
            }

            @Override
            public void onError(HttpStatus theStatusCode, String theErrorMessage) {
                executeCreateTripTask();
            }

            @Override
            public void executeAction(Void responseData) {
                executeCreateTripTask();
            }
        };
        User user = ((DelphinusApplication) getApplication()).getSignedInUser();
        commitPendingTripDataTask = new CommitPendingTripDataTask(applicationContext, postActionCommand, user);
        commitPendingTripDataTask.execute();
    }

    // A plain error shows a "not started" dialog. An HTTP error goes to
    // TripServicesHttpErrorHandler, and resolving a conflict runs the whole commit-then-create
    // sequence again. Success moves on to the start steps with the new trip id.
    private void executeCreateTripTask() {
        CreateTripTask createTripTask = new CreateTripTask(this, new PostActionCommand<CreateTripResponse>() {
            public void onError(String theErrorMessage) {
                showDialog(getString(R.string.tripNotStartedErrorMessage), getString(R.string.tripNotStartedTitle), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
            }

            @Override
            public void onError(HttpStatus theStatusCode, String theErrorMessage) {
                TripServicesHttpErrorHandler.onStartError(new TripServicesHttpErrorHandler.IContinueOnTripConflictCallback() {
                    @Override
                    public void doOnConflictResolved() {
                        TripCreationActivity.this.cleanAndCreateTrip();
                    }
                }, TripCreationActivity.this, theStatusCode, theErrorMessage);
            }

            @Override
            public void executeAction(CreateTripResponse responseData) {
                executeStartTripSteps(responseData.getTripId());
            }
        }, trip, startingTripDialogMessage);

        createTripTask.execute();
    }

    // Starts the tracking service, then opens the in-progress screen with CLEAR_TOP and finishes
    // this wizard.
    private void executeStartTripSteps(String result){

        Intent trackServiceIntent = new Intent(this, TrackTripService.class);
        startService(trackServiceIntent);

        Intent intent = new Intent(this, TripInProgressActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        Log.i(logTag, "Trip started with trip id " + result);
        finish();
    }

	// The trip is created only after the user agrees. Cancel just closes the dialog. Showing the
	// dialog also logs an analytics view event.
	private void showLiabilityDialog() {
		AlertDialog.Builder liabilityDialogBuilder = new AlertDialog.Builder(this);
		
		LayoutInflater liabilityLayoutFactory = LayoutInflater.from(this);
		View assumeLiabilityLayout = liabilityLayoutFactory.inflate(R.layout.liability_dialog, null);
		
		liabilityDialogBuilder.setView(assumeLiabilityLayout);
		liabilityDialogBuilder.setTitle(getString(R.string.disclaimer));
		liabilityDialogBuilder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
                FlurryAgentUtils.logEvent("AgreeButton",
                        ImmutableMap.<String, String>builder()
                                .put("Action", "Pressed")
                                .put("CurrentScreen", flurryEvent)
                                .build());

                dialog.dismiss();

                cleanAndCreateTrip();
			}
	    });
		liabilityDialogBuilder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
	    });
		liabilityDialogBuilder.show();
        FlurryAgentUtils.logEvent("SailPlanSetup:DisclaimerScreen",
                ImmutableMap.<String, String>builder()
                        .put("Action", "Viewed")
                        .put("Depth", "7")
                        .build());
	}

	// Centres on the territory coordinates from resources at mapZoom, installs the long-press
	// handler and sets the radio button for the stored map type. A stored 0 is treated as hybrid.
	private void initMap(GoogleMap googleMap) {
		
		googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(getString(R.string.territoryLatitude)), Double.parseDouble(getString(R.string.territoryLongitude))), mapZoom));
		googleMap.setOnMapLongClickListener(new SailPlanMapOnLongClickListener(this));

        int selectedMapType = AppPreferences.getInstance().getInt("jalmeria.PREFS_SELECTED_MAP_TYPE");
        if(selectedMapType ==0) selectedMapType = GoogleMap.MAP_TYPE_HYBRID;

        if(selectedMapType==GoogleMap.MAP_TYPE_HYBRID) {
            RadioButton sailPlanMapTypeButton = (RadioButton)findViewById(R.id.sailPlanHybridMap);
            sailPlanMapTypeButton.setChecked(true);
        }
        else{
            RadioButton sailPlanMapTypeButton = (RadioButton)findViewById(R.id.sailPlanMap);
            sailPlanMapTypeButton.setChecked(true);
        }

        jalmeriaMapInfoWindowClickListener = new SailPlanOnInfoWindowClickListener(this);
        jalmeRiaMapLayout.setInfoWindowClickListener(jalmeriaMapInfoWindowClickListener);
	}

    // Clearing the map while an info window is open: it hides the toolbar, point panels, prompt
    // and map type buttons, and showOnBack brings them back. It holds the activity weakly, like
    // the long-press handler.
    private static final class SailPlanOnInfoWindowClickListener implements JalmeRiaMapLayout.JalmeriaMapInfoWindowClickListener{
        private WeakReference<TripCreationActivity> tripCreationActivityWeakReference;
        private WeakReference<View> hiddenPointContainer;

        public SailPlanOnInfoWindowClickListener(TripCreationActivity tripCreationActivity) {
            tripCreationActivityWeakReference = new WeakReference<TripCreationActivity>(tripCreationActivity);
        }

        @Override
        public boolean onInfoWindowClick(Marker marker) {
            if(tripCreationActivityWeakReference.get()!=null){
                // Forgets any panel hidden by an earlier tap before hiding again.
                if(hiddenPointContainer!=null)
                    hiddenPointContainer.clear();

                // Hide the toolbar to avoid overlapping
                tripCreationActivityWeakReference.get().findViewById(R.id.toolbarContainer).setVisibility(View.GONE);
                hideIfVisible(tripCreationActivityWeakReference.get().findViewById(R.id.tripStartPointContainer));
                hideIfVisible(tripCreationActivityWeakReference.get().findViewById(R.id.endPointMapLayout));
                hideIfVisible(tripCreationActivityWeakReference.get().findViewById(R.id.tripWayPointContainer));
                tripCreationActivityWeakReference.get().findViewById(R.id.longPressPrompt).setVisibility(View.GONE);
                tripCreationActivityWeakReference.get().findViewById(R.id.sailPlanMapTypeBtnContainer).setVisibility(View.GONE);
            }
            // Returns false, so the tap is reported as not consumed.
            return false;
        }

        /**
         * Only one panel is remembered; if several were visible, the last one hidden is the one
         * restored.
         */
        private boolean hideIfVisible(View pointContainer) {
            // Hide the point container and remember it so it can be shown again on back
            boolean hidden = false;
            if(pointContainer.getVisibility() == View.VISIBLE){
                pointContainer.setVisibility(View.GONE);
                hiddenPointContainer = new WeakReference<View>(pointContainer);
                hidden = true;
            }
            return hidden;
        }

        @Override
        public void showOnBack() {
            if(tripCreationActivityWeakReference.get()!=null) {
                // Show the toolbar again
                tripCreationActivityWeakReference.get().findViewById(R.id.toolbarContainer).setVisibility(View.VISIBLE);
                tripCreationActivityWeakReference.get().findViewById(R.id.longPressPrompt).setVisibility(View.VISIBLE);
                tripCreationActivityWeakReference.get().findViewById(R.id.sailPlanMapTypeBtnContainer).setVisibility(View.VISIBLE);
            }
            if(hiddenPointContainer!=null && hiddenPointContainer.get()!=null)
                hiddenPointContainer.get().setVisibility(View.VISIBLE);
        }
    }

    // Skipped while finishing, so no dialog is shown for a closing activity. The dialog can only
    // be left through its OK button.
    private void showDialog(String theMessage, String theTitle, DialogInterface.OnClickListener neutralButtonListener) {

        if(isFinishing())
            return;
    
		Dialog dialog = new AlertDialog.Builder(this)
    	.setMessage(theMessage)
    	.setTitle(theTitle)
    	.setCancelable(false)
    	.setNeutralButton(R.string.OK, neutralButtonListener)
	    .create();
    	dialog.show();
    }
	
	// Sets marker visibility for the page first, then centres the camera.
	private void updateMap() { 
		
		updateOverlays();
		updateMapCenter();
	}

    // The end point follows the start point while no end point has been chosen and the two
    // coincide. For example, with both at A and endPointSet false, a press at B moves both to B
    // and keeps the combined icon. After an end point has been chosen, only the start moves.
    private void updateStartPoint(LatLng theStartPoint) {

		boolean moveEndPointWithStartPoint = false;
		if(!endPointSet && startPoint.equals(endPoint))
			moveEndPointWithStartPoint = true;
		
		startPoint = new LatLng(theStartPoint.latitude,theStartPoint.longitude);
		if(moveEndPointWithStartPoint){
			endPoint = new LatLng(theStartPoint.latitude,theStartPoint.longitude);
			endPointMarker.setPosition(theStartPoint);
			endPointMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.start_end_point));
            // The snippet tags the marker as the end point.
            endPointMarker.setSnippet("SAIL_PLAN_END_POINT");
		}
		setTripStartPoint(trip, startPoint);
	}
	
	// Marks the end point as user-set, which stops updateStartPoint from moving it.
	private void updateEndPoint(LatLng theEndPoint) {
		
		endPoint = new LatLng(theEndPoint.latitude,theEndPoint.longitude);
		setTripEndPoint(trip, new double[] {theEndPoint.latitude,theEndPoint.longitude});
		endPointSet = true;
	}
	
	private void updateWaypoint(LatLng theWaypoint) {
		
		waypoint = new LatLng(theWaypoint.latitude,theWaypoint.longitude);
		setTripWaypoint(trip, new double[] {theWaypoint.latitude,theWaypoint.longitude});
		waypointSet = true;
	}
	
	// Reuses the trip's TripPoint when one exists, so other data on it is kept, and creates one
	// otherwise. Weather users then see the marker's info window.
	private void setTripStartPoint(Trip theTrip, LatLng theStartLatLon) {
		
		TripPoint tripStartPt = theTrip.getStartPoint();
		if (tripStartPt == null)
			tripStartPt = new TripPoint();
		tripStartPt.setLatLon(new double[] {theStartLatLon.latitude,theStartLatLon.longitude});
		theTrip.setStartPoint(tripStartPt);
		if(userHasWeatherFeature && startPointMarker!=null)
			startPointMarker.showInfoWindow();
	}
	
	// Same reuse-or-create rule as setTripStartPoint, for the end point.
	private void setTripEndPoint(Trip theTrip, double[] theEndLatLon) {
		
		TripPoint endpoint;
		if (theTrip.getEndpoint() != null)
			endpoint = theTrip.getEndpoint();
		else
			endpoint = new TripPoint();
		
		endpoint.setLatLon(theEndLatLon);
		theTrip.setEndpoint(endpoint);
		if(userHasWeatherFeature && endPointMarker!=null)
			endPointMarker.showInfoWindow();
	}
	
	// Same reuse-or-create rule, for the waypoint.
	private void setTripWaypoint(Trip theTrip, double[] theWaypointLatLon) {
		
		TripPoint waypoint;
		if (theTrip.getWaypoint() != null)
			waypoint = theTrip.getWaypoint();
		else
			waypoint = new TripPoint();
		
		waypoint.setLatLon(theWaypointLatLon);
		theTrip.setWaypoint(waypoint);
		if(userHasWeatherFeature && wayPointMarker!=null)
			wayPointMarker.showInfoWindow();
	}

    // Uses the last known location when there is one. Otherwise it shows a progress dialog, arms a
    // 20-second timeout and requests a single high-accuracy fix with zero interval. Whichever
    // comes first wins: the fix cancels the timeout, and the timeout disconnects the client.
    private void initOverlays(final IOverlaysReadyListener iOverlaysReadyListener) {

		Location myLocation = mLocationClient.getLastLocation();
		
		if(myLocation!= null){
			proceedWithOverlayInitialisation(myLocation);
            iOverlaysReadyListener.doOnOverlaysReady();
		}
		else{
    		firstTimeLocationCaptureProgressDialog = new ProgressDialog(this);
    		firstTimeLocationCaptureProgressDialog.setMessage(getString(R.string.firstTimeLocationCaptureMessage));
    		firstTimeLocationCaptureProgressDialog.show();

            // Give up waiting for a first location fix after 20 seconds
            locationTimeoutHandler = new Handler();
            locationTimeoutHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // On timeout the client is detached and disconnected so a late fix cannot
                    // build markers. OK restarts the wizard and opens location settings; No
                    // returns to the main activity or finishes.
                    mLocationClient.detach();
                    mLocationClient.disconnect();
                    firstTimeLocationCaptureProgressDialog.dismiss();
                    unableToCaptureLocationDialog = new AlertDialog.Builder(TripCreationActivity.this)
                            .setMessage(R.string.unableToCaptureFirstTimeLocationMessage)
                            .setCancelable(false).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    TripCreationActivity.this.restart(null);
                                    Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    TripCreationActivity.this.startActivity(viewIntent);
                                }
                            }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    if(DelphinusApplication.useMenu()){
                                        Intent intent = new Intent(TripCreationActivity.this, JalmeRiaActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                        TripCreationActivity.this.startActivity(intent);
                                        TripCreationActivity.this.finish();
                                    }
                                    else
                                        TripCreationActivity.this.finish();
                                }
                            }).create();
                    unableToCaptureLocationDialog.show();
                }
            }, 20000);

            mLocationClient.connect(new JalmeRiaLocationClient.IOnConnectedAction() {
                @Override
                public void executeAction() {
                    LocationRequest suitableLocationRequest = LocationRequest.create();
                    suitableLocationRequest.setInterval(0);
                    suitableLocationRequest.setFastestInterval(0);
                    suitableLocationRequest.setNumUpdates(1);
                    suitableLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);


                    mLocationClient.requestLocationUpdates(suitableLocationRequest, new LocationListener() {
                        @Override
                        public void onLocationChanged(Location location) {
                            // The first fix dismisses the wait dialog and cancels the timeout
                            // before the markers are built.
                            firstTimeLocationCaptureProgressDialog.dismiss();
                            locationTimeoutHandler.removeCallbacksAndMessages(null);
                            proceedWithOverlayInitialisation(location);
                            iOverlaysReadyListener.doOnOverlaysReady();
                        }
                    });
                }
            });
        }
	}

    // startPoint is set to the device location before the markers are built, so the start marker
    // sits there. The trip's stored start point is replaced only when it has none. Address lookups
    // for each point run in the background.
    private void proceedWithOverlayInitialisation(Location myLocation) {
        startPoint = new LatLng(myLocation.getLatitude(),myLocation.getLongitude());

        LatLng startPt = initStartPoint(myLocation);
        LatLng endPt = initEndPoint(myLocation);
        LatLng waypt = initWaypoint();

        if (startPt != null){
            jalmeRiaMapLayout.getGoogleMap().animateCamera(CameraUpdateFactory.newLatLngZoom(startPt, mapZoom));
            displayGeoPointProperties(startPt, startPointAddressTV, startPointCoordsTV, trip.getStartPoint());
        }

        if (endPt != null)
            displayGeoPointProperties(endPt, endPointAddressTV, endPointCoordsTV, trip.getEndpoint());

        if (waypt != null)
            displayGeoPointProperties(waypt, waypointAddressTV, waypointCoordsTV, trip.getWaypoint());
    }


    // The start marker is created visible. If the trip has no start point yet, it takes the
    // marker's position; otherwise weather users see the info window.
    private LatLng initStartPoint(Location myLocation) {

		startPointMarker = initPointOnOverlay(startPoint, R.drawable.start_point, true, myLocation);
        startPointMarker.setSnippet("SAIL_PLAN_START_POINT");

		if(startPointMarker !=null && trip.getStartPoint() == null){
			if(startPoint == null)
				startPoint = startPointMarker.getPosition();
			setTripStartPoint(trip, startPoint);
		}
		else if(userHasWeatherFeature && startPointMarker !=null)
			startPointMarker.showInfoWindow();
		
		return startPointMarker.getPosition();
	}

	// A saved end point that differs from the start gets the end icon. Otherwise the end point is
	// set equal to the start and placed at the start marker with the combined icon. Either way the
	// marker starts hidden until updateOverlays reveals it.
	private LatLng initEndPoint(Location myLocation) {

		if(endPoint != null && !endPoint.equals(startPoint)) {
            endPointMarker = initPointOnOverlay(endPoint, R.drawable.end_point, false, myLocation);
        }
		else{
			endPoint = startPoint;
			endPointMarker = initPointOnOverlay(endPoint, R.drawable.start_end_point, false, startPointMarker.getPosition());
		}

        endPointMarker.setSnippet("SAIL_PLAN_END_POINT");

		// The trip gets an end point only if it had none, so a restored end point is kept.
		if(endPointMarker!= null && trip.getEndpoint() == null){
			if(endPoint == null)
				endPoint = endPointMarker.getPosition();
			setTripEndPoint(trip, new double[] {endPoint.latitude,endPoint.longitude});
		}
		
		return endPointMarker.getPosition();
	}

	// A marker is added only for a known waypoint. It starts hidden, and updateOverlays shows it
	// on the waypoint and end point pages. The remove button is opaque when a waypoint exists and
	// transparent otherwise. The return is null when there is no waypoint.
	private LatLng initWaypoint() {

		if(wayPointMarker ==null){
			if(waypoint != null){
				wayPointMarker = jalmeRiaMapLayout.getGoogleMap().addMarker(new MarkerOptions()
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.waypoint))
                        .position(waypoint)
                        .anchor(0.55f, 0.77f));
                wayPointMarker.setSnippet("SAIL_PLAN_WAY_POINT");
			}
		}
		
		LatLng point = null;
		if(waypoint != null && wayPointMarker !=null){
			point = waypoint;
			wayPointMarker.setPosition(point);
			wayPointMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.waypoint));
			wayPointMarker.setVisible(false);
			waypointRemoveBT.setAlpha(1.0f);
			if(userHasWeatherFeature)
				wayPointMarker.showInfoWindow();
		}
		else
			waypointRemoveBT.setAlpha(0.0f);
		
		return point;
	}

	// Uses the device location as the fallback position.
	private Marker initPointOnOverlay(LatLng theLatLon, int thePinId, boolean theOverlayVisibility, Location myLocation) {
		
		return initPointOnOverlay(theLatLon, thePinId, theOverlayVisibility, new LatLng(myLocation.getLatitude(), myLocation.getLongitude())) ;
	}
	
	// A null target falls back to the default point. All markers share one anchor and differ only
	// in icon and starting visibility.
	private Marker initPointOnOverlay(LatLng theLatLon, int thePinId, boolean theOverlayVisibility, LatLng theDefaultPoint) {

		LatLng point;
		if(theLatLon == null)
			point = theDefaultPoint;
		else
			point = theLatLon;
		
		Marker pointMarker = jalmeRiaMapLayout.getGoogleMap().addMarker(new MarkerOptions()
				  .icon(BitmapDescriptorFactory.fromResource(thePinId))
			      .position(point)
			      .visible(theOverlayVisibility)
			      .anchor(0.55f, 0.77f));
		return pointMarker;
	}

	// Runs displayLatLonProperties on an AsyncTask background thread. A null point is skipped.
	private void displayGeoPointProperties(final LatLng latLng, final TextView theAddressTV, final TextView theCoordsTV, final TripPoint theTripPoint) {
        if(latLng!=null) {
            AsyncTask<Integer, Integer, Integer> displayTask = new AsyncTask<Integer, Integer, Integer>() {
                @Override
                protected Integer doInBackground(Integer... integers) {
                    mapHelper.displayLatLonProperties(latLng, theAddressTV, theCoordsTV, theTripPoint);
                    return null;
                }
            };

            displayTask.execute();
        }
	}

	// Start page shows only the start marker; waypoint page shows start and waypoint; end page
	// shows all three. On other pages visibility is left unchanged.
	private void updateOverlays() {
		
		if(flipper.getDisplayedChild() == TRIP_START_POINT)
			setOverlayVisibility(true, false, false);
		else if(flipper.getDisplayedChild() == TRIP_WAYPOINT)
			setOverlayVisibility(true, true, false);
		else if(flipper.getDisplayedChild() == TRIP_END_POINT)
			setOverlayVisibility(true, true, true);
	}

	// With no last known location, it requests one update and centres on the UI thread when the
	// fix arrives.
	private void updateMapCenter() {
		
		Location myLocation = mLocationClient.getLastLocation();
		if(myLocation == null){
	        LocationRequest highAccuracyPowerLocationRequest = LocationRequest.create();
            highAccuracyPowerLocationRequest.setNumUpdates(1);
	        mLocationClient.requestLocationUpdates(highAccuracyPowerLocationRequest, new LocationListener() {
				@Override
				public void onLocationChanged(final Location myLocation) {
					runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							centreMapOnMe(mapZoom, myLocation);							
						}
					});
					
				}
			});
		}
		else
			centreMapOnMe(mapZoom, myLocation);
	}

	// Centres on the point being edited, passing a second point to centerMapOnLatLon. The waypoint
	// page passes the start point when known, and the device location otherwise. Other pages do
	// not move the camera.
	private void centreMapOnMe(float zoomLevel, Location myLocation) {
		
		LatLng myLatLng = new LatLng(myLocation.getLatitude(),myLocation.getLongitude());
		if(flipper.getDisplayedChild() == TRIP_START_POINT)
			mapHelper.centerMapOnLatLon(jalmeRiaMapLayout.getGoogleMap(), startPoint, myLatLng, zoomLevel);
		else if(flipper.getDisplayedChild() == TRIP_END_POINT)
			mapHelper.centerMapOnLatLon(jalmeRiaMapLayout.getGoogleMap(), endPoint, myLatLng, zoomLevel);
		else if(flipper.getDisplayedChild() == TRIP_WAYPOINT){
			if(startPoint != null)
				mapHelper.centerMapOnLatLon(jalmeRiaMapLayout.getGoogleMap(), waypoint, startPoint, zoomLevel);
			else{
				
				mapHelper.centerMapOnLatLon(jalmeRiaMapLayout.getGoogleMap(), waypoint, myLatLng, zoomLevel);
			}
		}
	}

	// The waypoint marker is changed only when a waypoint exists, since the marker may not have
	// been created.
	private void setOverlayVisibility(boolean theStart, boolean theWaypoint, boolean theEnd) {
		
		startPointMarker.setVisible(theStart);
		if(userHasWeatherFeature && theStart && startPointMarker !=null)
			startPointMarker.showInfoWindow();
		
		if(waypoint != null){
			wayPointMarker.setVisible(theWaypoint);
			if(userHasWeatherFeature && theWaypoint && wayPointMarker !=null)
				wayPointMarker.showInfoWindow();
		}
		
		endPointMarker.setVisible(theEnd);
		if(userHasWeatherFeature && theEnd && endPointMarker !=null)
			endPointMarker.showInfoWindow();
	}
	
	// Hides the marker, clears the map copy, drops the trip's last waypoint and saves the trip,
	// then resets waypointSet so the next press fades the button in again.
	public void removeWaypoint(View theView) {
		
		wayPointMarker.setVisible(false);
		waypoint = null;
		if(trip.getWaypoints().size()>0){
			trip.getWaypoints().remove(trip.getWaypoints().size()-1);
            prefs.setTrip(trip);
		}
		waypointSet = false;
		hideWaypointRemoveButtonPanel();
		
		waypointAddressTV.setText("");
		waypointCoordsTV.setText("");
	}
	
	// Fades the remove button in and leaves it fully opaque.
	private void showWaypointRemoveButtonPanel() {
		
	    Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
	    anim.setAnimationListener(new Animation.AnimationListener() {
                               
              @Override
              public void onAnimationStart(Animation animation) {
                    waypointRemoveBT.setAlpha(1.0f);
              }
              @Override
              public void onAnimationRepeat(Animation animation) {
              }
              @Override
              public void onAnimationEnd(Animation animation) {
                    waypointRemoveBT.setAlpha(1.0f);
              }
        });
        waypointRemoveBT.startAnimation(anim);
	}
	
	// Fades the remove button out and leaves it transparent, as initWaypoint does when there is no
	// waypoint.
	private void hideWaypointRemoveButtonPanel() {
		
	    Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
	    anim.setAnimationListener(new Animation.AnimationListener() {
                               
              @Override
              public void onAnimationStart(Animation animation) {
              }
              @Override
              public void onAnimationRepeat(Animation animation) {
              }
              @Override
              public void onAnimationEnd(Animation animation) {
                    waypointRemoveBT.setAlpha(0.0f);
              }
        });
        waypointRemoveBT.startAnimation(anim);
	}

	// Replaces trip with the copy saved in preferences and loads it into the form.
	private void restoreTrip(AppPreferences thePrefs) {
		trip = thePrefs.getTrip();
		populateFields(trip);	
	}

	// The ETA is the later of now plus 16 minutes and the saved ETA. At 10:00, a saved 09:30 gives
	// 10:16 and a saved 11:00 stays 11:00. The 16 minutes leave one minute of slack over
	// populateTrip's 15-minute rule. The last destination point and last waypoint become the map
	// copies.
	private void populateFields(Trip theTrip) {
		
		selectSpinnerItem(vesselNameSP, theTrip.getVesselName());

        eta = Calendar.getInstance();
        eta.add(Calendar.MINUTE, 16);
        if(theTrip.getEtaDate().after(eta.getTime())) {
            eta.setTime(theTrip.getEtaDate());
        }
        timeTV.setText(DateTimeFormatter.formatTime(eta.get(Calendar.HOUR_OF_DAY), eta.get(Calendar.MINUTE)));
        dateTV.setText(formatter.format(eta.getTime()));

        adultCountTV.setText(String.valueOf(theTrip.getAdultSouls()));
		childCountTV.setText(String.valueOf(theTrip.getChildSouls()));
		selectSpinnerItem(tripTypeSP, theTrip.getType());
		
		TripPoint tripStartPt = theTrip.getStartPoint();
		if (tripStartPt != null)
			startPoint = new LatLng(Double.valueOf(tripStartPt.getLatitude()),Double.valueOf(tripStartPt.getLongitude()));
		
		List<TripPoint> endPoints = theTrip.getDestinationPoints();
		if(endPoints!=null && endPoints.size()>0){
			TripPoint theEndPoint = endPoints.get(endPoints.size()-1);
			endPoint = new LatLng(Double.valueOf(theEndPoint.getLatitude()),Double.valueOf(theEndPoint.getLongitude()));
		}
		
		List<TripPoint> waypoints = theTrip.getWaypoints();
		if(waypoints!=null && waypoints.size()>0){
			TripPoint theWaypoint = waypoints.get(waypoints.size()-1);
			waypoint = new LatLng(Double.valueOf(theWaypoint.getLatitude()),Double.valueOf(theWaypoint.getLongitude()));
		}
	}

	// Selects the first entry whose toString equals the given text. Empty text or no match leaves
	// the selection unchanged.
	private void selectSpinnerItem(Spinner theSpinner, String theItem) {
		
		if(!TextUtils.isEmpty(theItem)){
			for (int i=0;i<theSpinner.getCount();i++){
			    if (theItem.equals(theSpinner.getItemAtPosition(i).toString())){
	                theSpinner.setSelection(i);
	                break;
			    }
			}
		}
	}

	// Validates and copies the form. The ETA must be more than 15 minutes ahead, and an adult
	// count of 0 is rejected. Selecting the position equal to the vessel count, one past the
	// user's vessels, raises the select-a-vessel error. An adult count too large for an int, such
	// as 99999999999, throws NumberFormatException and is stored as "1".
	private void populateTrip(Trip theTrip) throws InvalidTripDetailsException {
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MINUTE, 15);
        Date tempEtaDate = new Date();
        if (eta.getTime().after(now.getTime())) {
            theTrip.setEta(eta.getTime());
        }
        else {
            throw new InvalidTripDetailsException(getResources().getString(R.string.etaErrorMessage),
                    getResources().getString(R.string.etaErrorTitle));
        }

        theTrip.setVesselName(((Vessel)vesselNameSP.getSelectedItem()).getName());

        DelphinusApplication application = (DelphinusApplication) getApplication();
        List<Vessel> vessels = DelphinusApplication.getSignedInUser().getVessels();
        if(vesselNameSP.getSelectedItemPosition() < vessels.size()){
            theTrip.setVesselReferenceId(((Vessel)vesselNameSP.getSelectedItem()).getReferenceId());
        }
        else if(vesselNameSP.getSelectedItemPosition() == vessels.size()){
            throw new InvalidTripDetailsException(getResources().getString(R.string.selectAVesselErrorMessage), getResources().getString(R.string.selectAVesselErrorTitle));
        }
		
		String adultsOnBoard = adultCountTV.getText().toString();
		if(TextUtils.isDigitsOnly(adultsOnBoard)){
			try {
				// This exception is not a NumberFormatException, so it passes the catch and
				// reaches the Next or Back handler.
				if(Integer.valueOf(adultsOnBoard) == 0)
					throw new InvalidTripDetailsException(getResources().getString(R.string.adultCountErrorMessage), getResources().getString(R.string.adultCountErrorTitle));
				theTrip.setAdultSouls(adultsOnBoard);
			} catch (NumberFormatException e) {
				theTrip.setAdultSouls("1");				
			}
		}
			
		String childrenOnBoard = childCountTV.getText().toString();
		if(TextUtils.isDigitsOnly(childrenOnBoard))
			try {
					theTrip.setChildSouls(childrenOnBoard);				
				} catch (NumberFormatException e) {
					theTrip.setChildSouls("0");				
				}
			// The if above covers only the try, so the trip type is set whatever the child count
			// text holds.
			theTrip.setType(((Activity) tripTypeSP.getSelectedItem()).get_id());
	}

	// The null listener means OK just closes the dialog.
	private void displayError(String theMessage, String theTitle) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(theTitle)
		       .setMessage(theMessage)
		       .setTitle(theTitle)
		       .setNeutralButton(R.string.OK, null)
		       .create().show();
	}
	
	@Override
	public boolean doOnBackPressed() {

        boolean handled = false;

        handled = jalmeRiaMapLayout.doOnBackPressed();
        if(!handled){
            if(weatherPresenter.isVisible()){
                weatherPresenter.close();
                handled = true;
            }
            else if(assistant!=null ){
                handled = assistant.hideScreenIfNecessary(new Screen.IOnScreenHideCompleteListener() {
                    @Override
                    public void onHideComplete() {
                        manageActivityOnBackPressed();
                    }
                });

                if(!handled){
                    manageActivityOnBackPressed();
                    handled = true;
                }
            }
            else {
                manageActivityOnBackPressed();
                handled = true;
            }
        }
        return handled;
    }

    // During a flip, back presses are ignored. Leaving the details page validates and saves the
    // trip, and a validation error keeps the user there. Leaving the confirmation page brings Next
    // back. On the first page, back goes to the menu activity when it is in use, or just finishes.
    private void manageActivityOnBackPressed() {
        if(pageIndicator.hasPrevious() && flipping)
            return;
        if(pageIndicator.hasPrevious() && !flipping) {
            try {
                if (flipper.getDisplayedChild() == TRIP_DETAILS ) {
                    populateTrip(trip);
                    prefs.setTrip(trip);
                }
                if (flipper.getDisplayedChild() == TRIP_CONFIRMATION ) {
                    nextContainer.setVisibility(View.VISIBLE);
                    setSailContainer.setVisibility(View.GONE);
                }
                // Switches to backward animations only if the last move was forward.
                if (forward) {
                    forward = false;
                    flipper.setInAnimation(inBackwardAnimation);
                    flipper.setOutAnimation(outBackwardAnimation);
                }

                // With checklists, confirmation steps back one child. Without them it jumps to the
                // end point page, matching the skip in the Next handler.
                if (flipper.getDisplayedChild() == TRIP_CONFIRMATION && userHasChecklistFeature) {
                    animatePagerPanel(false);
                    flipper.showPrevious();
                }
                else if (flipper.getDisplayedChild() == TRIP_CONFIRMATION && !userHasChecklistFeature) {
                    flipper.setDisplayedChild(TRIP_END_POINT);
                    pageIndicator.previous();
                }
                else if(flipper.getDisplayedChild() == TRIP_CHECKLIST) {
                    // Leaving the checklist resets the presenter and slides the pager panel back
                    // in, undoing the forward step.
                    checklistPresenter.reset();
                    animatePagerPanel(true);
                    pageIndicator.previous();
                    flipper.showPrevious();
                }
                else {
                    pageIndicator.previous();
                    flipper.showPrevious();
                }
                if(flipper.getDisplayedChild() == TRIP_START_POINT)
                    longPressPrompt.setText(longPressStartMessage);
                else if(flipper.getDisplayedChild() == TRIP_WAYPOINT)
                    longPressPrompt.setText(longPressWayMessage);
                else if(flipper.getDisplayedChild() == TRIP_END_POINT)
                    longPressPrompt.setText(longPressEndMessage);

                // Pages between details and confirmation need the map. It is made visible if an
                // earlier step hid it, then refreshed.
                if (flipper.getDisplayedChild() > TRIP_DETAILS && flipper.getDisplayedChild() < TRIP_CONFIRMATION) {
                    if(jalmeRiaMapLayout.getMapView().getVisibility() != View.VISIBLE){
                        jalmeRiaMapLayout.getMapView().setVisibility(View.VISIBLE);
                        disablePanPan();
                    }
                    updateMap();
                }
            } catch (InvalidTripDetailsException e) {
                displayError(e.getMessage(), e.getTitle());
            }
        }
        else if(DelphinusApplication.useMenu()){
            Intent intent = new Intent(TripCreationActivity.this, JalmeRiaActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            TripCreationActivity.this.startActivity(intent);
            TripCreationActivity.this.finish();
        }
        else
            this.finish();
    }

    // For request 1002, OK reselects the first vessel and reruns the vessel callback and welcome
    // check, while Cancel sets the vessel index to -1. For request 10999, a RESULT_OK reloads the
    // checklists after editing.
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		if(requestCode == 1002) {
			if(resultCode == RESULT_OK) {
                jalmeRiaModePresenter.setSelectedVessel(0, onVesselNameSetCallback);
                showUserMessagesAndDialogs(false);
			}
			else if(resultCode == RESULT_CANCELED){
				currentSelectedVesselIdx = -1;
			}
		}
		else if(requestCode == 10999 && resultCode == RESULT_OK) {
			checklistPresenter.loadChecklists(trip.getVesselReferenceId(), trip.getVesselName());
		}
	}
	
	// Has only an OK button, which opens the system location settings.
	private void showEnableGpsDialog() {
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( this );
		dialogBuilder.setTitle( R.string.enable_gps ).setMessage( R.string.enable_gps_dialog ).setPositiveButton( R.string.OK, new DialogInterface.OnClickListener() {
						@Override
						public void onClick( DialogInterface dialog, int which ) {
							enableLocationSettings();
						}
					}
				);
		dialogBuilder.create().show();
	}

	private void enableLocationSettings() {
		Intent settingsIntent = new Intent( Settings.ACTION_LOCATION_SOURCE_SETTINGS );
		startActivity( settingsIntent );
	}
	
	private void showRemainingTripsToast() {
		
		DelphinusApplication.getSignedInUser().getFeature("jalmeria.FEATURE_SAILING");
	}

	// The welcome dialog is built once and reused; later calls only reshow it when it is not
	// showing. Continue dismisses it, stores the acknowledgement under "MESSAGE_" plus the id, and
	// starts the assistant.
	private void showUpdateMessageDialog(final String messageId, final boolean initAppAssistant) {
        if(welcomeMessageAlertDialog ==null){
            welcomeMessageAlertDialog = new Dialog(this);
            welcomeMessageAlertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            welcomeMessageAlertDialog.setCancelable(false);
            welcomeMessageAlertDialog.getWindow().setBackgroundDrawable(getResources().getDrawable(R.drawable.bg));

            welcomeMessageAlertDialog.setContentView(R.layout.dynamic_message_dialog);
            ((TextView)welcomeMessageAlertDialog.findViewById(R.id.welcomeBodyMessage)).setText(String.format(welcomeTextTemplate, appName));
            SpannableUtils.removeUnderlines((Spannable)((TextView)welcomeMessageAlertDialog.findViewById(R.id.welcomeBodyMessage)).getText());
            continueButton = (Button) welcomeMessageAlertDialog.findViewById(R.id.continueBtn);
            welcomeMessageAlertDialog.show();

            continueButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    welcomeMessageAlertDialog.dismiss();
                    markMessageAsViewedInPrefs(messageId, initAppAssistant);
                }
            });
        }
        else if(!welcomeMessageAlertDialog.isShowing()) {
            welcomeMessageAlertDialog.show();
        }
	}

    private void markMessageAsViewedInPrefs(String messageId, boolean initAppAssistant) {
        prefs.setAcknowledgedWelcome("MESSAGE_" + messageId);
        prepareForLayout(initAppAssistant, false);
    }

    @Override
    public void animatePagerPanel(boolean show) {
        int pagerPanelHeight = pagerPanel.getHeight();
        int yByValue;

        if(show)
            yByValue = -1 * pagerPanelHeight;
        else
            yByValue = pagerPanelHeight;

        pagerPanel.animate().yBy(yByValue);

        if(show)
            yByValue = -1 * (longPressPrompt.getHeight() + pagerPanelHeight);
        else
            yByValue = longPressPrompt.getHeight() + pagerPanelHeight;

        longPressPrompt.animate().yBy(yByValue);
    }

    @Override
    public void setCurrentSelectedVesselIdx(int position, Vessel item) {
        currentSelectedVesselIdx = position;
        setTripActivitySpinner(item.getType());
        if (trip != null) {
            selectSpinnerItem(tripTypeSP, trip.getType());
        }
    }

    @Override
    public boolean onActionBarItemTap() {

        boolean handled = false;
        int displayedChild = flipper.getDisplayedChild();
        if((displayedChild == TRIP_START_POINT || displayedChild ==TRIP_END_POINT||displayedChild == TRIP_WAYPOINT) && (encWarningContainer.getVisibility() == View.VISIBLE || modeWarningContainer.getVisibility() == View.VISIBLE)) {
            handled = false;
        }
        else {
            handled = jalmeRiaModePresenter.proceedWithActionBarTap();
        }
        return handled;
    }

    // Hides the ENC warning, which lets Next leave the start point page again.
    public void dismissEncWarning(View view) {
        if(encWarningContainer.getVisibility() == View.VISIBLE) {
            encWarningContainer.setVisibility(View.GONE);
        }
    }

    // Hides the mode warning, which lets action bar taps reach the presenter on the map pages.
    public void dismissModeWarning(View view) {
        if(modeWarningContainer.getVisibility() == View.VISIBLE) {
            modeWarningContainer.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(commitPendingTripDataTask!=null)
            commitPendingTripDataTask.cancelTask();
        jalmeRiaModePresenter.detach();
        weatherPresenter.detach();
        checklistPresenter.detach();
        if(mLocationClient!=null){
            mLocationClient.disconnect();
            mLocationClient.detach();
        }
        if(timeTV!=null)
            timeTV.setOnClickListener(null);
        if(dateTV!=null)
            dateTV.setOnClickListener(null);
        if(nextButton!=null)
            nextButton.setOnClickListener(null);
        if(continueButton!=null)
            continueButton.setOnClickListener(null);
        onVesselNameSetCallback = null;
        if(inForwardAnimation!=null){
            inForwardAnimation.setAnimationListener(null);
            inForwardAnimation = null;
        }
        if(inBackwardAnimation!=null){
            inBackwardAnimation.setAnimationListener(null);
            inBackwardAnimation = null;
        }
        if(outBackwardAnimation!=null){
            outBackwardAnimation.setAnimationListener(null);
            outBackwardAnimation = null;
        }
        if(outForwardAnimation!=null){
            outForwardAnimation.setAnimationListener(null);
            outForwardAnimation = null;
        }

        startPointMarker = null;
        endPointMarker = null;
        wayPointMarker = null;
   }

    public void addNewContact(View view) {
        Intent intent = new Intent(this, ManageContactActivity.class);
        this.startActivity(intent);
    }

    @Override
    public void switchMapType(View view) {
        if(jalmeRiaMapLayout!=null){
            // Temporarily swap the id so the map layout recognises the requested map type
            int tmpId = view.getId();
            if(view.getId() == R.id.sailPlanHybridMap)
                view.setId(R.id.satTypeBtn);
            else
                view.setId(R.id.rightMostTypeBtn);

            jalmeRiaMapLayout.switchMapType(view);

            view.setId(tmpId);
        }
    }

    @Override
    protected boolean doInitialiseHelpScreen() {
        return true;
    }
}
