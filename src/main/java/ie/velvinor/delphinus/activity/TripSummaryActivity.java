/*
 * Shows the summary of one finished trip on a Google map and leaves most rendering and button
 * behaviour to a presenter chosen by tracking mode. doCreate reads the trip id, name, end points,
 * times, share token and fastest-segment indexes from the launching intent, or from the saved
 * bundle after recreation, under the same keys that onSaveInstanceState writes. It then passes
 * views, unit labels and screen size to the presenter. Drawing waits for the asynchronous map
 * callback, so all presenter setup happens first. Button handlers log an analytics event tagged
 * with the current screen name, then share, donate, open analytics or finish through the
 * presenter, and help overlays are registered with the application's assistant under string keys.
 */
package ie.velvinor.delphinus.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.ui.assistant.AppAssistant;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.delphinus.view.ActionBarItemOnTapListener;
import ie.velvinor.delphinus.view.TypefacedTextView;
import ie.velvinor.jalmeria.flurry.FlurryAgentUtils;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;

import jalmeria.R;

public class TripSummaryActivity extends DelphinusRoboSherlockMapActivity implements
        ActionBarItemOnTapListener, ITripSummaryView, Assistable,
        OnMapReadyCallback {

    private ImageButton shareButton;

    private ImageButton homeButton;
    private View playControlsPanel;

    private View tripSummaryContainer;

    private ImageButton playButton;

    /**
     * Made visible when the SMS donate feature is available to the user
     */
    private LinearLayout donateOptionAvailableContainer;
    private boolean pendingPublish;

    private View buttonContainer;

    private TypefacedTextView name;

    private TypefacedTextView dataFieldLabel1;
    private TypefacedTextView dataFieldLabel2;
    private TypefacedTextView dataFieldLabel3;
    private TypefacedTextView dataFieldLabel4;

    private TypefacedTextView dataFieldValue1;
    private TypefacedTextView dataFieldValue2;
    private TypefacedTextView dataFieldValue3;
    private TypefacedTextView dataFieldValue4;
    private View summaryLayout;

    /**
     * Vehicle name from the intent or saved state, passed unchanged to the presenter and written
     * back out in onSaveInstanceState.
     */
    private String vehicleName;

    private String nmUnitLabel;

    /**
     * Trip id for the presenter; onClickShare also needs it, together with tripToken, to build the
     * share link.
     */
    private String tripId;

    /**
     * String array read from the intent or bundle and passed to the presenter as is; it is never
     * parsed in this class.
     */
    private String[] startPointCoords;

    private String[] endPointCoords;

    /**
     * Used only in the share URL and in saved state; when it is null, share does nothing.
     */
    private String tripToken;

    /**
     * Format string filled by onClickShare with three arguments in order: server URL, trip id,
     * token.
     */
    private String shareUrlTemplate;
    private GoogleMap googleMap;

    private String tripStartDateTime;

    private String tripEndDateTime;

    private String ktsUnitLabel;

    /**
     * Package-private singleton from TripDAO.getInstance, passed to the presenter in doCreate.
     */
    TripDAO tripDAO;

    /**
     * Whether donating opens the donate URL in a browser instead of the
     * donate screen
     */
    private boolean basicDonateView;

    private ImageButton donateButton;

    /**
     * Built in doCreate by tracking mode and also stored as the inherited mapTypePresenter, so map
     * type changes and the trip summary go through the same object.
     */
    private AbstractTripSummaryPresenter tripSummaryPresenter;

    /**
     * Starts fully transparent and is moved up in doCreate; alpha does not take a view out of
     * layout.
     */
    protected RadioGroup sailPlanMapTypeBtnContainer;
    protected RadioButton satTypeBtn;
    protected RadioButton rightMostTypeBtn;

    /**
     * The value "jalmeria.JALMERIA_MODE" picks the sail plan analytics name in doCreate and the
     * alert help text in preparePerfHelpLayout; every other value, null included, takes the other
     * branch.
     */
    private String trackingMode;

    private View helpBackground;
    /**
     * Assistant key of the help overlay last chosen; showHelp resets it from the play panel's
     * visibility each time.
     */
    private String helpScreenInEffect;

    /**
     * Keys the app assistant uses for this screen's overlays; clearAppAssistant removes all three,
     * but only the first two are ever shown here.
     */
    private static final String HELP_PERF_TRIP_SCREEN_NAME = "HELP_PERF_TRIP_SCREEN_NAME";
    private static final String HELP_PERF_ANALYTICS_SCREEN_NAME = "HELP_PERF_ANALYTICS_SCREEN_NAME";
    private static final String HELP_ALERT_TRIP_SCREEN_NAME = "HELP_ALERT_TRIP_SCREEN_NAME";

    private ImageView playSpeedIndicatorCircle;
    private TypefacedTextView playSpeedIndicator;
    private AppAssistant appAssistant;

    /**
     * When true, back finishes this screen directly instead of letting the presenter decide.
     */
    private boolean startedFromTripHistory;

    private LinearLayout incidentPhotoContainer;
    private WebView incidentPhotoWebView;
    /**
     * First format argument of the share URL.
     */
    private String jalmeriaServerUrl;

    /**
     * Fastest-segment index strings kept as they came and handed to the presenter unparsed; both
     * are saved and restored with the other trip fields.
     */
    private String fastestOneMinIdxs;
    private String fastestFiveMinIdxs;
    private TextView incidentPhotoDateTime;
    private TextView incidentPhotoLocation;

    @Override
    public boolean onActionBarItemTap() {
        return true;
    }

    /**
     * findViewById only finds these views once trip_summary_layout is set, so this needs
     * doSetContentView to have run first; if not, every field stays null.
     */
    private void initializeView() {
        name = (TypefacedTextView) findViewById(R.id.name);
        dataFieldLabel1 = (TypefacedTextView) findViewById(R.id.dataFieldLabel1);
        dataFieldValue1 = (TypefacedTextView) findViewById(R.id.dataFieldValue1);

        dataFieldLabel2 = (TypefacedTextView) findViewById(R.id.dataFieldLabel2);
        dataFieldValue2 = (TypefacedTextView) findViewById(R.id.dataFieldValue2);

        dataFieldLabel3 = (TypefacedTextView) findViewById(R.id.dataFieldLabel3);
        dataFieldValue3 = (TypefacedTextView) findViewById(R.id.dataFieldValue3);

        dataFieldLabel4 = (TypefacedTextView) findViewById(R.id.dataFieldLabel4);
        dataFieldValue4 = (TypefacedTextView) findViewById(R.id.dataFieldValue4);

        shareButton = (ImageButton) findViewById(R.id.shareButton);
        homeButton = (ImageButton) findViewById(R.id.homeButton);
        playButton = (ImageButton) findViewById(R.id.playButton);
        tripSummaryContainer = findViewById(R.id.tripSummaryContainer);
        summaryLayout = findViewById(R.id.summaryLayout);
        playControlsPanel = findViewById(R.id.playControlsPanel);
        helpBackground = findViewById(R.id.helpBackground);
        playSpeedIndicatorCircle = (ImageView) findViewById(R.id.playSpeedIndicatorCircle);
        playSpeedIndicator = (TypefacedTextView) findViewById(R.id.playSpeedIndicator);
        donateOptionAvailableContainer = (LinearLayout) findViewById(R.id.donateButtonContainer);
        donateButton = (ImageButton) findViewById(R.id.donateButton);
        buttonContainer = findViewById(R.id.buttonContainer);
        satTypeBtn = (RadioButton) findViewById(R.id.satTypeBtn);
        rightMostTypeBtn = (RadioButton) findViewById(R.id.rightMostTypeBtn);
        sailPlanMapTypeBtnContainer = (RadioGroup) findViewById(R.id.mapTypeBtnContainer);
        incidentPhotoContainer = (LinearLayout) findViewById(R.id.incidentPhotoContainer);
        incidentPhotoWebView = (WebView) findViewById(R.id.incidentPhotoWebView);
        incidentPhotoDateTime = (TextView) findViewById(R.id.incidentPhotoDateTimeTextView);
        incidentPhotoLocation = (TextView) findViewById(R.id.incidentPhotoLocationTextView);
    }

    /**
     * Reads unit labels, the donate mode flag and the two share URL parts from resources once per
     * creation.
     */
    private void initializeResources() {
        nmUnitLabel = getResources().getString(R.string.nmUnitLabel);
        ktsUnitLabel = getResources().getString(R.string.ktsUnitLabel);
        basicDonateView = getResources().getBoolean(R.bool.basicDonateView);
        shareUrlTemplate = getResources().getString(R.string.shareTripUrl);
        jalmeriaServerUrl = getResources().getString(R.string.jalmeriaServerUrl);
    }

    @Override
    public void doSetContentView() {
        setContentView(R.layout.trip_summary_layout);
    }

    @Override
    public void doCreate(Bundle savedInstanceState) {
        initializeView();
        initializeResources();
        tripDAO = TripDAO.getInstance();
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.tripMapView);
        // onMapReady is called later, once the map is ready, so nothing drawn on the map may
        // happen before that callback.
        mapFragment.getMapAsync(this);
        sailPlanMapTypeBtnContainer.setAlpha(0);
        // Always read from the intent, even after recreation, because the intent outlives the
        // activity instance and this flag is not saved to the bundle.
        startedFromTripHistory = getIntent().getBooleanExtra("jalmeria.FROM_TRIP_HISTORY", false);
        // A null bundle means a fresh launch. Otherwise each field is restored under the same key
        // onSaveInstanceState used, so a key renamed in only one of the two places comes back
        // null.
        if (savedInstanceState == null) {
            tripId = getIntent().getStringExtra("TRIP_ID_EXTRA");
            vehicleName = getIntent().getStringExtra("ie.velvinor.delphinus.NAME_EXTRA");
            startPointCoords = getIntent().getStringArrayExtra("jalmeria.START_POINT_EXTRA");
            endPointCoords = getIntent().getStringArrayExtra("jalmeria.END_POINT_EXTRA");
            tripStartDateTime = getIntent().getStringExtra("jalmeria.TRIP_START_TIME_EXTRA");
            tripEndDateTime = getIntent().getStringExtra("jalmeria.TRIP_END_TIME_EXTRA");
            tripToken = getIntent().getStringExtra("jalmeria.TRIP_TOKEN_EXTRA");
            trackingMode = getIntent().getStringExtra("jalmeria.TRACKING_MODE_EXTRA");
            fastestOneMinIdxs = getIntent().getStringExtra("jalmeria.TRIP_FASTEST_ONE_MIN_EXTRA");
            fastestFiveMinIdxs = getIntent().getStringExtra("jalmeria.TRIP_FASTEST_FIVE_MIN_EXTRA");
        } else {
            tripId = savedInstanceState.getString("TRIP_ID_EXTRA");
            vehicleName = savedInstanceState.getString("ie.velvinor.delphinus.NAME_EXTRA");
            startPointCoords = savedInstanceState
                    .getStringArray("jalmeria.START_POINT_EXTRA");
            tripStartDateTime = savedInstanceState
                    .getString("jalmeria.TRIP_START_TIME_EXTRA");
            tripEndDateTime = savedInstanceState.getString("jalmeria.TRIP_END_TIME_EXTRA");
            tripToken = savedInstanceState.getString("jalmeria.TRIP_TOKEN_EXTRA");
            endPointCoords = savedInstanceState
                    .getStringArray("jalmeria.END_POINT_EXTRA");
            trackingMode = savedInstanceState.getString("jalmeria.TRACKING_MODE_EXTRA");
            fastestOneMinIdxs = savedInstanceState.getString("jalmeria.TRIP_FASTEST_ONE_MIN_EXTRA");
            fastestFiveMinIdxs = savedInstanceState.getString("jalmeria.TRIP_FASTEST_FIVE_MIN_EXTRA");
        }
        // flurryEvent becomes the CurrentScreen value in every analytics event this screen logs.
        if ("jalmeria.JALMERIA_MODE".equals(trackingMode)) {
            flurryEvent = "SailPlanCompleteTripSummaryScreen";
        } else {
            flurryEvent = "TrackOnlyCompleteTripSummaryScreen";
        }
        tripSummaryPresenter = AbstractTripSummaryPresenter.newInstance(this,
                trackingMode);
        mapTypePresenter = tripSummaryPresenter;
        // Default help key before showHelp chooses between the trip and analytics overlays.
        helpScreenInEffect = HELP_PERF_TRIP_SCREEN_NAME;
        boolean donateAvailable = false;
        // getSignedInUser() and getFeatures() are dereferenced unchecked, so a user must be loaded
        // before this screen is created. A non-null SMS donate feature both shows the container
        // and tells the presenter.
        if (DelphinusApplication.getSignedInUser().getFeatures()
                .getSmsDonate() != null) {
            donateOptionAvailableContainer.setVisibility(View.VISIBLE);
            donateAvailable = true;
        } else {
            donateOptionAvailableContainer.setVisibility(View.GONE);
        }
        ((PerformanceTripSummaryPresenter) tripSummaryPresenter).setDonateContainer(donateOptionAvailableContainer);
        ((PerformanceTripSummaryPresenter) tripSummaryPresenter).setDonateAvailable(donateAvailable);
        ((PerformanceTripSummaryPresenter) tripSummaryPresenter).setFastestOneMinSegmentIdxs(fastestOneMinIdxs);
        ((PerformanceTripSummaryPresenter) tripSummaryPresenter).setFastestFiveMinSegmentIdxs(fastestFiveMinIdxs);
        ((PerformanceTripSummaryPresenter) tripSummaryPresenter).setDoneButton(homeButton);
        ((PerformanceTripSummaryPresenter) tripSummaryPresenter).setDoneButtonContainer(buttonContainer);
        ((PerformanceTripSummaryPresenter) tripSummaryPresenter).setDonateBtn(donateButton);
        ((PerformanceTripSummaryPresenter) tripSummaryPresenter).setShareButton(shareButton);
        ((PerformanceTripSummaryPresenter) tripSummaryPresenter).setTripAnalyticsButton(playButton);
        ((PerformanceTripSummaryPresenter) tripSummaryPresenter).setSummaryContainer(summaryLayout);
        ((PerformanceTripSummaryPresenter) tripSummaryPresenter).setTripSummaryContainer(tripSummaryContainer);
        ((PerformanceTripSummaryPresenter) tripSummaryPresenter).setPlayControlsPanel(playControlsPanel);
        ((PerformanceTripSummaryPresenter) tripSummaryPresenter).setPlaySpeedIndicator(playSpeedIndicator);
        ((PerformanceTripSummaryPresenter) tripSummaryPresenter).setPlaySpeedIndicatorCircle(playSpeedIndicatorCircle);
        ((PerformanceTripSummaryPresenter) tripSummaryPresenter).setMapTypeBtnContainer(sailPlanMapTypeBtnContainer);
        ((PerformanceTripSummaryPresenter) tripSummaryPresenter).setIncidentPhotoContainer(incidentPhotoContainer);
        ((PerformanceTripSummaryPresenter) tripSummaryPresenter).setIncidentPhotoWebView(incidentPhotoWebView);

        ((PerformanceTripSummaryPresenter) tripSummaryPresenter).setIncidentPhotoDateTime(incidentPhotoDateTime);
        ((PerformanceTripSummaryPresenter) tripSummaryPresenter).setIncidentPhotoLocation(incidentPhotoLocation);

        // Size of the default display in pixels, for example 1080 by 1920, passed on as width then
        // height.
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        ((PerformanceTripSummaryPresenter) tripSummaryPresenter).setScreenWidth(size.x);
        ((PerformanceTripSummaryPresenter) tripSummaryPresenter).setScreenHeight(size.y);

        // Shift the map type buttons up by 75dp
        sailPlanMapTypeBtnContainer.setY(sailPlanMapTypeBtnContainer.getY()
                - TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75,
                getResources().getDisplayMetrics()));

        // These setters all run before onMapReady, so the presenter has every view, label and
        // coordinate by the time renderTripSummary is called.
        tripSummaryPresenter.setMapTypeButtons(satTypeBtn, rightMostTypeBtn);
        tripSummaryPresenter.setTripId(tripId);
        tripSummaryPresenter.setVehicleName(vehicleName);
        tripSummaryPresenter.setTripStartDateTime(tripStartDateTime);
        tripSummaryPresenter.setTripEndDateTime(tripEndDateTime);
        tripSummaryPresenter.setTripDao(tripDAO);
        tripSummaryPresenter.setDataField1(dataFieldLabel1, dataFieldValue1);
        tripSummaryPresenter.setDataField2(dataFieldLabel2, dataFieldValue2);
        tripSummaryPresenter.setNameView(name);
        tripSummaryPresenter.setDataField3(dataFieldLabel3, dataFieldValue3);
        tripSummaryPresenter.setDataField4(dataFieldLabel4, dataFieldValue4);
        tripSummaryPresenter.setNMUnitsLabel(nmUnitLabel);
        tripSummaryPresenter.setKtsUnitLabel(ktsUnitLabel);
        tripSummaryPresenter.setStartPointCoords(startPointCoords);
        tripSummaryPresenter.setEndPointCoords(endPointCoords);
        // Taken last; showHelp and showAnalyticsHelpIfRequired use it without a null check, while
        // clearAppAssistant checks for null.
        appAssistant = ((DelphinusApplication) getApplication())
                .getAssistant();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The map is stored and handed to the presenter before rendering, because
        // renderTripSummary draws on it.
        this.googleMap = googleMap;
        tripSummaryPresenter.setGoogleMap(googleMap);
        tripSummaryPresenter.renderTripSummary();
        googleMap.getUiSettings().setZoomControlsEnabled(false);

        // setMyLocationEnabled throws a SecurityException without location permission, so it is
        // called only when permission is already granted; otherwise permission is requested
        // instead.
        if (locationPermissionGranted()) {
            googleMap.setMyLocationEnabled(false);
        } else {
            requestFineLocationPermission();
        }
        // Inherited; applies the current map type to the newly delivered map.
        setMapType(googleMap);
    }

    /**
     * Detaches the presenter after the base class is torn down.
     */
    protected void onDestroy() {
        super.onDestroy();
        tripSummaryPresenter.detach();
    }

    /**
     * Removes all three help overlays from the shared assistant; does nothing if the assistant was
     * never obtained.
     */
    protected void clearAppAssistant() {
        if (appAssistant != null) {
            appAssistant.removeScreen(HELP_PERF_ANALYTICS_SCREEN_NAME);
            appAssistant.removeScreen(HELP_PERF_TRIP_SCREEN_NAME);
            appAssistant.removeScreen(HELP_ALERT_TRIP_SCREEN_NAME);
        }
    }

    @Override
    public boolean ignoreNullUser() {
        return false;
    }

    @Override
    public void doOnRestoreInstanceState(Bundle savedInstanceState) {

    }

    protected void onResume() {
        super.onResume();
    }

    protected void onPause() {
        super.onPause();
    }

    /**
     * Writes the same keys doCreate reads back; null fields are stored as null and restored as
     * null.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("TRIP_ID_EXTRA", tripId);
        outState.putString("ie.velvinor.delphinus.NAME_EXTRA", vehicleName);
        outState.putStringArray("jalmeria.START_POINT_EXTRA", startPointCoords);
        outState.putStringArray("jalmeria.END_POINT_EXTRA", endPointCoords);
        outState.putString("jalmeria.TRIP_START_TIME_EXTRA", tripStartDateTime);
        outState.putString("jalmeria.TRIP_END_TIME_EXTRA", tripEndDateTime);
        outState.putString("jalmeria.TRIP_TOKEN_EXTRA", tripToken);
        outState.putString("jalmeria.TRACKING_MODE_EXTRA", trackingMode);
        outState.putString("jalmeria.TRIP_FASTEST_ONE_MIN_EXTRA", fastestOneMinIdxs);
        outState.putString("jalmeria.TRIP_FASTEST_FIVE_MIN_EXTRA", fastestFiveMinIdxs);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cannot be cancelled, so the only way out is OK, which goes through onClickOk just like the
     * done button and also logs a DoneButton event.
     */
    @Override
    public void handleError() {
        Dialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.loadDataInAppMapErrorMessage)
                .setTitle(R.string.loadDataInAppMapErrorTitle)
                .setPositiveButton(R.string.OK,
                        new DialogInterface.OnClickListener() {

                            public void onClick(
                                    DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                                // The view argument is unused by onClickOk, so null is accepted
                                // here.
                                onClickOk(null);
                            }
                        }).setCancelable(false).create();

        alertDialog.show();
    }

    /**
     * Logs the done press, then the presenter decides where to go next.
     */
    public void onClickOk(View v) {
        FlurryAgentUtils.logEvent("DoneButton",
                ImmutableMap.<String, String>builder()
                        .put("Action", "Pressed")
                        .put("CurrentScreen", flurryEvent).build());
        tripSummaryPresenter.onOkClicked();
    }

    /**
     * Unlike handleError, this can be cancelled, and OK only closes the dialog, leaving the user
     * on this screen.
     */
    @Override
    public void showNoPingsMessage() {
        Dialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.inAppMapNoPingDataMessage)
                .setTitle(R.string.inAppMapNoPingDataTitle)
                .setPositiveButton(R.string.OK,
                        new DialogInterface.OnClickListener() {
                            public void onClick(
                                    DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }).create();

        alertDialog.show();
    }

    /**
     * Returns the dialog unshown; the caller shows and dismisses it.
     */
    @Override
    public ProgressDialog getProgressDialog(int messageId) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(messageId));
        return progressDialog;
    }

    /**
     * Resource flag basicDonateView chooses between the donate URL in an external viewer and the
     * in-app DonateActivity; the event is logged either way.
     */
    public void donate(View view) {
        FlurryAgentUtils.logEvent("DonateButton", ImmutableMap.<String, String>builder()
                .put("Action", "Pressed").put("CurrentScreen", flurryEvent).build());

        if (basicDonateView) {
            Uri uri = Uri.parse(getString(R.string.donateUrl));
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        } else {
            Intent i = new Intent(this, DonateActivity.class);
            startActivity(i);
        }

    }

    /**
     * Needs both the trip id and the token; if either is null, nothing happens and no event is
     * logged.
     */
    public void onClickShare(View view) {
        if (tripId != null && tripToken != null) {
            // For example, template "%s/trip/%s/%s" with server "S", id "7" and token "T" gives
            // "S/trip/7/T", which is then put into the inherited share message format.
            String url = String.format(shareUrlTemplate, jalmeriaServerUrl, tripId,
                    tripToken);
            String fullMessage = String.format(shareTripFromSummaryMessage, url);
            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, fullMessage);
            // A null chooser title leaves the chooser's default heading.
            startActivity(Intent.createChooser(sendIntent, null));
            FlurryAgentUtils.logEvent("ShareCompletedTripButton",
                    ImmutableMap.<String, String>builder()
                            .put("Action", "Pressed")
                            .put("CurrentScreen", flurryEvent).build());
        }
    }

    /**
     * Done for an alert trip outside menu mode: back to the sail plan wizard (onOkClicked then
     * finishes this screen).
     */
    @Override
    public void goToTripCreationScreen() {
        startActivity(new Intent(this, TripCreationActivity.class));
    }

    /**
     * Nothing to share is ignored without any message to the user.
     */
    @Override
    public void handleNothingToShare() {
    }

    @Override
    protected boolean doInitialiseHelpScreen() {
        return true;
    }

    @Override
    public boolean doOnNavigationItemSelected(int itemPosition, long itemId) {
        return false;
    }

    @Override
    public boolean doCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * The check uses the analytics key, but showHelp picks the overlay again from the play panel's
     * visibility, so the trip help appears if that panel is hidden.
     */
    @Override
    public void showAnalyticsHelpIfRequired() {
        if (appAssistant.needsToShowHelpFor(this,
                HELP_PERF_ANALYTICS_SCREEN_NAME)) {
            showHelp(false);
        }
    }

    /**
     * Order matters: an open incident photo is closed first, then a screen opened from trip
     * history finishes, and only otherwise does the presenter handle back.
     */
    @Override
    public boolean doOnBackPressed() {
        if (incidentPhotoContainer.getVisibility() == View.VISIBLE) {
            incidentPhotoContainer.setVisibility(View.GONE);
            // Clears the web view's back history so the next photo starts fresh.
            incidentPhotoWebView.clearHistory();
            return true;
        } else if (startedFromTripHistory) {
            finish();
            return true;
        } else {
            // Whatever the presenter returns is passed on as whether back was handled.
            return tripSummaryPresenter.handleOnBackPressed();
        }
    }

    /**
     * Logs the playback press, then the presenter opens analytics.
     */
    public void launchTripAnalytics(View v) {
        FlurryAgentUtils.logEvent("PlaybackButton",
                ImmutableMap.<String, String>builder()
                        .put("Action", "Pressed")
                        .put("CurrentScreen", flurryEvent).build());
        tripSummaryPresenter.launchTripAnalytics();
    }

    @Override
    public void displayHelp() {
        showHelp(false);
    }

    /**
     * The play controls panel being visible means analytics playback is on screen, so the
     * analytics overlay is chosen; otherwise the trip overlay is used.
     */
    private void showHelp(boolean waitForLayoutChangeToComplete) {
        if (playControlsPanel.getVisibility() == View.VISIBLE) {
            helpScreenInEffect = HELP_PERF_ANALYTICS_SCREEN_NAME;
        } else {
            helpScreenInEffect = HELP_PERF_TRIP_SCREEN_NAME;
        }
        // Skips everything while the chosen overlay is already showing, so repeated calls neither
        // rebuild nor stack it.
        if (!appAssistant.isScreenShowing(helpScreenInEffect)) {
            // Only the trip overlay is built here, each time before it is shown; the analytics
            // overlay is shown by key alone.
            if (!HELP_PERF_ANALYTICS_SCREEN_NAME
                    .equals(helpScreenInEffect)) {
                preparePerfHelpLayout(waitForLayoutChangeToComplete);
            }
            appAssistant.show(helpScreenInEffect);
        }
    }

    /**
     * Registers the trip help screen with one section; tripSummaryContainer is cast to
     * RelativeLayout, so the layout must declare it as one.
     */
    private void preparePerfHelpLayout(boolean waitForLayoutChangeToComplete) {
        // Alert mode uses the alert_track string and drawable; every other mode uses per_summary.
        boolean isAlertMode = "jalmeria.JALMERIA_MODE"
                .equals(trackingMode);

        appAssistant.newScreen(
                HELP_PERF_TRIP_SCREEN_NAME, this, helpBackground,
                (RelativeLayout) tripSummaryContainer,
                waitForLayoutChangeToComplete).addSectionWithStringAndImage(
                null, isAlertMode ? R.string.alert_track
                        : R.string.per_summary,
                isAlertMode ? R.drawable.alert_track
                        : R.drawable.per_summary);

    }

    /**
     * Click handler that does nothing.
     */
    public void dismissEncWarning(View v) {
    }
}
