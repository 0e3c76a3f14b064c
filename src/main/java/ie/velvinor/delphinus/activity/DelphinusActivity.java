/*
 * Base activity that the app's screens extend: it builds shared views, presenters and string
 * templates once the subclass has set its layout, and gives every screen the same buttons, back
 * handling, permission requests and dialogs. Most button handlers log an analytics event and pass
 * a numeric action to the navigation drawer. Location-gated actions are held in
 * pendingNavigationAction while permission is requested, and onRequestPermissionsResult replays
 * them. Local broadcast receivers are registered in onResume and unregistered in onPause. Incident
 * photos go from a chooser dialog to a permission check, then a camera or library intent, then
 * onActivityResult, then a confirmation dialog that starts the upload service.
 */
package ie.velvinor.delphinus.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.internal.DelphinusActionBar;
import ie.velvinor.delphinus.location.JalmeRiaLocationClient;
import ie.velvinor.delphinus.receivers.FlagAlphaReceiver;
import ie.velvinor.delphinus.services.IncidentPhotoUploadService;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.delphinus.ui.assistant.AppAssistant;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.delphinus.util.NullUserHelper;
import ie.velvinor.delphinus.view.HighResImageContentProvider;
import ie.velvinor.delphinus.view.TypefacedTextView;
import ie.velvinor.delphinus.weather.IWeatherPresenter;
import ie.velvinor.delphinus.weather.IWeatherView;
import ie.velvinor.delphinus.weather.WeatherPresenterFactory;
import ie.velvinor.jalmeria.JalmeRiaNavigationDrawer;
import ie.velvinor.jalmeria.activities.MessageCentreListActivity;
import ie.velvinor.jalmeria.annotation.Nullable;
import ie.velvinor.jalmeria.flurry.FlurryAgentUtils;
import ie.velvinor.jalmeria.model.JalmeRiaBroadcast;
import ie.velvinor.jalmeria.model.SharePointRequest;
import ie.velvinor.jalmeria.widget.JalmeRiaMapLayout;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Date;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;
import org.springframework.http.HttpStatus;

import jalmeria.R;

/**
 * This class to be an abstract class with common functionality for all activities.
 */
public abstract class DelphinusActivity extends DelphinusRoboActionBarActivity implements IWeatherView {

