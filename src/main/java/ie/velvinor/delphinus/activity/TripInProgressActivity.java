/*
 * Drives the screen shown while a trip is under way. It loads the active or pending trip, counts
 * down to its ETA, and shows the latest position report that arrives as a local broadcast. From
 * here the user can end or share the trip, text emergency contacts, and file journal entries with
 * text, a tag and a photo. The ETA clock is a CountDownTimer that is restarted on every resume and
 * cancelled on pause; once it runs out, a Handler loop flashes the time views. If a flag alpha is
 * raised, ending a trip first sends a divers-up ping, and only that ping's success goes on to stop
 * the tracking service and the server-side trip.
 */
package ie.velvinor.delphinus.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.FileObserver;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.ETA;
import ie.velvinor.delphinus.domain.Ice;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.TripPoint;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.domain.Vessel;
import ie.velvinor.delphinus.domain.decorators.PingStateDecorator;
import ie.velvinor.delphinus.listeners.DelphinusSensorStateListener;
import ie.velvinor.delphinus.location.JalmeRiaLocationClient;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.services.TrackTripService;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.delphinus.task.RegisterOneTimePingTask;
import ie.velvinor.delphinus.task.SaveJourneyLogForUploadTask;
import ie.velvinor.delphinus.task.StopCurrentlyActiveOrPendingTripTask;
import ie.velvinor.delphinus.task.TripServicesHttpErrorHandler;
import ie.velvinor.delphinus.ui.assistant.AppAssistant;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.delphinus.ui.assistant.IAfterLastHelpDialogDisplayedCommand;
import ie.velvinor.delphinus.util.BatteryLevelUtil;
import ie.velvinor.delphinus.util.BitmapUtils;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.delphinus.util.ServiceHelper;
import ie.velvinor.delphinus.view.ActionBarItemOnTapListener;
import ie.velvinor.delphinus.view.HighResImageContentProvider;
import ie.velvinor.delphinus.view.TypefacedButton;
import ie.velvinor.jalmeria.flurry.FlurryAgentUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;
import org.springframework.http.HttpStatus;
import org.springframework.util.FileCopyUtils;

import jalmeria.R;

/**
 * Besides the base activity hooks, it answers help requests through Assistable, action-bar taps
 * through ActionBarItemOnTapListener, and the pan-pan view contract that the inherited
 * panPanPresenter drives.
 */
public class TripInProgressActivity extends DelphinusRoboSherlockActivity implements Assistable, ActionBarItemOnTapListener, IPanPanModeView {
    private static final String TAG = TripInProgressActivity.class.getSimpleName();

    /**
     * One key shared by every AppAssistant call here: needsToShowHelpFor, newScreen, show,
     * isScreenShowing and removeScreen must all use the same string to address this screen's help.
     */
    private static final String HELP_SCREEN_NAME = "tripInProgress";

    /**
     * Holds the flag alpha status, which decides which diver button is visible and whether ending
     * a trip has to send a divers-up ping first.
     */
    private AppPreferences prefs = AppPreferences.getInstance();

    /**
     * Filled from getActiveOrPendingTrip in initScreen and refilled in onResume only when still
     * null; most handlers read it directly, so they rely on one of those having run.
     */
    private Trip activeTrip;
    private TripDAO tripDAO;

    private TextView etaTimeHoursView;
    private TextView etaTimeMinutesTextView;
    private TextView etaDateTextView;
    private TextView timeSeperator;
    /**
     * Built in initScreen from the etaDateFormat resource; initTimeViews formats with it, so
     * initScreen has to run before the ETA date can be shown.
     */
    private SimpleDateFormat formatter;
    /**
     * A new receiver is created on each initScreen run; the previous one is unregistered first,
     * and onPause and onResume unregister and re-register whichever instance is current.
     */
    ReportBroadcastReceiver reportReceiver;
    LocalBroadcastManager localBroadcastManager;
    TextView txt_boatName;
    TextView txt_reportLatLong;
    TextView txt_reportTime;
    TextView txt_reportGPSSignalLevel;
    ImageView img_reportAccuracyIndicator;

    private String accuracy;
    /**
     * Template with two placeholders, filled by the receiver with the latitude and longitude in
     * degrees and decimal minutes.
     */
    private String latLong;
    /**
     * Shown in the position line while the latest ping is still pending, in place of coordinates.
     */
    private String pendingMessage;

    FrameLayout logbookPopupPanelLayout;
    EditText commentEditText;
    private TextView characterLimitCounterTextView;
    ImageView addCommentPhotoImage;
    private RelativeLayout commentImageLayout;
    ProgressBar addCommentImageProgress;
    private Button cancelPopupBtn;
    private Button sendCommentBtn;
    private FrameLayout largeImageViewLayout;
    private ImageView largeImageView;
    private View helpBackground;
    private RelativeLayout rootLayout;
    private ScrollView scrollView;
    private AppAssistant assistant;
    private LinearLayout tagContainerLayout;
    private LinearLayout commentContainerLayout;
    private ToggleButton incidentToggleButton;
    private ToggleButton sightingToggleButton;
    private LinearLayout photoIncidentTypeTagLayout;
    private ImageView incidentTypeTagImage;
    private TextView incidentTypeTagTextView;
    private LinearLayout commentIncidentTypeTagLayout;
    private ImageView commentIncidentTypeTagImage;
    private TextView commentIncidentTypeTagText;
    private ImageButton tagDoneImageButton;
    private TextView sightingIncidentMessageTextView;

    private String emptyLogEntryTitle;
    private String emptyLogEntryMessage;
    /**
     * Obtained at the end of doCreate; the photo and comment flows use it later to register the
     * sensor listener.
     */
    private SensorManager sensorManager;
    /**
     * Created once on first registration and reused, so a single unregisterListener call detaches
     * it from all four sensors.
     */
    private DelphinusSensorStateListener delphinusSensorStateListener;
    private FileObserver photoEventFileObserver;
    /**
     * True from the moment the camera is launched until onActivityResult handles request 11000 or
     * 11001. While it is set, onStop and onPause leave the file observer and sensors running,
     * because the camera activity covering this one fires those callbacks.
     */
    private boolean photoCaptureInProgress;
    /**
     * Cleared before each capture and filled by the one-shot location callback; it stays null if
     * no fix arrived before the entry is posted.
     */
    private Location highAccuracyLocation;
    private JalmeRiaLocationClient jalmeRiaLocationClient;
    /**
     * Stamped when a file in the files directory is closed after writing, and sent with the
     * journal entry as the media time.
     */
    private String journeyLogMediaDateTime;
    /**
     * Path of the private copy of the captured image; null means the entry has no photo, and
     * postComment combines it with the text length to reject empty entries.
     */
    private String capturedImageFilePath;
    private LinearLayout weatherBtnLayout;
    private TypefacedButton callForHelpButton;
    private TypefacedButton diversDownButton;
    private TypefacedButton diversUpButton;

    private String shareUrlTemplate;
    private String jalmeriaServerUrl;

    /**
     * Created only once the countdown finishes; onPause uses it being non-null to know the flash
     * loop may be running.
     */
    private Handler timeElapsedFlashHandler;

    private CountDownTimer tripClockCountdownTimer;

    /**
     * Toggles all four ETA views together, keyed on the hours view, so they always blink in step;
     * at 500 ms per repost one full on-off cycle takes one second.
     */
    private Runnable timeElapsed = new Runnable() {

        @Override
        public void run() {
            if(etaTimeHoursView.getVisibility() == View.VISIBLE) {
            	etaTimeHoursView.setVisibility(View.INVISIBLE);
            	timeSeperator.setVisibility(View.INVISIBLE);
            	etaTimeMinutesTextView.setVisibility(View.INVISIBLE);
            	etaDateTextView.setVisibility(View.INVISIBLE);
            }
            else {
            	etaTimeHoursView.setVisibility(View.VISIBLE);
            	timeSeperator.setVisibility(View.VISIBLE);
            	etaTimeMinutesTextView.setVisibility(View.VISIBLE);
            	etaDateTextView.setVisibility(View.VISIBLE);
            }

            // Each run replaces the field with a fresh Handler that holds the only pending post,
            // so removeCallbacks on the field in onPause reaches the latest one.
            timeElapsedFlashHandler = new Handler();
            timeElapsedFlashHandler.postDelayed(this, 500);
        }
    };

    /**
     * Caps the comment at 140 characters and shows how many are left. Example: pasting 150
     * characters keeps the first 140, moves the cursor to the end and shows 0; typing 25 shows
     * 115.
     */
    private TextWatcher characterLimitWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence cs, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void afterTextChanged(Editable editable) {
            int numCharactersUsed;
            if (editable.length() > 140) {
                // This setText re-enters afterTextChanged with exactly 140 characters, which takes
                // the else branch, so the recursion stops after one level.
                commentEditText.setText(editable.subSequence(0, 140));
                commentEditText.setSelection(140);
                numCharactersUsed = 140;
            } else {
                numCharactersUsed = editable.length();
            }
            characterLimitCounterTextView.setText(String.valueOf(140 - numCharactersUsed));
        }
    };

    private CompoundButton.OnCheckedChangeListener incidentOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            // Checking incident sets the icon and label on both the photo tag and the comment tag,
            // whose text postComment sends as the entry's tag.
            if (isChecked) {
                incidentTypeTagImage.setImageResource(R.drawable.photo_incident_sm);
                commentIncidentTypeTagImage.setImageResource(R.drawable.photo_incident_sm);
                incidentTypeTagTextView.setText(R.string.tagIncident);
                commentIncidentTypeTagText.setText(R.string.tagIncident);
                // The sighting listener is detached while unchecking sighting; otherwise its
                // unchecked branch would run and clear the icons and labels just set.
                sightingToggleButton.setOnCheckedChangeListener(null);
                sightingToggleButton.setChecked(false);
                sightingToggleButton.setOnCheckedChangeListener(sightingOnCheckedChangeListener);
            } else {
                // Unchecking leaves both tags empty, so an untagged entry posts an empty tag
                // string.
                incidentTypeTagImage.setImageDrawable(null);
                commentIncidentTypeTagImage.setImageDrawable(null);
                incidentTypeTagTextView.setText("");
                commentIncidentTypeTagText.setText("");
            }
        }
    };

    /**
     * Mirror of the incident listener, with the binoculars icon and sighting label, detaching the
     * incident listener while it unchecks incident.
     */
    private CompoundButton.OnCheckedChangeListener sightingOnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            if (isChecked) {
                incidentTypeTagImage.setImageResource(R.drawable.photo_binoculars_sm);
                commentIncidentTypeTagImage.setImageResource(R.drawable.photo_binoculars_sm);
                incidentTypeTagTextView.setText(R.string.tagSighting);
                commentIncidentTypeTagText.setText(R.string.tagSighting);
                incidentToggleButton.setOnCheckedChangeListener(null);
                incidentToggleButton.setChecked(false);
                incidentToggleButton.setOnCheckedChangeListener(incidentOnCheckedChangeListener);

            } else {
                incidentTypeTagImage.setImageDrawable(null);
                commentIncidentTypeTagImage.setImageDrawable(null);
                incidentTypeTagTextView.setText("");
                commentIncidentTypeTagText.setText("");
            }

        }
    };

    /**
     * When the journal popup is open, the tap closes the large image and fades the popup out
     * first; the result is true only when the pan-pan presenter is not visible.
     */
    @Override
    public boolean onActionBarItemTap() {
        if (logbookPopupPanelLayout != null && logbookPopupPanelLayout.getVisibility() == View.VISIBLE) {
            largeImageView.setImageBitmap(null);
            largeImageViewLayout.setVisibility(View.INVISIBLE);
            hideLogbookPopup(null);
        }

        return !panPanPresenter.isVisible();
    }

    /**
     * Logs the press with the current screen name, then leaves the call entirely to
     * panPanPresenter.
     */
    public void launchEmergencyCall(View view) {
        FlurryAgentUtils.logEvent("EmergencyDialButton", ImmutableMap.<String, String>builder().put("Action", "Pressed").put("CurrentScreen", flurryEvent).build());
        panPanPresenter.launchEmergencyCallImmediately();
    }

    /**
     * Does nothing unless the DAO has an active trip with a token. The link is built from the
     * template as server URL, trip ID and token in that order, then placed with the app name into
     * shareTripMessage and offered through a chooser.
     */
    public void shareTrip(View view) {
        FlurryAgentUtils.logEvent("ShareSailPlanTripInProgressButton", ImmutableMap.<String, String>builder().put("Action", "Pressed").put("CurrentScreen", getFlurryEvent()).build());
        // A fresh getActiveTrip lookup, not the activeTrip field, which comes from
        // getActiveOrPendingTrip; this local shadows the field.
        Trip activeTrip = tripDAO.getActiveTrip();

        if (activeTrip != null && activeTrip.getTripToken() != null) {
            Intent intent;
            String token = activeTrip.getTripToken();
            String url = String.format(shareUrlTemplate, jalmeriaServerUrl, activeTrip.getTripId(), token);
            String fullMessage = String.format(shareTripMessage, appName, url);
            intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, fullMessage);
            startActivity(Intent.createChooser(intent, null));
        }
    }

    /**
     * Every other method reads these fields, so this lookup must run before any of them; doCreate
     * calls it first.
     */
    private void initializeView() {
        etaTimeHoursView = (TextView) findViewById(R.id.etaHoursTV);
        etaTimeMinutesTextView = (TextView) findViewById(R.id.etaMinutesTV);
        etaDateTextView = (TextView) findViewById(R.id.etaDateTV);
        timeSeperator = (TextView) findViewById(R.id.timeSeperator);
        txt_boatName = (TextView) findViewById(R.id.txt_boatName);
        txt_reportLatLong = (TextView) findViewById(R.id.txt_reportLatLong);
        txt_reportTime = (TextView) findViewById(R.id.txt_reportTime);
        txt_reportGPSSignalLevel = (TextView) findViewById(R.id.txt_reportGPSSignalLevel);
        img_reportAccuracyIndicator = (ImageView) findViewById(R.id.img_reportAccuracyIndicator);
        logbookPopupPanelLayout = (FrameLayout) findViewById(R.id.logbookPopupPanelLayout);
        commentEditText = (EditText) findViewById(R.id.commentEditText);
        addCommentPhotoImage = (ImageView) findViewById(R.id.addCommentPhotoImage);
        addCommentImageProgress = (ProgressBar) findViewById(R.id.addCommentImageProgress);
        helpBackground = findViewById(R.id.helpBackground);
        rootLayout = (RelativeLayout) findViewById(R.id.rootLayout);
        scrollView = (ScrollView) findViewById(R.id.scrollViewContainer);
        largeImageView = (ImageView) findViewById(R.id.largeImageView);
        largeImageViewLayout = (FrameLayout) findViewById(R.id.largeImageViewLayout);
        commentImageLayout = (RelativeLayout) findViewById(R.id.commentImageLayout);
        characterLimitCounterTextView = (TextView) findViewById(R.id.characterLimitCounter);
        commentContainerLayout = (LinearLayout) findViewById(R.id.commentContainerLayout);
        tagContainerLayout = (LinearLayout) findViewById(R.id.tagContainer);
        tagDoneImageButton = (ImageButton) findViewById(R.id.tagImageBtn);
        incidentToggleButton = (ToggleButton) findViewById(R.id.incidentToggle);
        sightingToggleButton = (ToggleButton) findViewById(R.id.sightingToggle);
        photoIncidentTypeTagLayout = (LinearLayout) findViewById(R.id.photoIncidentTypeTagLayout);
        incidentTypeTagImage = (ImageView) findViewById(R.id.incidentTypeTagImage);
        incidentTypeTagTextView = (TextView) findViewById(R.id.incidentTypeTagText);
        commentIncidentTypeTagLayout = (LinearLayout) findViewById(R.id.commentIncidentTypeTagLayout);
        commentIncidentTypeTagImage = (ImageView) findViewById(R.id.commentIncidentTypeTagImage);
        commentIncidentTypeTagText = (TextView) findViewById(R.id.commentIncidentTypeTagText);
        sightingIncidentMessageTextView = (TextView) findViewById(R.id.sightingIncidentMessage);
        cancelPopupBtn = (Button) findViewById(R.id.cancelPopupBtn);
        sendCommentBtn = (Button) findViewById(R.id.sendCommentBtn);
        weatherBtnLayout = (LinearLayout) findViewById(R.id.weatherBtnLayout);
        callForHelpButton = (TypefacedButton) findViewById(R.id.callForHelpButton);
        diversDownButton = (TypefacedButton) findViewById(R.id.diversDownButton);
        diversUpButton = (TypefacedButton) findViewById(R.id.diversUpButton);
    }

    /**
     * Resolves the strings once so the receiver, dialogs and share link can format them without
     * going back to resources.
     */
    private void initializeResources() {
        emptyLogEntryTitle = getResources().getString(R.string.emptyLogEntryTitle);
        emptyLogEntryMessage = getResources().getString(R.string.emptyLogEntryMessage);
        accuracy = getResources().getString(R.string.accuracy);
        latLong = getResources().getString(R.string.latLong);
        pendingMessage = getResources().getString(R.string.pendingMessage);
        shareUrlTemplate = getResources().getString(R.string.shareTripUrl);
        jalmeriaServerUrl = getResources().getString(R.string.jalmeriaServerUrl);
    }

    @Override
    public void doSetContentView() {
        setContentView(R.layout.trip_in_progress);
    }

    /**
     * Views and strings come first because initScreen reads them. The screen itself is built only
     * when a user is signed in.
     */
    @Override
    public void doCreate(Bundle savedInstanceState) {
        initializeView();
        initializeResources();

        tripDAO = TripDAO.getInstance();
        panPanPresenter.setTripMode(PingStateDecorator.ALERT_MODE);
        if (DelphinusApplication.getSignedInUser() != null) {
            initScreen();
        }

        // The guard avoids sending another start command to a tracking service that is already
        // running.
        if (!ServiceHelper.isTrackingServiceRunning(this)) {
            Intent startTrackingService = new Intent(getApplicationContext(), TrackTripService.class);
            startService(startTrackingService);
        }
        
        this.flurryEvent = "SailPlanTripInProgressScreen";
        
        // Fetched last, after initScreen; the sensor listener is registered only later, from the
        // photo and comment actions.
        sensorManager = (SensorManager) getSystemService(Context
                .SENSOR_SERVICE);
    }

    /**
     * Runs from doCreate, from state restore and after a trip review returns, so it can run more
     * than once. It unregisters any earlier receiver before making a new one, so no stale instance
     * is left registered.
     */
    public void initScreen() {
        formatter = new SimpleDateFormat(getResources().getString(R.string.etaDateFormat));
        if (localBroadcastManager != null && reportReceiver != null) {
            localBroadcastManager.unregisterReceiver(reportReceiver);
        }
        reportReceiver = new ReportBroadcastReceiver();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        activeTrip = tripDAO.getActiveOrPendingTrip();
        weatherPresenter.doOnCreate();
        initTimeViews(activeTrip);

        User user = DelphinusApplication.getSignedInUser();
        // A null weather or emergency-call entry in the user's features hides that button for the
        // whole screen.
        if (user.getFeatures().getWeather() == null) {
            weatherBtnLayout.setVisibility(View.GONE);
        }
        if (user.getFeatures().getEmergencyCall() == null) {
            callForHelpButton.setVisibility(View.GONE);
        }

        txt_boatName.setText(activeTrip.getVesselName());

        localBroadcastManager.registerReceiver(reportReceiver,
                new IntentFilter("trip_in_progress_report"));

        // Either shows first-run help and defers the emergency-contact SMS offer until its last
        // dialog closes, or offers the SMS straight away.
        initAppAssistant();
        commentEditText.setSelection(0);
        commentEditText.addTextChangedListener(characterLimitWatcher);
        sightingIncidentMessageTextView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Re-registers the receiver dropped in onPause and restarts the countdown from the current
     * time. It then replays the latest ping and settles which diver button is visible.
     */
    @Override
    protected void onResume() {
        super.onResume();


        // Only refilled when null, so a trip loaded earlier by initScreen is kept.
        if (activeTrip == null) {
            activeTrip = tripDAO.getActiveOrPendingTrip();
        }

        if (localBroadcastManager != null && reportReceiver != null) {
            localBroadcastManager.registerReceiver(reportReceiver, new IntentFilter(
                    "trip_in_progress_report"));
        }

        // Cancelling any earlier timer keeps only one ticking, since each resume creates a new
        // one.
        if (tripClockCountdownTimer != null) {
            tripClockCountdownTimer.cancel();
        }
        Date now = new Date();
        // Remaining time in ms, clamped at zero so a passed ETA starts a zero-length timer.
        // Example: an ETA 1 h 30 min ahead gives 5,400,000 ms.
        long timeRemainingMs = activeTrip.getEtaDate().getTime() - now.getTime();

        tripClockCountdownTimer = new TripClockCountdownTimer(timeRemainingMs >= 0 ? timeRemainingMs : 0, 1000L).start();

        // The receiver was registered just above, so this broadcast reaches it and fills the
        // report panel without waiting for another broadcast.
        reportLastRegisteredPing(activeTrip.getTripId());

        if (activeTrip.getType().equals("DIVING")) {
            diversDownButton.setVisibility(View.VISIBLE);
        }

        // This runs after the trip-type check, so an active flag alpha always wins: divers-up is
        // shown and divers-down hidden.
        if(prefs.hasActiveFlagAlpha()) {
            diversUpButton.setVisibility(View.VISIBLE);
            diversDownButton.setVisibility(View.GONE);
        }
    }

    /**
     * During capture the camera covers this activity; the listeners stay alive until
     * onActivityResult stops them.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (!photoCaptureInProgress) {
            stopPhotoEventListeners();
        }
    }

    /**
     * Undoes what onResume started. The ETA views are forced visible before the flash is stopped,
     * so a pause mid-blink cannot leave them hidden.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (localBroadcastManager != null && reportReceiver != null) {
            localBroadcastManager.unregisterReceiver(reportReceiver);
        }
        if (timeElapsedFlashHandler != null) {
        	etaTimeHoursView.setVisibility(View.VISIBLE);
        	timeSeperator.setVisibility(View.VISIBLE);
        	etaTimeMinutesTextView.setVisibility(View.VISIBLE);
        	etaDateTextView.setVisibility(View.VISIBLE);
            timeElapsedFlashHandler.removeCallbacks(timeElapsed);
        }

        // Sensors keep running during photo capture so readings still reach the shared listener
        // while the camera is in front.
        if (delphinusSensorStateListener != null && !photoCaptureInProgress) {
            sensorManager.unregisterListener(delphinusSensorStateListener);
        }

        // onResume builds a new timer from the current time, so nothing is lost by cancelling
        // here.
        if (tripClockCountdownTimer != null) {
            tripClockCountdownTimer.cancel();
        }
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
     * A restored activity rebuilds the trip, receiver and views through the same path as a fresh
     * one.
     */
    @Override
    public void doOnRestoreInstanceState(Bundle savedInstanceState) {
        initScreen();
    }


    /**
     * Only the date is set here; the hours and minutes views are filled by the countdown timer.
     */
    private void initTimeViews(Trip activeTrip) {
        etaDateTextView.setText(formatter.format(activeTrip.getEtaDate()));
    }

    private void initAppAssistant() {
        assistant = ((DelphinusApplication)getApplication()).getAssistant();
        if (assistant.needsToShowHelpFor(this, HELP_SCREEN_NAME)) {
            initHelpScreen(true);
            assistant.show(HELP_SCREEN_NAME);
        } else {
            showEPOCSmsDialog();
        }
    }

    /**
     * Called with true from initAppAssistant during setup and false from displayHelp. Five
     * sections are added in order; when the last help dialog closes, the SMS offer follows.
     */
    private void initHelpScreen(boolean waitForLayout) {
        assistant.newScreen(HELP_SCREEN_NAME, this, helpBackground, rootLayout, waitForLayout)
            .addSectionWithStringAndImage(null, R.string.track_press_anywhere, R.drawable.number_1)
            .addSectionWithStringAndImage(null, R.string.end_eta, R.drawable.number_2)
            .addSectionWithStringAndImage(null, R.string.end_review, R.drawable.number_3)
            .addSectionWithStringAndImage(null, R.string.end_endtrip, R.drawable.number_4)
            .addSectionWithStringAndImage(null, R.string.end_trip_in_progress, R.drawable.end_trip_in_progress, 6)
            .setScrollView(scrollView)
            .setAfterLastHelpDialogDisplayedListener(new IAfterLastHelpDialogDisplayedCommand() {
                @Override
                public void doCommand() {
                    showEPOCSmsDialog();
                }
            });
    }

    /**
     * Skips rebuilding when this help screen is already on display.
     */
    @Override
    public void displayHelp() {
        if (!assistant.isScreenShowing(HELP_SCREEN_NAME)) {
            initHelpScreen(false);
            assistant.show(HELP_SCREEN_NAME);
        }
    }

    /**
     * Stopping a trip needs a data connection; offline, the user gets the network dialog with the
     * stop-trip message instead of the confirmation.
     */
    public void endTrip(View view) {
        if (isConnected()) {
            showEndTripDialog(R.string.endTripTitle, R.string.endTripConfirmation);
        } else {
            DelphinusActivity.showNetworkConnectionRequiredDialog(this, R.string.dataConnectionRequiredToStopTripMessage);
        }
    }

    public void raiseFlagAlpha(View view) {
        Intent intent = new Intent(getApplicationContext(), FlagAlphaActivity.class);
        this.startActivity(intent);
    }

    /**
     * Request code 1; onActivityResult rebuilds the screen only when this request comes back with
     * result code 2.
     */
    public void reviewTrip(View view) {
        FlurryAgentUtils.logEvent("EditTripButton", ImmutableMap.<String, String>builder().put("Action", "Pressed").put("CurrentScreen", "SailPlanTripInProgressScreen").build());
        Intent intent = new Intent(getApplicationContext(), TripReviewActivity.class);
        startActivityForResult(intent, 1);
    }

    /**
     * Offered only while the trip's smsOffered is not "yes"; a null value counts as not offered.
     * Both buttons mark the trip as offered, so the dialog appears once per trip, and it cannot be
     * dismissed without a choice.
     */
    public void showEPOCSmsDialog() {
        if (!"yes".equals(activeTrip.getSmsOffered())) {
            Dialog dialog = new AlertDialog.Builder(this)
                    .setMessage(R.string.epocSmsMessage).setTitle(R.string.epocSmsTitle)
                    .setCancelable(false)
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            markSmsAsOfferedOnTrip();
                            dialogInterface.dismiss();
                        }
                    })
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            FlurryAgentUtils.logEvent("SendSMS", ImmutableMap.<String, String>builder().put("CurrentScreen", "SailPlanTripInProgressScreen").build());
                            dialogInterface.dismiss();

                            markSmsAsOfferedOnTrip();
                            // Send out an SMS to the active EPOC contacts
                            String epocNumbers = createEPOCToList();
                            // The recipients go into the smsto: URI, into the "address" extra, and
                            // again as the data URI. ACTION_VIEW opens a composer, so the user
                            // still sends the message.
                            Intent sms = new Intent(Intent.ACTION_VIEW, Uri.parse(
                                    "smsto:" + createEPOCToList()));
                            sms.putExtra("address", epocNumbers);
                            sms.putExtra("sms_body", createEPOCSmsMessage());
                            sms.setData(Uri.parse("smsto:" + epocNumbers));
                            startActivity(sms);
                        }
                    }
                    ).create();

            dialog.show();
        }
    }

    /**
     * Both buttons call the listener first, which opens the trip summary and finishes this
     * activity. On yes, the SMS composer is started after that, on top of the summary.
     */
    public void showEndTripSmsDialog(final IOnCloseEndTripSmsDialogListener iOnCloseEndTripSmsDialogListener) {
        Dialog dialog = new AlertDialog.Builder(this)
            .setMessage(R.string.endTripSmsMessage).setTitle(R.string.endTripSmsTitle)
            .setCancelable(false)
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    iOnCloseEndTripSmsDialogListener.onCloseDialog();
                }
            })
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                    iOnCloseEndTripSmsDialogListener.onCloseDialog();
                    // Send out an SMS to the active EPOC contacts
                    String epocNumbers = createEPOCToList();
                    Intent sms = new Intent(Intent.ACTION_VIEW, Uri.parse(
                            "smsto:" + createEPOCToList()));
                    sms.putExtra("address", epocNumbers);
                    sms.putExtra("sms_body", createEndTripSmsMessage());
                    sms.setData(Uri.parse("smsto:" + epocNumbers));
                    startActivity(sms);
                }
            }
            ).create();

        dialog.show();
    }

    /**
     * Updates the in-memory trip so showEPOCSmsDialog sees "yes" at once, and persists it by the
     * trip's local _id parsed as a long. It runs as a DelphinusRoboAsyncTask with no post-action
     * command.
     */
    private void markSmsAsOfferedOnTrip() {
        new DelphinusRoboAsyncTask<Void>(this, (PostActionCommand)null) {
            @Override
            public Void doCall() {
                if (activeTrip != null) {
                    activeTrip.setSmsOffered("yes");
                }
                tripDAO.markSmsAsOfferedOnTrip(Long.parseLong(activeTrip.get_id()));
                return null;
            }
        }.execute();
    }

    /**
     * Joins the phone numbers of active contacts with semicolons and drops the trailing one.
     * Example: active "111", inactive "222", active "333" gives "111;333"; no active contacts give
     * an empty string.
     */
    private String createEPOCToList() {
        User delphinusUser = DelphinusApplication.getSignedInUser();

        StringBuilder epocList = new StringBuilder();
        for (Ice ice : delphinusUser.getIces()) {
            if(ice.isActive()){
                epocList.append(ice.getPhone()+";");
            }
        }
        if (epocList.length() > 0) {
            epocList.deleteCharAt(epocList.length()-1);
        }
        return epocList.toString();
    }

    /**
     * Fills the SMS template with these values in order: start coordinates, waypoint fragment, end
     * coordinates, vessel name, adult count, child count, activity description and ETA. Every
     * coordinate goes through decimalToDDM, with true for latitude and false for longitude.
     */
    private String createEPOCSmsMessage() {
        String epocMessageTemplate = getString(R.string.epocSmsBody);
        TripPoint wayPoint = activeTrip.getWaypoint();
        // Stays empty when the trip has no waypoint, so the template's waypoint slot disappears.
        String wayPointFragment = "";
        if (wayPoint != null) {
            wayPointFragment = String.format(getString(R.string.epocSmsWaypointMessageFragment),
                    MapHelper.decimalToDDM(Double.parseDouble(wayPoint.getLatitude()), true) + ", " + MapHelper.decimalToDDM(Double.parseDouble(wayPoint.getLongitude()), false));
        }
        TripPoint startPoint = activeTrip.getStartPoint();
        TripPoint endPoint = activeTrip.getEndpoint();

        // The soul counts are stored as strings, parsed to int to pick the plural form, then
        // passed again as the format argument inside that form.
        String adultQuantity = String.format(getResources().getQuantityString(R.plurals.adultPlurals,Integer.parseInt(activeTrip.getAdultSouls()),activeTrip.getAdultSouls()));
        String childQuantity = String.format(getResources().getQuantityString(R.plurals.childPlurals,Integer.parseInt(activeTrip.getChildSouls()),activeTrip.getChildSouls()));

        String typeAndDescription = DelphinusApplication.getLocalisedActivityDescriptionFor(getVesselTypeVesselReferenceId(activeTrip.getVesselReferenceId()), activeTrip.getType());

        ETA theEta = activeTrip.getEta();
        // The ETA's date-time string is parsed and rewritten as two-digit day, month and year
        // followed by 24-hour hours and minutes.
        SimpleDateFormat etaSmsDateFormat = new SimpleDateFormat("dd-MM-yy HH:mm");
        String formattedEta = etaSmsDateFormat.format(DateTimeFormatter.parse(theEta.getDateTime()));

        return  String.format(epocMessageTemplate, MapHelper.decimalToDDM(Double.parseDouble(startPoint.getLatitude()), true) + ", " + MapHelper.decimalToDDM(Double.parseDouble(startPoint.getLongitude()), false), wayPointFragment, MapHelper.decimalToDDM(Double.parseDouble(endPoint.getLatitude()), true) + ", " + MapHelper.decimalToDDM(Double.parseDouble(endPoint.getLongitude()), false), activeTrip.getVesselName(), adultQuantity, childQuantity, typeAndDescription, formattedEta);
    }

    /**
     * Linear scan of the signed-in user's vessels. There is no break, so the type of the last
     * matching vessel wins; no match returns null.
     */
    private String getVesselTypeVesselReferenceId(String vesselReferenceId) {
        User delphinusUser = DelphinusApplication.getSignedInUser();
        List<Vessel> vessels = delphinusUser.getVessels();

        String type = null;

        for (int i = 0; i < vessels.size(); i++) {
            Vessel vessel = vessels.get(i);
            if (vessel.getReferenceId().equals(vesselReferenceId)) {
                type = vessel.getType();
            }
        }
        return type;
    }

    /**
     * The template is used as-is unless the formatEndTripSmsBody flag is true; then the app name
     * and a store link are inserted.
     */
    private String createEndTripSmsMessage() {
        String endTripMessageTemplate = getString(R.string.endTripSmsBody);
        if (getResources().getBoolean(R.bool.formatEndTripSmsBody)) {
            endTripMessageTemplate = String.format(endTripMessageTemplate, getString(R.string.app_name), createPlayStoreLink());
        }
        return endTripMessageTemplate;
    }

    private String createPlayStoreLink() {
        String shortenedUrl = getString(R.string.shortedPlayStoreLink);
        // An empty shortened-link resource falls back to a store details URL built from this app's
        // package name.
        if (shortenedUrl == null || shortenedUrl.length() == 0) {
            shortenedUrl = "http://play.google.com/store/apps/details?id=" + getPackageName();
        }
        return shortenedUrl;
    }

    /**
     * Logs the stop press; only the positive button proceeds, and cancel just closes the dialog.
     */
    public void showEndTripDialog(int titleRes, int theMessageRes) {
        FlurryAgentUtils.logEvent("StopButton", ImmutableMap.<String, String>builder().put("Action", "Pressed").put("CurrentScreen", "SailPlanTripInProgressScreen").build());
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(theMessageRes).setTitle(titleRes)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })
                .setPositiveButton(R.string.endTrip, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        executeStopTripSteps();
                    }
                }
                ).create();

        dialog.show();
    }

    /**
     * Untitled variant; both overloads skip the dialog while the activity is finishing, so none is
     * attached to a closing window.
     */
    private void showDialog(String theMessage, DialogInterface.OnClickListener neutralButtonListener) {
        if (!isFinishing()) {
            showDialog(theMessage, null, neutralButtonListener);
        }
    }

    private void showDialog(String theMessage, String theTitle, DialogInterface.OnClickListener neutralButtonListener) {
        if (!isFinishing()) {
            Dialog dialog = new AlertDialog.Builder(this)
                    .setMessage(theMessage)
                    .setNeutralButton(R.string.OK, neutralButtonListener).create();
            // The title is optional: null leaves the dialog with just the message and an OK
            // button.
            if (theTitle != null) {
                dialog.setTitle(theTitle);
            }
            dialog.show();
        }
    }

    /**
     * With a flag alpha raised, the stop waits for a divers-up ping. CompleteStopTripCommand
     * continues only when that ping succeeds.
     */
    private void executeStopTripSteps() {
        Log.d(TAG, "Executing steps required to stop trip.");
        if(prefs.hasActiveFlagAlpha()) {
            diverUp(new CompleteStopTripCommand());
        }
        else {
            completeStopTripSteps();
        }
    }

    /**
     * Stops the tracking service, clears the flag alpha and removes the stored trip before the
     * server call. None of the outcomes below undoes these steps.
     */
    private final void completeStopTripSteps() {
        Intent trackServiceIntent = new Intent(this, TrackTripService.class);
        stopService(trackServiceIntent);

        prefs.setFlagAlphaStatus(false);
        String userId = DelphinusApplication.getSignedInUser().getUserId();
        
        PostActionCommand<StopCurrentlyActiveOrPendingTripTask.StopSailPlanResults>
        		stopTripCommand = new PostActionCommand<StopCurrentlyActiveOrPendingTripTask.StopSailPlanResults>() {
            // A plain error still moves on to the summary, as a success does.
            @Override
            public void onError(String message) {
                moveToNextScreen();
            }

            // HTTP errors go to the shared stop-error handler, which continues through
            // doOnConflictResolved.
            @Override
            public void onError(HttpStatus statusCode, String responseBody) {
                TripServicesHttpErrorHandler.onStopError(new TripServicesHttpErrorHandler.IContinueOnTripConflictCallback() {
                    @Override
                    public void doOnConflictResolved() {
                        moveToNextScreen();
                    }
                }, TripInProgressActivity.this, statusCode, responseBody);
            }

            @Override
            public void executeAction(StopCurrentlyActiveOrPendingTripTask.StopSailPlanResults result) {
                // SUCCESS moves on and FAILURE keeps the user here with a dialog; any other code
                // does nothing.
                switch(result.getCode()) {
                    case SUCCESS:
                    	moveToNextScreen();
                    	break;
                    case FAILURE:
                    	showFailureDialog();
                        break;
                    default:
                        break;
                }
            }
            private void showFailureDialog() {
                Dialog dialog = new AlertDialog.Builder(TripInProgressActivity.this)
                		.setMessage(R.string.failedToEndActiveTripMessage).setTitle(R.string.failedToEndActiveTripTitle).setCancelable(false)
                		.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        }
                        ).create();

                dialog.show();
            }
            // The summary is opened from the end-trip SMS dialog's close listener, so it follows
            // whichever button is pressed. Start and end points travel as [latitude, longitude]
            // string arrays, and the end time is taken at this moment.
            private void moveToNextScreen() {
	            showEndTripSmsDialog(new IOnCloseEndTripSmsDialogListener() {
						@Override
						public void onCloseDialog() {
		                    Intent intent = new Intent(TripInProgressActivity.this, TripSummaryActivity.class);
		                    intent.putExtra("jalmeria.TRACKING_MODE_EXTRA", "jalmeria.JALMERIA_MODE");
		                    intent.putExtra("TRIP_ID_EXTRA", activeTrip.getTripId());
		                    intent.putExtra("ie.velvinor.delphinus.NAME_EXTRA", activeTrip.getVesselName());
		                    intent.putExtra("jalmeria.TRIP_START_TIME_EXTRA", activeTrip.getStartDateTime());
		                    intent.putExtra("jalmeria.TRIP_END_TIME_EXTRA", DateTimeFormatter.formatNow());
		                    String[] startPoints = {activeTrip.getStartPoint().getLatitude(), activeTrip.getStartPoint().getLongitude()};
		                    String[] endPoints = {activeTrip.getEndpoint().getLatitude(), activeTrip.getEndpoint().getLongitude()};
		                    intent.putExtra("jalmeria.START_POINT_EXTRA", startPoints);
		                    intent.putExtra("jalmeria.END_POINT_EXTRA", endPoints);
		                    intent.putExtra("jalmeria.TRIP_TOKEN_EXTRA", activeTrip.getTripToken());
		                    startActivity(intent);
		                    finish();
		                }
		            });
            }
        };
        
        // The stored trip is removed from preferences just before the stop task is executed.
        String progressMessage = getString(R.string.endTripProgress);
        StopCurrentlyActiveOrPendingTripTask stopCurrentlyActiveOrPendingTripTask = new StopCurrentlyActiveOrPendingTripTask(this, userId, stopTripCommand, progressMessage);
        
        AppPreferences.getInstance().removeTrip();
        stopCurrentlyActiveOrPendingTripTask.execute();
    }

    /**
     * Drops this screen's help from the shared assistant; it does nothing if the assistant was
     * never set up.
     */
    @Override
    protected void clearAppAssistant() {
        if (assistant != null) {
            assistant.removeScreen(HELP_SCREEN_NAME);
        }
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        return true;
    }

    @Override
    public boolean ignoreNullUser() {
        return false;
    }

    /**
     * Paints the four ETA views red when the flag is true and grey otherwise. The timer passes
     * true once under 900,000 ms (15 minutes) remain and when it finishes, and false from its
     * constructor.
     */
    private void tripEtaMinus15(boolean within10) {
        if (within10) {
            etaTimeHoursView.setTextColor(Color.RED);
            etaTimeMinutesTextView.setTextColor(Color.RED);
            etaDateTextView.setTextColor(Color.RED);
            timeSeperator.setTextColor(Color.RED);
        } else {
            etaTimeHoursView.setTextColor(getResources().getColor(R.color.grey_text_color));
            timeSeperator.setTextColor(getResources().getColor(R.color.grey_text_color));
            etaTimeMinutesTextView.setTextColor(getResources().getColor(R.color.grey_text_color));
            etaDateTextView.setTextColor(getResources().getColor(R.color.grey_text_color));
        }
    }

    /**
     * Replays the trip's latest stored ping as a broadcast with the receiver's action; with no
     * ping nothing is sent and the panel keeps its content. A pending ping sends only the pending
     * flag.
     */
    private void reportLastRegisteredPing(String tripId) {
        SinglePing ping = tripDAO.getLatestTripSinglePing(tripId);
        if (ping != null) {
            Intent intent = new Intent("trip_in_progress_report");
            if (!"pending".equals(ping.getStatus())) {
                SimpleDateFormat format = new SimpleDateFormat(getString(R.string.reportDateFormat));
                intent.putExtra("lat", ping.getLatitude());
                intent.putExtra("long", ping.getLongitude());
                // At battery level 10.0 or below, the time slot carries the low-battery text
                // instead of the ping time.
                intent.putExtra("time", BatteryLevelUtil.getRealTimeBatteryLevel(getApplicationContext()) <= 10.0F
                        ? getString(R.string.batteryLowReport)
                        : format.format(DateTimeFormatter.parse(ping.getDateTime())));
                intent.putExtra("accuracy", ping.getHorizontalAccuracy());
            } else {
                intent.putExtra("REPORT_INTENT_PENDING", true);
            }
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
            broadcastManager.sendBroadcast(intent);
        }
    }

    private interface IOnCloseEndTripSmsDialogListener {
        public void onCloseDialog();
    }
    /**
     * The constructor runs each time onResume builds a timer. It resets the colours to grey, so a
     * restart clears red left from a previous run; onTick turns them red again if under 15 minutes
     * remain.
     */
    private class TripClockCountdownTimer extends CountDownTimer {
        public TripClockCountdownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            // CountDownTimer.start with zero time goes straight to onFinish without any onTick, so
            // the digits are set to 00:00 here.
            if (millisInFuture == 0) {
                etaTimeHoursView.setText("00");
                etaTimeMinutesTextView.setText("00");
            }
            tripEtaMinus15(false);
        }

        /**
         * With the 1000 ms interval, the separator blinks once a second. Once red is set, nothing
         * in onTick turns it back.
         */
        @Override
        public void onTick(long millisUntilFinished) {
            if (timeSeperator.getVisibility() == View.VISIBLE) {
                timeSeperator.setVisibility(View.INVISIBLE);
            } else {
                timeSeperator.setVisibility(View.VISIBLE);
            }

            if (millisUntilFinished < 900000L) {
                tripEtaMinus15(true);
            }

            // Whole hours first, then the minutes left over. Example: 5,430,000 ms gives 1 hour,
            // and 1,830,000 ms left gives 30 minutes, shown "01":"30"; seconds are dropped and
            // hours are not capped at 24.
            long hours = TimeUnit.MILLISECONDS.toHours(millisUntilFinished);
            long minutes = 0;
            if (hours > 0) {
                minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished - (hours * 60L * 60L * 1000L));
            } else {
                minutes = TimeUnit.MILLISECONDS.toMinutes(millisUntilFinished);
            }

            String hourString = formatTime(hours);
            String minutesString = formatTime(minutes);
            etaTimeHoursView.setText(hourString);
            etaTimeMinutesTextView.setText(minutesString);

        }

        /**
         * Zero-pads below 10: 7 becomes "07", 12 stays "12", and 100 stays "100".
         */
        private String formatTime(long time) {
            String s;
            if (time < 10) {
                String result = Long.toString(time);
                s = "0" + result;
            } else {
                s = Long.toString(time);
            }
            return s;
        }

        /**
         * Turns the clock red and starts the flash loop after 500 ms, storing the Handler so
         * onPause can stop it.
         */
        @Override
        public void onFinish() {
            tripEtaMinus15(true);

            timeElapsedFlashHandler = new Handler();
            timeElapsedFlashHandler.postDelayed(timeElapsed, 500);
        }
    }

    /**
     * A pending intent shows the pending message, clears time and signal, and hides the indicator.
     * Otherwise a critical battery shows signal off and leaves the previous coordinates and time;
     * in all other cases the coordinates and time are refreshed and the accuracy picks a signal
     * band.
     */
    public class ReportBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (!intent.getBooleanExtra("REPORT_INTENT_PENDING", false)) {
                if (img_reportAccuracyIndicator.getVisibility() == View.INVISIBLE) {
                    img_reportAccuracyIndicator.setVisibility(View.VISIBLE);
                }
                if(BatteryLevelUtil.isCritical(context)) {
                    // Battery is critical, show the off state
                    txt_reportGPSSignalLevel.setText(R.string.off);
                    img_reportAccuracyIndicator
                            .setImageResource(R.drawable.signal_off);
                }
                else {
                    // Any parse failure in this block, even of lat or long after accuracy parsed,
                    // sets -1 and shows off; the earlier coordinates and time then stay. A missing
                    // extra is read as null, and the parse throws NullPointerException.
                    int intAccuracy = 0;
                    try {
                        intAccuracy = (int) Float
                                .parseFloat(intent.getStringExtra("accuracy"));

                        String theLatLong = String.format(latLong, MapHelper
                                .decimalToDDM(Double.parseDouble(intent.getStringExtra("lat")), true), MapHelper
                                .decimalToDDM(Double.parseDouble(intent.getStringExtra("long")), false));
                        txt_reportLatLong
                                .setText(theLatLong);
                        txt_reportTime.setText(intent.getStringExtra("time"));

                    } catch (NumberFormatException | NullPointerException e) {
                        intAccuracy = -1;
                    }

                    // Accuracy is truncated to int first. Examples: "37.8" is 37, very good;
                    // "250.9" is 250, OK; "251" is poor; -1 is off.
                    if (intAccuracy > -1 && intAccuracy <= 50) {
                        txt_reportGPSSignalLevel.setText(R.string.veryGood);
                        img_reportAccuracyIndicator
                                .setImageResource(R.drawable.signal_verygood);
                    } else if (intAccuracy > 50 && intAccuracy <= 250) {
                        txt_reportGPSSignalLevel.setText(R.string.OK);
                        img_reportAccuracyIndicator
                                .setImageResource(R.drawable.signal_ok);
                    } else if (intAccuracy > 250) {
                        txt_reportGPSSignalLevel.setText(R.string.poor);
                        img_reportAccuracyIndicator
                                .setImageResource(R.drawable.signal_poor);
                    } else {
                        txt_reportGPSSignalLevel.setText(R.string.off);
                        img_reportAccuracyIndicator
                                .setImageResource(R.drawable.signal_off);
                    }
                }
            } else {

                txt_reportLatLong.setText(pendingMessage);
                txt_reportTime.setText("");
                txt_reportGPSSignalLevel.setText("");
                img_reportAccuracyIndicator.setVisibility(View.INVISIBLE);

            }
        }
    }


    /**
     * Request 1 with result 2 rebuilds the screen. The photo codes always stop the observer and
     * sensors and clear the capture flag, whatever the result; only RESULT_OK goes on to load the
     * photo.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1 && resultCode == 2) {
            initScreen();
        } else if (requestCode == 11000 || requestCode == 11001) {
            stopPhotoEventListeners();
            photoCaptureInProgress = false;
            if (resultCode == RESULT_OK) {
                addCommentPhotoImage.setVisibility(View.INVISIBLE);
                addCommentImageProgress.setVisibility(View.VISIBLE);
                commentImageLayout.setVisibility(View.VISIBLE);
                // The popup is opened first because it resets the comment view, including
                // capturedImageFilePath; the copy below sets the path after that reset.
                addComment(null);

                // A single-element array lets the background method hand the copied path to
                // onPostExecute; it stays null when the copy fails.
                final String[] filePath = new String[1];
                new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object... objects) {
                        File in = new File(getFilesDir(), "tripImage.jpg");
                        // The current time in milliseconds gives each capture its own file name,
                        // so tripImage.jpg can be written again by the next shot.
                        File copy = new File(getFilesDir(), System.currentTimeMillis() + "_tripImage.jpg");
                        try {
                            FileCopyUtils.copy(in, copy);
                            // Set only when the copy succeeds. If the copy throws, this stays null,
                            // no thumbnail is decoded and the user is told the photo was not added.
                            capturedImageFilePath = copy.getAbsolutePath();
                        } catch (IOException e) {
                            e.printStackTrace();
                            return null;
                        }
                        filePath[0] = copy.getAbsolutePath();

                        // The placeholder is decoded only for its size, so the thumbnail is
                        // sampled to fit the add-photo slot.
                        Bitmap addPhotoPlaceHolder = BitmapFactory.decodeResource(getResources(), R.drawable.addphoto);
                        return BitmapUtils.decodeSampledBitmapFromFile(copy.getAbsolutePath(), addPhotoPlaceHolder.getWidth(), addPhotoPlaceHolder.getHeight());
                    }

                    @Override
                    protected void onPostExecute(Object theBitmap) {
                        if (filePath[0] == null) {
                            addCommentImageProgress.setVisibility(View.GONE);
                            addCommentPhotoImage.setVisibility(View.VISIBLE);
                            Toast.makeText(TripInProgressActivity.this, R.string.genericErrorMessage, Toast.LENGTH_LONG).show();
                            return;
                        }
                        addCommentPhotoImage.setImageBitmap((Bitmap) theBitmap);

                        addCommentImageProgress.setVisibility(View.GONE);
                        addCommentPhotoImage.setVisibility(View.VISIBLE);
                        commentEditText.setVisibility(View.VISIBLE);
                        addCommentPhotoImage.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The full image is decoded on each tap, sized to the popup panel,
                                // and shown in the large image layer that back press or the action
                                // bar closes.
                                Bitmap rotatedBitmap = BitmapUtils.decodeSampledBitmapFromFile(filePath[0], logbookPopupPanelLayout.getWidth(), logbookPopupPanelLayout.getHeight());
                                largeImageView.setImageBitmap(rotatedBitmap);
                                largeImageViewLayout.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }.execute();
            }
        }
    }

    /**
     * Starts a fresh entry from empty and launches the camera with request 11000.
     */
    public void addPhoto(View v) {
        resetCommentView();
        registerToggleListeners();
        startPhotoEventListeners(11000);
    }

    /**
     * Keeps the popup's text and tags and launches the camera with 11001, which onActivityResult
     * handles the same way as 11000.
     */
    public void retakePhoto(View v) {
        startPhotoEventListeners(11001);
    }

    /**
     * Clears the previous location and time so a new photo cannot carry stale values. The flag is
     * set before launching so the onPause and onStop that follow keep the listeners running.
     */
    private void startPhotoEventListeners(int requestCode) {
        highAccuracyLocation = null;
        journeyLogMediaDateTime = null;
        registerSensorEventListener();
        Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri uri = HighResImageContentProvider.CONTENT_URI;
        i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        startPhotoEventFileObserver();
        photoCaptureInProgress = true;

        startActivityForResult(i, requestCode);
    }

    private void stopPhotoEventListeners() {
        unregisterSensorEventListener();
        if (photoEventFileObserver != null) {
            photoEventFileObserver.stopWatching();
        }
    }

    private void startPhotoEventFileObserver() {

        // Any file in the files directory that is closed after writing counts as a photo event and
        // requests a new fix.
        photoEventFileObserver = new FileObserver(getFilesDir().getPath(), FileObserver.CLOSE_WRITE) {
            @Override
            public void onEvent(int event, final String path) {
                // 32768 is the inotify "watch removed" event
                if (32768 != event) {
                    journeyLogMediaDateTime = DateTimeFormatter.formatNow();
                    startOneTimeHighAccuracyLocationGathering();
                }
            }
        };
        photoEventFileObserver.startWatching();
    }

    /**
     * The client is created lazily and reused across captures. Each event asks for one
     * high-accuracy update with zero intervals and disconnects after the first fix.
     */
    private void startOneTimeHighAccuracyLocationGathering() {
        if (jalmeRiaLocationClient == null) {
            jalmeRiaLocationClient = new JalmeRiaLocationClient(this);
        }
        jalmeRiaLocationClient.connect(new JalmeRiaLocationClient.IOnConnectedAction() {
            @Override
            public void executeAction() {

                LocationRequest highAccuracyLocationRequest = LocationRequest.create();
                highAccuracyLocationRequest.setInterval(0);
                highAccuracyLocationRequest.setFastestInterval(0);
                highAccuracyLocationRequest.setNumUpdates(1);
                highAccuracyLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                jalmeRiaLocationClient.requestLocationUpdates(highAccuracyLocationRequest, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        highAccuracyLocation = location;
                        jalmeRiaLocationClient.disconnect();
                    }
                });

            }
        });
    }
    /**
     * Closes the large image first, then the popup, and returns whether either was open so the
     * caller knows the press was consumed.
     */
    @Override
    protected boolean doOnBackPressed() {
        boolean handled = false;
        if (largeImageViewLayout.getVisibility() == View.VISIBLE) {
            largeImageViewLayout.setVisibility(View.GONE);
            handled = true;
        } else if (logbookPopupPanelLayout.getVisibility() == View.VISIBLE) {
            hideLogbookPopup(null);
            handled = true;
        }
        return handled;
    }

    /**
     * Called with null after a photo returns, and with a view from the comment button. The popup
     * fades in over 500 ms; its contents are made visible when the animation starts.
     */
    public void addComment(View v) {
        FlurryAgentUtils.logEvent("JourneyLogScreen", ImmutableMap.<String, String>builder().put("Action", "Viewed").build());
        resetCommentView();
        registerSensorEventListener();
        registerToggleListeners();
        cancelPopupBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideLogbookPopup(cancelPopupBtn);
            }
        });
        sendCommentBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postComment(sendCommentBtn);
            }
        });


        if (v != null) {
            // This hide is undone when the fade-in starts, which shows the comment container
            // again.
            commentContainerLayout.setVisibility(View.GONE);
        }

        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        alpha.setFillAfter(true);
        alpha.setDuration(500);
        alpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                logbookPopupPanelLayout.setVisibility(View.VISIBLE);
                logbookPopupPanelLayout.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Returning true consumes every touch on the panel, so views behind it
                        // cannot be tapped while it is open.
                        return true;
                    }
                });

                commentEditText.setVisibility(View.VISIBLE);
                commentIncidentTypeTagLayout.setVisibility(View.VISIBLE);
                photoIncidentTypeTagLayout.setVisibility(View.VISIBLE);
                commentImageLayout.setVisibility(View.VISIBLE);
                addCommentPhotoImage.setVisibility(View.VISIBLE);
                addCommentPhotoImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Tapping the empty photo slot starts a fresh capture; onPostExecute later
                        // replaces this with the large-image viewer once a photo is loaded.
                        addPhoto(null);
                    }
                });
                commentContainerLayout.setVisibility(View.VISIBLE);
                commentEditText.requestFocus();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        logbookPopupPanelLayout.startAnimation(alpha);

    }

    /**
     * The toggles listen only while an entry is being made; resetCommentView detaches them before
     * unchecking, so the reset does not run their branches.
     */
    private void registerToggleListeners() {
        incidentToggleButton.setOnCheckedChangeListener(incidentOnCheckedChangeListener);
        sightingToggleButton.setOnCheckedChangeListener(sightingOnCheckedChangeListener);
    }

    /**
     * Clears the photo path and sensors at once, fades the panel out over 500 ms, and resets the
     * view only after the fade ends.
     */
    public void hideLogbookPopup(View v) {
        capturedImageFilePath = null;
        unregisterSensorEventListener();
        AlphaAnimation alpha = new AlphaAnimation(1, 0);
        alpha.setFillAfter(true);
        alpha.setDuration(500);
        alpha.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                resetCommentView();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        logbookPopupPanelLayout.startAnimation(alpha);
    }

    /**
     * Returns the popup to an empty, hidden state. The toggle listeners are removed before
     * setChecked(false), so the tag clearing below is done directly rather than through their
     * branches.
     */
    private void resetCommentView() {
        capturedImageFilePath = null;
        addCommentPhotoImage.setImageResource(R.drawable.addphoto);
        addCommentPhotoImage.setOnClickListener(null);
        addCommentPhotoImage.setVisibility(View.GONE);
        commentEditText.setVisibility(View.GONE);
        tagDoneImageButton.setBackgroundResource(R.drawable.btn_report_this);

        logbookPopupPanelLayout.setOnTouchListener(null);
        logbookPopupPanelLayout.setVisibility(View.GONE);
        tagContainerLayout.setVisibility(View.GONE);
        commentContainerLayout.setVisibility(View.GONE);
        sightingToggleButton.setOnCheckedChangeListener(null);
        incidentToggleButton.setOnCheckedChangeListener(null);

        sightingToggleButton.setChecked(false);
        incidentToggleButton.setChecked(false);
        commentIncidentTypeTagText.setText("");
        commentIncidentTypeTagImage.setImageDrawable(null);
        incidentTypeTagTextView.setText("");
        incidentTypeTagImage.setImageDrawable(null);
        commentIncidentTypeTagLayout.setVisibility(View.GONE);
        photoIncidentTypeTagLayout.setVisibility(View.GONE);
        cancelPopupBtn.setOnClickListener(null);
        sendCommentBtn.setOnClickListener(null);
        largeImageView.setImageBitmap(null);
        largeImageViewLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Blank text with no photo is rejected with a dialog. Otherwise the text, the tag label (empty
     * when untagged), the photo path, trip ID, fix and media time go to the upload task.
     */
    public void postComment(View v) {
        if (commentEditText.getText().length() <= 0 && capturedImageFilePath == null) {
            showDialog(emptyLogEntryMessage, emptyLogEntryTitle, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });
        } else {
            SaveJourneyLogForUploadTask saveJourneyLogForUploadTask = new SaveJourneyLogForUploadTask(this,
                 commentEditText.getText().toString(),
                 commentIncidentTypeTagText.getText().toString(), capturedImageFilePath, activeTrip.getTripId(), new PostActionCommand() {
                @Override
                public void onError(String message) {
                    // On either error the photo path is dropped, so resending keeps only the text
                    // unless a photo is retaken.
                    capturedImageFilePath = null;
                    showDialog(getString(R.string.genericErrorMessage), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }

                @Override
                public void onError(HttpStatus statusCode, String responseBody) {
                    capturedImageFilePath = null;
                    showDialog(getString(R.string.genericErrorMessage), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                }

                @Override
                public void executeAction(Object result) {
                    hideLogbookPopup(null);
                    Toast.makeText(TripInProgressActivity.this, R.string.journeyLogToastMessage, Toast.LENGTH_LONG).show();
                }
            }, highAccuracyLocation, journeyLogMediaDateTime);
            saveJourneyLogForUploadTask.execute();
            // The text is cleared as soon as the task starts, before its result is known.
            commentEditText.setText("");
        }
    }

    /**
     * The direction comes from whether the tag container is GONE. The comment container ends
     * INVISIBLE rather than GONE, and the tag button switches between the done and report images
     * as each slide finishes.
     */
    public void flipTagCommentView(View v) {
        if (tagContainerLayout.getVisibility() == View.GONE) {
            // Swap the comment view for the tag one
            Animation commentContainerIn = AnimationUtils.loadAnimation(this, R.anim.slide_down);
            commentContainerIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    commentContainerLayout.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            Animation tagContainerOut = AnimationUtils.loadAnimation(this, R.anim.slide_up);
            tagContainerOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    tagContainerLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    tagDoneImageButton.setBackgroundResource(R.drawable.btn_photo_done);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            commentContainerLayout.startAnimation(commentContainerIn);
            tagContainerLayout.startAnimation(tagContainerOut);
        } else {
            // Swap the tag view for the comment one
            Animation tagContainerIn = AnimationUtils.loadAnimation(this, R.anim.slide_down);
            tagContainerIn.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    tagContainerLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            Animation commentContainerOut = AnimationUtils.loadAnimation(this, R.anim.slide_up);
            commentContainerOut.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    commentContainerLayout.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    tagDoneImageButton.setBackgroundResource(R.drawable.btn_report_this);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            tagContainerLayout.startAnimation(tagContainerIn);
            commentContainerLayout.startAnimation(commentContainerOut);
        }
    }

    /**
     * Asks for the default humidity, temperature, pressure and rotation-vector sensors at game
     * rate. A device without one gets a null Sensor, which registerListener declines by returning
     * false, so the others still register.
     */
    private void registerSensorEventListener() {

        Sensor humidity = sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
        Sensor thermometer = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
        Sensor barometer = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
        Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);

        if(delphinusSensorStateListener == null){
            delphinusSensorStateListener = new DelphinusSensorStateListener();
        }

        sensorManager.registerListener(
                delphinusSensorStateListener, humidity, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(
                delphinusSensorStateListener, thermometer, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(
                delphinusSensorStateListener, barometer, SensorManager.SENSOR_DELAY_GAME);
        sensorManager.registerListener(
                delphinusSensorStateListener, gyroscope, SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * The null checks let it run before doCreate set the manager, or before any listener was
     * created.
     */
    private void unregisterSensorEventListener() {
        if (sensorManager != null && delphinusSensorStateListener != null) {
            sensorManager.unregisterListener(delphinusSensorStateListener);
        }
    }

    /**
     * The map screen is given only the trip ID.
     */
    public void goToActiveTripMap(View v) {
        Intent activeTripMapIntent = new Intent(this, ActiveTripMapActivity.class);
        activeTripMapIntent.putExtra("TRIP_ID_EXTRA", activeTrip.getTripId());
        startActivity(activeTripMapIntent);
    }

    /**
     * Detaches both inherited presenters after the base class has run its own teardown.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        panPanPresenter.detach();
        weatherPresenter.detach();
    }

    @Override
    protected boolean doInitialiseHelpScreen() {
        return true;
    }

    /**
     * On yes, sends the divers-up ping with no follow-up command.
     */
    public void showDiversUpConfirmationDialog(View view) {
        Dialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.diversUpConfirmationMessage)
                .setCancelable(false)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                })

                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        diverUp();
                        dialogInterface.dismiss();
                    }
                }
                ).create();

        dialog.show();
    }

    public void diverUp() {
        diverUp(null);
    }

    /**
     * Each call makes its own client, separate from the photo client, and asks for one
     * high-accuracy fix. On that fix it detaches and disconnects, then registers a one-time ping
     * with the lower-flag-alpha and alert-mode state. The command, when given, receives that
     * ping's result.
     */
    public void diverUp(final PostActionCommand command) {
        final JalmeRiaLocationClient jalmeRiaLocationClient = new JalmeRiaLocationClient(this.getApplicationContext());
        jalmeRiaLocationClient.connect(new JalmeRiaLocationClient.IOnConnectedAction() {
            @Override
            public void executeAction() {

                LocationRequest highAccuracyLocationRequest = LocationRequest.create();
                highAccuracyLocationRequest.setInterval(0);
                highAccuracyLocationRequest.setFastestInterval(0);
                highAccuracyLocationRequest.setNumUpdates(1);
                highAccuracyLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                jalmeRiaLocationClient.requestLocationUpdates(highAccuracyLocationRequest, new LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        jalmeRiaLocationClient.detach();
                        jalmeRiaLocationClient.disconnect();

                        RegisterOneTimePingTask registerOneTimePingTask = new RegisterOneTimePingTask(getApplicationContext(), location, PingStateDecorator.LOWER_FLAG_ALPHA+PingStateDecorator.ALERT_MODE, command);
                        registerOneTimePingTask.execute();
                    }
                });
            }
        });
        // These run right after the connect request, not after the ping, so the divers-down state
        // shows at once; CompleteStopTripCommand reverses them if the ping reports an error.
        prefs.setFlagAlphaStatus(false);
        diversUpButton.setVisibility(View.GONE);
        diversDownButton.setVisibility(View.VISIBLE);
    }

    /**
     * Runs the stop steps only after the divers-up ping succeeds. A failed ping leaves the trip
     * running, restores the flag alpha state and shows an error.
     */
    private class CompleteStopTripCommand implements PostActionCommand<Void> {
        @Override
        public void onError(String message) {
            restoreFlagAlpha();
        }

        @Override
        public void onError(HttpStatus statusCode, String responseBody) {
            restoreFlagAlpha();
        }

        /**
         * Reverses the three changes diverUp makes up front, then reports a generic error.
         */
        private void restoreFlagAlpha() {
            prefs.setFlagAlphaStatus(true);
            diversUpButton.setVisibility(View.VISIBLE);
            diversDownButton.setVisibility(View.GONE);
            showDialog(getString(R.string.genericErrorMessage), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        @Override
        public void executeAction(Void result) {
            completeStopTripSteps();
        }
    }
}