    /**
     * Help screen name used by initHelpScreen when a subclass leaves helpScreenName null.
     */
    public static final String HELP_SCREEN_GENERIC = "HELP_SCREEN_GENERIC";
    /**
     * Activity-result request codes for the incident photo flow, matched in onActivityResult. They
     * are separate from the small permission request codes handled in onRequestPermissionsResult.
     */
    private static final int OPEN_CAMERA_REQUEST = 12000;
    private static final int OPEN_PHOTO_LIBRARY_REQUEST = 12001;
    public BroadcastReceiver notificationCountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The notification count is re-read on every broadcast. A dialog is shown only when
            // the intent also carries a JalmeRiaBroadcast. The intent must carry extras, because
            // getExtras() is read without a null check.
            if (intent != null) {
                JalmeRiaBroadcast broadcast = (JalmeRiaBroadcast) intent.getExtras().get("jalmeria.BROADCAST_MESSAGE");
                updateNavigationMenuBadge();
                if (broadcast != null) {
                    displayBroadcastDialog(broadcast);
                }
            }
        }
    };
    /**
     * Created in onCreate. Most button handlers delegate to its doAction with a numeric action
     * code, so they must not run before onCreate.
     */
    protected JalmeRiaNavigationDrawer jalmeRiaNavigationDrawer;
    protected String helpScreenName;
    @Nullable
    protected View helpBackground;
    @Nullable
    protected ViewGroup viewContainer;
    @Nullable
    protected RelativeLayout rootLayout;
    @Nullable
    protected TypefacedTextView currentLocationValueText;
    protected AppAssistant assistant;
    protected DelphinusActionBar delphinusActionBar;
    protected PanPanPresenter panPanPresenter;
    protected TripDAO tripDAO;
    protected Location lastLocation;
    protected DelphinusApplication delphinusApplication;
    protected JalmeRiaMapLayout.JalmeriaMapInfoWindowClickListener jalmeriaMapInfoWindowClickListener;
    String shareLocationMessage;
    protected String appName;
    String shareTripMessage;
    String shareTripFromSummaryMessage;
    TextView navigationBadgeText;
    NavigationView navigationView;
    protected IWeatherPresenter weatherPresenter;
    protected NullUserHelper nullUserHelper;
    /**
     * Action code waiting for a location or call permission grant; -1 means nothing is pending.
     */
    private int pendingNavigationAction = -1;
    /**
     * Created once, on the first onResume, together with localBroadcastManager. It is then
     * registered on every resume and unregistered on every pause.
     */
    private BroadcastReceiver weatherServiceErrorBroadcastReceiver;
    private AlertDialog messageDialog;
    private String shareUrlTemplate;
    private String shareLocationUrl;
    private String jalmeriaServerUrl;
    private ConnectivityManager connectivityManager;
    private JalmeRiaLocationClient jalmeRiaLocationClient;
    /**
     * Number to dial once CALL_PHONE is granted. It is set by requestMakeCallPermission and
     * cleared after the call in onRequestPermissionsResult.
     */
    private String pendingCallNumber;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Created with the activity. It is registered only in onResume, through localBroadcastManager,
     * and unregistered in onPause.
     */
    public BroadcastReceiver flagAlphaBroadcastReceiver = new FlagAlphaReceiver(this);
    private String photoTripId;
    private String incidentPhotoUserChoice;

    /**
     * The weather presenter is created here, in the constructor, before any layout exists. Its
     * view work is deferred until showWeather or showWeatherForLocation calls doOnCreate.
     */
    public DelphinusActivity() {
        this.weatherPresenter = WeatherPresenterFactory.newWeatherPresenter(this);
        this.nullUserHelper = new NullUserHelper();
    }

    /**
     * Looks up views in the subclass layout, so it must run after doSetContentView. Views marked
     * nullable may be absent from a layout; displayHelp and shareLocation check them before use.
     */
    private void initializeView() {
        navigationBadgeText = (TextView) findViewById(R.id.navigationCountTextPanel);
        navigationView = (NavigationView) findViewById(R.id.jalmeriaNavigationView);
        helpBackground = findViewById(R.id.helpBackground);
        viewContainer = (ViewGroup) findViewById(R.id.viewContainer);
        rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
        currentLocationValueText = (TypefacedTextView) findViewById(R.id.currentLocationValue);

        helpBackground = findViewById(R.id.helpBackground);
        viewContainer = (ViewGroup) findViewById(R.id.viewContainer);
        rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
        currentLocationValueText = (TypefacedTextView) findViewById(R.id.currentLocationValue);
    }

    /**
     * Reads the share message and URL templates once. shareTrack and shareLocation later fill
     * their placeholders with String.format.
     */
    private void initializeResources() {
        shareLocationMessage = getResources().getString(R.string.shareLocationMessage);
        appName = getResources().getString(R.string.app_name);
        shareTripMessage = getResources().getString(R.string.shareTripMessage);
        shareTripFromSummaryMessage = getResources().getString(R.string.shareTripFromSummaryMessage);
        shareUrlTemplate = getResources().getString(R.string.shareTripUrl);
        shareLocationUrl = getResources().getString(R.string.shareLocationUrl);
        jalmeriaServerUrl = getResources().getString(R.string.jalmeriaServerUrl);
    }

    /**
     * Logs the press with the current screen name, then hands action 13 to the drawer. The
     * handlers below follow the same log-then-doAction pattern with their own codes.
     */
    public void logout(View view) {
        FlurryAgentUtils.logEvent("LogOutButton",
                ImmutableMap.builder().put("Action", "Pressed").put("CurrentScreen", flurryEvent).build());
        jalmeRiaNavigationDrawer.doAction(this, 13);
    }

    public void home(View view) {
        FlurryAgentUtils.logEvent("HomeButton",
                ImmutableMap.builder().put("Action", "Pressed").put("CurrentScreen", flurryEvent).build());
        jalmeRiaNavigationDrawer.doAction(this, 0);
    }

    /**
     * Needs location permission and a connection. Without permission, action 1 is stored as
     * pending and the request goes out with code 1, so onRequestPermissionsResult can replay it.
     * With permission but no network, only a dialog is shown, yet the press is still logged and
     * the pending action is cleared.
     */
    public void sailPlan(View view) {
        if (locationPermissionGranted()) {
            if (isConnected()) {
                jalmeRiaNavigationDrawer.doAction(this, 1);
            } else {
                showNetworkConnectionRequiredDialog(this, R.string.dataConnectionRequiredToStartTripMessage);
            }

            FlurryAgentUtils.logEvent("SailPlanButton",
                    ImmutableMap.builder().put("Action", "Pressed").put("CurrentScreen", flurryEvent).build());
            setPendingNavigationAction(-1);
        } else {
            setPendingNavigationAction(1);
            requestFineLocationPermission();
        }
    }

    public void weather(View view) {
        FlurryAgentUtils.logEvent("LocalWeatherButton",
                ImmutableMap.builder().put("Action", "Pressed").put("CurrentScreen", flurryEvent).build());
        jalmeRiaNavigationDrawer.doAction(this, 6);
    }

    public void about(View view) {
        FlurryAgentUtils.logEvent("AboutButton",
                ImmutableMap.builder().put("Action", "Pressed").put("CurrentScreen", flurryEvent).build());
        jalmeRiaNavigationDrawer.doAction(this, 12);
    }

    /**
     * Same permission gate as sailPlan, with pending action 2, but with no connectivity check.
     */
    public void trackOnly(View view) {
        if (locationPermissionGranted()) {
            FlurryAgentUtils.logEvent("TrackOnlyButton",
                    ImmutableMap.builder().put("Action", "Pressed").put("CurrentScreen", flurryEvent).build());
            jalmeRiaNavigationDrawer.doAction(this, 2);
            setPendingNavigationAction(-1);
        } else {
            setPendingNavigationAction(2);
            requestFineLocationPermission();
        }
    }

    /**
     * Same permission gate, with pending action 5.
     */
    public void explorer(View view) {
        if (locationPermissionGranted()) {
            FlurryAgentUtils.logEvent("ExplorerButton",
                    ImmutableMap.builder().put("Action", "Pressed").put("CurrentScreen", flurryEvent).build());
            jalmeRiaNavigationDrawer.doAction(this, 5);
            setPendingNavigationAction(-1);
        } else {
            setPendingNavigationAction(5);
            requestFineLocationPermission();
        }
    }

    /**
     * Launches the emergency call only when the PanPan view is not already visible. Without
     * CALL_PHONE, it requests permission with code 4, and case 4 in onRequestPermissionsResult
     * repeats the visibility check and launch.
     */
    public void emergencyCall(View view) {
        if (emergencyCallPermissionGranted()) {
            FlurryAgentUtils.logEvent("EmergencyCallButton",
                    ImmutableMap.builder().put("Action", "Pressed").put("CurrentScreen", flurryEvent).build());
            if (!panPanPresenter.isVisible()) {
                panPanPresenter.launchEmergencyCallImmediately();
            }
        } else {
            requestEmergencyCallPermission();
        }

    }

    /**
     * Closes the PanPan view, then lets the map listener, if any, restore what it hides when an
     * overlay opens. closeWeather and onBackPressed use the same pairing.
     */
    public void closePanPan(View view) {
        if (panPanPresenter != null) {
            panPanPresenter.close();
            if (jalmeriaMapInfoWindowClickListener != null) {
                jalmeriaMapInfoWindowClickListener.showOnBack();
            }
        }
    }

    public void myProfile(View view) {
        FlurryAgentUtils.logEvent("MyProfileButton",
                ImmutableMap.builder().put("Action", "Pressed").put("CurrentScreen", flurryEvent).build());
        jalmeRiaNavigationDrawer.doAction(this, 3);
    }

    public void nearbyInformation(View view) {
        FlurryAgentUtils.logEvent("NearbyInformationButton",
                ImmutableMap.builder().put("Action", "Pressed").put("CurrentScreen", flurryEvent).build());
        jalmeRiaNavigationDrawer.doAction(this, 7);
    }

    public void messageCentre(View view) {
        FlurryAgentUtils.logEvent("MessageCenterButton",
                ImmutableMap.builder().put("Action", "Pressed").put("CurrentScreen", flurryEvent).build());
        jalmeRiaNavigationDrawer.doAction(this, 9);
    }

    public void safetyInformation(View view) {
        FlurryAgentUtils.logEvent("SafetyInformationButton",
                ImmutableMap.builder().put("Action", "Pressed").put("CurrentScreen", flurryEvent).build());
        jalmeRiaNavigationDrawer.doAction(this, 8);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the subclass sets its layout, the views are looked up against it, and
        // only then are the templates, presenters, action bar and drawer built. initializeView
        // would find nothing if it ran before doSetContentView.
        super.onCreate(savedInstanceState);

        doSetContentView();
        initializeView();
        initializeResources();

        // Create a new PanPanPresenter
        panPanPresenter = new PanPanPresenter(this);

        // Create a new DelphinusActionBar
        delphinusActionBar = new DelphinusActionBar();

        // Create new jalmeria location client
        jalmeRiaLocationClient = new JalmeRiaLocationClient(this);

        // The assistant and the application object come from the Application instance. Both casts
        // assume the manifest declares DelphinusApplication.
        assistant = ((DelphinusApplication) getApplication()).getAssistant();

        // get the application context
        delphinusApplication = ((DelphinusApplication) getApplicationContext());

        jalmeRiaNavigationDrawer = new JalmeRiaNavigationDrawer();

        tripDAO = TripDAO.getInstance();

        // The action bar and the PanPan presenter are set up here and again in every onResume.
        delphinusActionBar.setUp(this);
        panPanPresenter.setUp();

        // Read by isConnected, which therefore works only after onCreate.
        connectivityManager = (ConnectivityManager) DelphinusApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The location client is released on every pause, as well as in onDestroy.
        if (jalmeRiaLocationClient != null) {
            jalmeRiaLocationClient.detach();
            jalmeRiaLocationClient.disconnect();
        }

        if (messageDialog != null && messageDialog.isShowing()) {
            messageDialog.dismiss();
        }

        // localBroadcastManager is still null if the activity pauses before its first onResume, so
        // both unregister calls are guarded.
        if (localBroadcastManager != null) {
            if (weatherServiceErrorBroadcastReceiver != null) {
                localBroadcastManager.unregisterReceiver(weatherServiceErrorBroadcastReceiver);
            }

            if (flagAlphaBroadcastReceiver != null) {
                localBroadcastManager.unregisterReceiver(flagAlphaBroadcastReceiver);
            }
        }

        // Undoes the registration that onResume makes through LocalBroadcastManager.getInstance.
        LocalBroadcastManager
                .getInstance(this)
                .unregisterReceiver(notificationCountReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The screen-view event uses the subclass's flurryEvent, with flurryParameters when set
        // and otherwise a single Action=Viewed pair.
        delphinusApplication = ((DelphinusApplication) getApplicationContext());
        delphinusActionBar.setUp(this);
        panPanPresenter.setUp();

        FlurryAgentUtils.logEvent(flurryEvent, flurryParameters != null ? flurryParameters : ImmutableMap.builder().put("Action", "Viewed").build());

        // The manager and the weather error receiver are created once and reused, so every later
        // resume registers the same receiver instance that the previous pause unregistered.
        if (localBroadcastManager == null) {
            localBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
            weatherServiceErrorBroadcastReceiver = new WeatherServiceErrorBroadcastReceiver(this);
        }

        localBroadcastManager.registerReceiver(weatherServiceErrorBroadcastReceiver,
                new IntentFilter("jalmeria.ACTION_WEATHER_SERVICE_ERROR"));

        // Set up broadcast receiver for notifications
        LocalBroadcastManager
                .getInstance(this)
                .registerReceiver(notificationCountReceiver,
                        new IntentFilter("jalmeria.BROADCAST_NOTIFICATION_COUNT_UPDATE"));

        localBroadcastManager.registerReceiver(flagAlphaBroadcastReceiver,
                new IntentFilter("jalmeria.BROADCAST_NOTIFICATION_FLAG_ALPHA"));

        // Refreshes the badge on every resume, because count broadcasts are not received while
        // paused.
        updateNavigationMenuBadge();
    }

    /**
     * Reads NOTIFICATION_COUNT from default shared preferences, with 0 when missing. Zero hides
     * the badge; any other value is shown as text, so a count of 3 displays "3".
     * navigationBadgeText comes from initializeView, so this method must not run before onCreate.
     */
    public void updateNavigationMenuBadge() {
        int notificationCount = PreferenceManager
                .getDefaultSharedPreferences(DelphinusApplication.getContext())
                .getInt("NOTIFICATION_COUNT",
                        0);

        if (notificationCount == 0) {
            navigationBadgeText.setVisibility(View.GONE);
        } else {
            navigationBadgeText.setVisibility(View.VISIBLE);
            navigationBadgeText.setText(notificationCount + "");
        }
    }

    @Override
    protected void onDestroy() {
        // Releases everything onCreate attached: the location client, both presenters, and the
        // drawer's receivers.
        super.onDestroy();
        if (jalmeRiaLocationClient != null) {
            jalmeRiaLocationClient.detach();
            jalmeRiaLocationClient.disconnect();
        }

        if (panPanPresenter != null) {
            panPanPresenter.detach();
        }

        if (weatherPresenter != null) {
            weatherPresenter.detach();
        }

        if (jalmeRiaNavigationDrawer != null) {
            jalmeRiaNavigationDrawer.deregisterBroadcastReceivers();
            jalmeRiaNavigationDrawer.destroy();
        }
    }

    /**
     * Pass -1 to clear. Any other value is handed to the drawer's doAction when a code-1
     * permission result arrives.
     */
    public void setPendingNavigationAction(int pendingNavigationAction) {
        this.pendingNavigationAction = pendingNavigationAction;
    }

    public int getPendingNavigationAction() {
        return pendingNavigationAction;
    }

    /**
     * Subclass hooks. doSetContentView is called first in onCreate and must set the layout that
     * initializeView searches.
     */
    public abstract void doCreate(Bundle savedInstanceState);

    public abstract void doSetContentView();

    public abstract boolean doCreateOptionsMenu(Menu menu);

    public abstract boolean doOnNavigationItemSelected(int itemPosition, long itemId);

    public abstract void doOnRestoreInstanceState(Bundle savedInstanceState);

    /**
     * Closes the weather view, if a presenter exists, and restores the map listener as closePanPan
     * does.
     */
    public void closeWeather(View v) {
        if (weatherPresenter != null) {
            weatherPresenter.close();
            if (jalmeriaMapInfoWindowClickListener != null) {
                jalmeriaMapInfoWindowClickListener.showOnBack();
            }
        }
    }

    @Override
    public void showWeather(View view) {
        if (hasWeatherFeature()) {
            if (!weatherPresenter.isCreated()) {
                weatherPresenter.doOnCreate();
            }

            weatherPresenter.show();
        }

        FlurryAgentUtils.logEvent("WeatherScreen", ImmutableMap.builder().put("Action", "Viewed").build());
    }

    /**
     * The user requested to share the trip map.
     */
    public void shareTrack(View view) {

        // Does nothing when there is no active performance trip. Otherwise the URL template
        // receives, in order, the server URL, the trip id and the trip token, and the message
        // template receives the app name and that URL, before a plain-text share chooser opens.
        FlurryAgentUtils.logEvent("SharePerformanceTripInProgressButton",
                ImmutableMap.builder().put("Action", "Pressed").put("CurrentScreen", getFlurryEvent()).build());

        PerformanceTrip trip = tripDAO.getActivePerformanceTrip();

        if (trip != null) {
            String trackToken = trip.getTripToken();
            String shareUrl = String.format(shareUrlTemplate, jalmeriaServerUrl, trip.getTripId(), trackToken);
            String fullMessage = String.format(shareTripMessage, appName, shareUrl);

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, fullMessage);
            startActivity(Intent.createChooser(sendIntent, null));
        }
    }

    public void shareLocation(View view) {
        // The location label and lastLocation must both be set, or the method returns silently.
        // When offline, a connection dialog is shown instead of sending a request.
        if (currentLocationValueText != null) {
            if (lastLocation != null) {
                if (isConnected()) {
                    final SharePointRequest request = new SharePointRequest();
                    // The request uses the signed-in user's name, the fix time formatted as a
                    // date, latitude and longitude narrowed to float, and the accuracy stored as a
                    // string.
                    request.setFirstName(DelphinusApplication.getSignedInUser().getFirstName());
                    request.setLastName(DelphinusApplication.getSignedInUser().getLastName());
                    request.setDateTime(DateTimeFormatter.formatDate(new Date(lastLocation.getTime())));
                    float[] position = new float[]{(float) lastLocation.getLatitude(), (float) lastLocation.getLongitude()};
                    request.setPosition(position);
                    request.setHorizontalAccuracy("" + lastLocation.getAccuracy());

                    // The server call runs in doCall. The token received in executeAction is put
                    // into shareLocationUrl after the server URL, and the share message is built
                    // from that link.
                    new DelphinusRoboAsyncTask<String>(this, new PostActionCommand<String>() {
                        @Override
                        public void executeAction(String token) {
                            FlurryAgentUtils.logEvent("SharePositionButton",
                                    ImmutableMap.builder().put("Action", "Pressed")
                                            .put("CurrentScreen", getFlurryEvent()).build());

                            final String trackUrl = String.format(shareLocationUrl, jalmeriaServerUrl, token);
                            // The accuracy string is parsed back with Float.valueOf because the
                            // message template takes it as a number. For example, an accuracy of
                            // 12.5 is stored as "12.5" and formatted again from 12.5.
                            String fullMessage = String.format(shareLocationMessage, currentLocationValueText.getText().toString(), DateTimeFormatter.formatDate(new Date(lastLocation.getTime())), Float.valueOf(request.getHorizontalAccuracy()), trackUrl);

                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, fullMessage);
                            startActivity(Intent.createChooser(sendIntent, null));
                        }

                        // Both error callbacks are empty, so a failed request opens no share
                        // chooser and shows nothing.
                        @Override
                        public void onError(HttpStatus status, String message) {
                        }

                        @Override
                        public void onError(String errorMessage) {
                        }
                    }) {
                        @Override
                        public String doCall() {
                            return serviceClient.getSharePoint(request);
                        }
                    }.execute();
                } else {
                    showNetworkConnectionRequiredDialog(this, R.string.connectionRequiredForFeature);
                }
            }
        }
    }

    @Override
    public void showWeatherForLocation(LatLng latLng) {
        if (hasWeatherFeature()) {
            if (!weatherPresenter.isCreated()) {
                weatherPresenter.doOnCreate();
            }

            weatherPresenter.show(latLng.latitude, latLng.longitude);
        }

        FlurryAgentUtils.logEvent("WeatherScreen", ImmutableMap.builder().put("Action", "Viewed").build());
    }

    /**
     * Requires the signed-in user's features to include weather and the weatherServiceUrl resource
     * to be non-empty. getSignedInUser is dereferenced directly, so a signed-in user must exist.
     */
    protected boolean hasWeatherFeature() {
        return DelphinusApplication.getSignedInUser().getFeatures().getWeather() != null &&
                !TextUtils.isEmpty(getString(R.string.weatherServiceUrl));
    }

    public void showIncidentPhotoDialog(View view) {
        showIncidentPhotoDialog();
    }

    /**
     * Items are matched by their displayed string rather than by index. Each choice checks its own
     * permission and either opens the picker directly or requests permission with code 7 (camera)
     * or 8 (library), and those result cases open the picker.
     */
    private void showIncidentPhotoDialog() {
        final CharSequence[] items = {getString(R.string.camera), getString(R.string.photoLibrary)};

        Dialog ad = new android.app.AlertDialog.Builder(this)
                .setCancelable(false) // disallow cancel of AlertDialog on click of back button and outside touch
                .setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item) {
                        if (items[item].equals(getString(R.string.camera))) {
                            if (permissionGranted(Manifest.permission.CAMERA)) {
                                useCameraForIncidentPhoto();
                            } else {
                                requestIncidentPhotoCameraPermissions();
                            }
                        } else if (items[item].equals(getString(R.string.photoLibrary))) {
                            if (permissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                                usePhotoLibraryForIncidentPhoto();
                            } else {
                                requestIncidentPhotoLibraryPermissions();
                            }
                        }
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .create();

        ad.show();
    }

    /**
     * Records the choice and starts the camera, so the result returns with OPEN_CAMERA_REQUEST.
     */
    private void useCameraForIncidentPhoto() {
        incidentPhotoUserChoice = getString(R.string.camera);
        sendCameraIntent(OPEN_CAMERA_REQUEST);
    }

    /**
     * Records the choice and starts the library chooser, so the result returns with
     * OPEN_PHOTO_LIBRARY_REQUEST.
     */
    private void usePhotoLibraryForIncidentPhoto() {
        incidentPhotoUserChoice = getString(R.string.photoLibrary);
        sendPhotoLibraryIntent(OPEN_PHOTO_LIBRARY_REQUEST);
    }

    /**
     * ACTION_PICK intent for images. photoLibraryIntent below uses ACTION_GET_CONTENT, which
     * sendPhotoLibraryIntent wraps in a chooser.
     */
    protected Intent gallaryIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_PICK);
        return intent;
    }

    protected Intent photoLibraryIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        return intent;
    }

    protected void sendPhotoLibraryIntent(int requestCode) {
        startActivityForResult(Intent.createChooser(photoLibraryIntent(), getString(R.string.photoSelection)), requestCode);
    }

    /**
     * Asks the camera app to write its output to HighResImageContentProvider's content URI instead
     * of returning a path.
     */
    protected Intent cameraIntent() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, HighResImageContentProvider.CONTENT_URI);

        return intent;
    }

    protected void sendCameraIntent(int requestCode) {
        startActivityForResult(cameraIntent(), requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result code other than 0 (RESULT_CANCELED) continues. A camera result passes a null
        // path, which showSendPhotoConfirmationDialog replaces with its default file. A library
        // result needs a non-null data intent, whose URI is resolved to a file path.
        if (resultCode != 0) {
            if (requestCode == OPEN_CAMERA_REQUEST) {
                showSendPhotoConfirmationDialog(this, null);
            } else if (requestCode == OPEN_PHOTO_LIBRARY_REQUEST) {
                Uri selectedImageUri = data.getData();
                String filePath = getRealPathFromURI(selectedImageUri);
                showSendPhotoConfirmationDialog(this, filePath);
            }
        } else {
            // On cancel, the activity's own result is set to cancelled.
            setResult(RESULT_CANCELED);
        }
    }

    /**
     * All extras are fixed when the dialog is built: the trip id, the last location and the
     * formatted current time, so a later OK sends those values. The upload service starts only
     * when OK is pressed.
     */
    public void showSendPhotoConfirmationDialog(final Context context, String filePath) {

        final Intent intent = new Intent(context, IncidentPhotoUploadService.class);

        Trip trip = tripDAO.getActiveTrip();
        filePath = getImageFilePath(filePath);

        // Trip selection: an active trip's id is used first, then an active performance trip's id
        // under the same TRIP_ID key, and with neither the signed-in user's id is sent under
        // user_id.
        if (trip == null) {
            PerformanceTrip perfTrip = tripDAO.getActivePerformanceTrip();
            if (perfTrip != null) {
                intent.putExtra("TRIP_ID", perfTrip.getTripId());
            } else {
                intent.putExtra("user_id", DelphinusApplication.getSignedInUser().getUserId());
            }
        } else {
            intent.putExtra("TRIP_ID", trip.getTripId());
        }

        intent.putExtra("location", lastLocation);
        intent.putExtra("DATE_TIME", DateTimeFormatter.formatNow());

        // After getImageFilePath, filePath is never null here, so FILE_PATH is always added.
        if (filePath != null) {
            intent.putExtra("FILE_PATH", filePath);
        }

        (new android.app.AlertDialog.Builder(context))
                .setMessage(R.string.sendIncidentPhotoConfirmationMessage)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.okBtnLabel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        context.startService(intent);
                        dialog.dismiss();
                    }
                })
                .create().show();
    }

    /**
     * Maps a null path to tripImage.jpg in the app's private files directory; any other path is
     * returned unchanged.
     */
    private String getImageFilePath(String imageFilePath) {
        return imageFilePath == null ? new File(getFilesDir(), "tripImage.jpg").getAbsolutePath() : imageFilePath;
    }

    /**
     * Static, so other classes can show it with any context. OK only dismisses the dialog.
     */
    public static void showUnableToCompleteOperationDialog(final Context context) {
        Dialog alertDialog = new android.app.AlertDialog.Builder(context)
                .setMessage(R.string.unableToCompleteOperationMessage)
                .setTitle(R.string.unableToCompleteOperationTitle)
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                }).create();
        alertDialog.show();
    }

    /**
     * OK dismisses the dialog and then opens ManageCreditsActivity from the given context; Cancel
     * only dismisses.
     */
    public static void showInsufficientCreditDialog(final Context context) {
        (new android.app.AlertDialog.Builder(context))
                .setTitle(R.string.insufficientCreditTitle)
                .setMessage(R.string.insufficientCreditMessage)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();

                        Intent intent = new Intent(context, ManageCreditsActivity.class);
                        context.startActivity(intent);
                    }
                }).create().show();
    }

    /**
     * Not cancelable, so only the OK button closes it. The message comes from the resource id the
     * caller passes.
     */
    public static void showNetworkConnectionRequiredDialog(Context context, int messageId) {
        android.app.AlertDialog connectionRequiredDialog = new android.app.AlertDialog.Builder(context)
                .setTitle(R.string.dataConnectionRequiredTitle)
                .setMessage(messageId)
                .setCancelable(false)
                .setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
        connectionRequiredDialog.show();
    }

    /**
     * Shows the broadcast's title and message text. View starts MessageCentreListActivity with the
     * new-task flag and the broadcast's id under the message-id extra; Cancel only dismisses.
     */
    public void displayBroadcastDialog(final JalmeRiaBroadcast broadcast) {
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this)
                .setTitle(broadcast.getTitle())
                .setMessage(broadcast.getMessage().getMessage())
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(R.string.view, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent openMessageHandler = new Intent(DelphinusApplication.getContext(), MessageCentreListActivity.class);
                        openMessageHandler.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        openMessageHandler.putExtra("jalmeria.EXTRA_MESSAGE_CENTRE_MESSAGE_ID", broadcast.get_id());

                        startActivity(openMessageHandler);
                    }
                });

        builder.create().show();
    }

    @Override
    public void onBackPressed() {
        // Back is handled by the first layer that accepts it: the drawer closes if open, then an
        // open weather view, then an open PanPan view, then the subclass hook. Only if none
        // handles it does the default back behaviour run.
        boolean processed = jalmeRiaNavigationDrawer.closeIfNecessary();

        if (!processed) {

            if (weatherPresenter.isVisible()) {
                weatherPresenter.close();
                if (jalmeriaMapInfoWindowClickListener != null) {
                    jalmeriaMapInfoWindowClickListener.showOnBack();
                }
                processed = true;
            } else if (panPanPresenter.isVisible()) {
                panPanPresenter.close();
                if (jalmeriaMapInfoWindowClickListener != null) {
                    jalmeriaMapInfoWindowClickListener.showOnBack();
                }
                processed = true;
            }

            if (!processed) {
                processed = doOnBackPressed();
            }
        }

        if (!processed) {
            super.onBackPressed();
        }
    }

    /**
     * Returns true when the subclass consumed back; false lets the default behaviour run.
     */
    protected abstract boolean doOnBackPressed();

    protected void disablePanPan() {
        if (panPanPresenter != null) {
            panPanPresenter.disable();
        }
    }

    protected void enablePanPan() {
        if (panPanPresenter != null) {
            panPanPresenter.enable();
        }
    }

    /**
     * Needs the help background and at least one container. The screen is built and shown only
     * when the assistant is not already showing it, so repeated calls do not stack screens.
     */
    public void displayHelp() {
        if ((rootLayout != null || viewContainer != null) && (helpBackground != null)) {
            if (!assistant.isScreenShowing(helpScreenName)) {
                initHelpScreen(false);
                assistant.show(helpScreenName);
            }
        }
    }

    public void lockNavDrawer() {
        jalmeRiaNavigationDrawer.lock();
    }

    public void unlockNavDrawer() {
        jalmeRiaNavigationDrawer.unlock();
    }

    /**
     * If the subclass hook returns true, it has built its own screen. Otherwise a screen is
     * created under helpScreenName, defaulting to HELP_SCREEN_GENERIC, attached to rootLayout when
     * present or else viewContainer, with a feedback section.
     */
    private void initHelpScreen(boolean waitForLayout) {
        if (!doInitialiseHelpScreen()) {
            if (helpScreenName == null) {
                helpScreenName = HELP_SCREEN_GENERIC;
            }
            assistant.newScreen(helpScreenName, this, helpBackground,
                    rootLayout == null ? viewContainer : rootLayout, waitForLayout).addSectionString(null, R.string.feedback);
        }
    }

    protected abstract boolean doInitialiseHelpScreen();

    public void setLastLocation(Location lastLocation) {
        this.lastLocation = lastLocation;
    }

    /**
     * Returns false when there is no active network or it is not connected. Depends on
     * connectivityManager from onCreate.
     */
    protected boolean isConnected() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return (networkInfo != null && networkInfo.isConnected());
    }

    /**
     * Holds the activity through a weak reference, so the receiver kept by the broadcast manager
     * does not keep the activity reachable. On a weather service error it only asks the map
     * listener to restore its view.
     */
    private static final class WeatherServiceErrorBroadcastReceiver extends BroadcastReceiver {
        private WeakReference<DelphinusActivity> delphinusActivityWeakReference;

        public WeatherServiceErrorBroadcastReceiver(DelphinusActivity delphinusActivity) {
            delphinusActivityWeakReference = new WeakReference<DelphinusActivity>(delphinusActivity);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (delphinusActivityWeakReference.get() != null) {
                if (delphinusActivityWeakReference.get().jalmeriaMapInfoWindowClickListener != null) {
                    delphinusActivityWeakReference.get().jalmeriaMapInfoWindowClickListener.showOnBack();
                }
            }
        }
    }

    public String getPendingCallNumber() {
        return pendingCallNumber;
    }

    public void setPendingCallNumber(String pendingCallNumber) {
        this.pendingCallNumber = pendingCallNumber;
    }

    /**
     * Both fine and coarse location must be granted; either one alone returns false.
     */
    protected boolean locationPermissionGranted() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Dispatches on the request code given to requestPermissions and re-checks the permission
        // itself rather than reading grantResults. Codes with no case, such as 0 from
        // requestRequiredPermissions and 5 from requestCameraPermission, lead to no action here.
        switch (requestCode) {
            case 1: {
                if (permissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)) {
                    // Replays the stored drawer action once and resets it to -1, so a later grant
                    // does not repeat it.
                    if (getPendingNavigationAction() != -1) {
                        jalmeRiaNavigationDrawer.doAction(DelphinusActivity.this, getPendingNavigationAction());
                        setPendingNavigationAction(-1);
                    }
                }
                break;
            }
            case 2: {
                if (permissionGranted(Manifest.permission.CALL_PHONE)) {
                    // Dials the number stored by requestMakeCallPermission, then clears it so the
                    // call happens once.
                    if (getPendingCallNumber() != null) {
                        panPanPresenter.makeCall(getPendingCallNumber());
                        setPendingCallNumber(null);
                    }
                }

                break;
            }

            case 3: {
                if (permissionGranted(Manifest.permission.CALL_PHONE)) {
                }
                break;
            }
            case 4: {
                if (emergencyCallPermissionGranted()) {
                    if (!panPanPresenter.isVisible()) {
                        panPanPresenter.launchEmergencyCallImmediately();
                    }
                }
                break;
            }

            case 7: {
                if (permissionGranted(Manifest.permission.CAMERA)) {
                    useCameraForIncidentPhoto();
                }

                break;
            }

            case 8: {
                if (permissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    usePhotoLibraryForIncidentPhoto();
                }

                break;
            }
        }
    }

    /**
     * Requests all four required permissions at once with code 0.
     */
    public void requestRequiredPermissions() {
        String[] permissions = requiredPermissions();
        ActivityCompat.requestPermissions(this, permissions, 0);
    }

    public void requestIncidentPhotoCameraPermissions() {
        String[] permissions = {
                Manifest.permission.CAMERA
        };
        ActivityCompat.requestPermissions(this, permissions, 7);
    }

    public void requestIncidentPhotoLibraryPermissions() {
        String[] permissions = {
                Manifest.permission.READ_EXTERNAL_STORAGE
        };
        ActivityCompat.requestPermissions(this, permissions, 8);
    }


    /**
     * Returns true as soon as any required permission is not granted, and false only when all four
     * are.
     */
    public boolean requiredPermissionsMissing() {
        boolean isAMissingPermission = false;
        for (String permission : requiredPermissions()) {
            if (!permissionGranted(permission)) {
                isAMissingPermission = true;
                break;
            }
        }
        return isAMissingPermission;
    }

    /**
     * Extends the one-element emergency array by three slots and fills them, giving CALL_PHONE,
     * ACCESS_FINE_LOCATION, CAMERA and READ_EXTERNAL_STORAGE in that order. Arrays.copyOf pads
     * with nulls, so each added slot must be filled before return.
     */
    private String[] requiredPermissions() {
        String[] permissions = requiredEmergencyCallPermissions();
        // permissions.length + 3 because we added 3 new permissions
        permissions = Arrays.copyOf(permissions, permissions.length + 3 + 0);

        permissions[permissions.length - 3] = Manifest.permission.ACCESS_FINE_LOCATION;
        permissions[permissions.length - 2] = Manifest.permission.CAMERA;

        permissions[permissions.length - 1] = Manifest.permission.READ_EXTERNAL_STORAGE;

        return permissions;
    }

    /**
     * CALL_PHONE only. It is used both for the emergency call check and as the base of
     * requiredPermissions.
     */
    private String[] requiredEmergencyCallPermissions() {
        String[] permissions = new String[]{
                Manifest.permission.CALL_PHONE,
        };

        return permissions;
    }

    public void requestReadContactsPermission() {
        String[] permissionsArray = {
                Manifest.permission.READ_CONTACTS
        };
        ActivityCompat.requestPermissions(this, permissionsArray, 3);
    }

    public void requestFineLocationPermission() {
        String[] permissionsArray = {
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        ActivityCompat.requestPermissions(this, permissionsArray, 1);
    }

    /**
     * The number is stored before the request, so case 2 can dial it once CALL_PHONE is granted.
     */
    public void requestMakeCallPermission(String dialNumber) {
        setPendingCallNumber(dialNumber);
        String[] permissionsArray = {
                Manifest.permission.CALL_PHONE
        };
        ActivityCompat.requestPermissions(this, permissionsArray, 2);
    }

    public void requestCameraPermission() {
        String[] permissionsArray = {
                Manifest.permission.CAMERA,
        };
        ActivityCompat.requestPermissions(this, permissionsArray, 5);
    }

    /**
     * General form. The result arrives in onRequestPermissionsResult under reqCode, which must
     * match one of its cases to trigger any follow-up.
     */
    public void requestPermissions(int reqCode, String[] permissionsArray) {
        ActivityCompat.requestPermissions(this, permissionsArray, reqCode);
    }

    /**
     * Uses request code 4, whose result case re-checks emergencyCallPermissionGranted and launches
     * the call.
     */
    public void requestEmergencyCallPermission() {
        setPendingNavigationAction(4);

        String[] permissionsArray = requiredEmergencyCallPermissions();

        ActivityCompat.requestPermissions(this, permissionsArray, 4);
    }

    /**
     * Once a permission fails, the flag stays false. An empty list would return true.
     */
    public boolean emergencyCallPermissionGranted() {
        boolean permissionsGranted = true;
        for (String permission : requiredEmergencyCallPermissions()) {
            if (!(permissionsGranted && permissionGranted(permission))) {
                permissionsGranted = false;
            }
        }
        return permissionsGranted;
    }

    public boolean permissionGranted(String permission) {
        return ActivityCompat.checkSelfPermission(this,
                permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Same all-granted rule for any array: {CAMERA, READ_CONTACTS} is true only when both are
     * granted, and an empty array is true.
     */
    public boolean permissionGranted(String[] permissions) {
        boolean permissionsGranted = true;
        for (String permission : permissions) {
            if (!(permissionsGranted && permissionGranted(permission))) {
                permissionsGranted = false;
            }
        }
        return permissionsGranted;
    }

    /**
     * Resolves a picked image URI to a file path through the media store's DATA column, returning
     * null when no row matches.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String res = null;

        // if Android OS is kitkat or greater and the uri is a document, use DocumentsContract... otherwise not
        boolean useNewAPI = Build.VERSION.SDK_INT >= 19 && DocumentsContract.isDocumentUri(this, contentUri);

        // For a document URI on SDK 19 or later, the text after the first ':' of the document id
        // is used as the media _ID. For example, "image:42" gives "42"; an id with no ':' is used
        // whole, because indexOf returns -1 and the substring starts at 0.
        if (useNewAPI) {
            String wholeID = DocumentsContract.getDocumentId(contentUri);
            String id = wholeID.substring(wholeID.indexOf(':') + 1);
            String[] column = {MediaStore.Images.Media.DATA};
            String sel = MediaStore.Images.Media._ID + "=?";

            Cursor cursor = this.getContentResolver().
                    query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            column, sel, new String[]{id}, null);
            int columnIndex = cursor.getColumnIndex(column[0]);

            // If the id matches no row, res stays null, and the cursor is closed either way.
            if (cursor.moveToFirst()) {
                res = cursor.getString(columnIndex);
            }
            cursor.close();
        } else {
            String[] proj = {MediaStore.Images.Media.DATA};
            CursorLoader cursorLoader = new CursorLoader(
                    this,
                    contentUri, proj, null, null, null);

            // loadInBackground runs the query synchronously on the calling thread. A null cursor
            // leaves res null; otherwise the first row's DATA value is returned.
            Cursor cursor = cursorLoader.loadInBackground();

            if (cursor != null) {
                int column_index =
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                res = cursor.getString(column_index);
                cursor.close();
            }

        }

        return res;
    }

}
