/*
 * Runs the tracking screen for "performance" trips: it binds the layout's widgets, gives them to a
 * PerformanceModePresenter, and switches between a start-a-trip layout and a trip-in-progress
 * layout. doCreate wires the views once; onResume reads the stored PerformanceTrip from TripDAO
 * and, when its status is "tracking" or "suspended", shows the in-progress layout, restarts the
 * tracking service and broadcasts that a trip started. The start button's presenter callback
 * applies the same in-progress layout. A location client and a battery-report receiver are
 * attached in onResume and released in onPause, and presenters are detached in onDestroy. An
 * AppAssistant help overlay, a flotilla event-code dialog and back-press handling for the weather
 * and pan-pan panels complete the screen.
 */
package ie.velvinor.delphinus.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.InputType;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.domain.Vessel;
import ie.velvinor.delphinus.domain.decorators.PingStateDecorator;
import ie.velvinor.delphinus.location.JalmeRiaLocationClient;
import ie.velvinor.delphinus.net.ServiceClient;
import ie.velvinor.delphinus.ui.assistant.AppAssistant;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.delphinus.ui.assistant.IAfterLastHelpDialogDisplayedCommand;
import ie.velvinor.delphinus.ui.assistant.Screen;
import ie.velvinor.delphinus.view.ActionBarItemOnTapListener;
import ie.velvinor.delphinus.view.PersistentChronometer;
import ie.velvinor.delphinus.view.SignalStrengthTypedTextView;
import ie.velvinor.delphinus.view.TypefacedButton;
import ie.velvinor.delphinus.view.TypefacedTextView;
import ie.velvinor.jalmeria.activities.JalmeRiaActivity;
import ie.velvinor.jalmeria.flurry.FlurryAgentUtils;

import java.lang.ref.WeakReference;
import java.util.List;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;

import jalmeria.R;

/**
 * Acts as the view for several presenters: the widgets it finds are handed to
 * PerformanceModePresenter, which then drives counters, buttons and the chronometer.
 */
public class PerformanceModeActivity extends DelphinusRoboSherlockActivity implements Assistable, IPerformanceModeView, ActionBarItemOnTapListener, IPanPanModeView {

	/**
	 * Key for the help overlay in AppAssistant; showing, checking and removing the overlay all use
	 * this same key.
	 */
	private static final String HELP_SCREEN_NAME = "performanceMode";

	/**
	 * Built when the field is initialised, before any view exists; its widgets are supplied later,
	 * in doCreate.
	 */
	private PerformanceModePresenter presenter = new PerformanceModePresenter(this);

	AppAssistant assistant;

	private View helpBackground;
	private RelativeLayout rootLayout;
	private Spinner vesselNameSP;
	private TextView adultCountTV;
	private ImageButton adultPlusBT;
	private ImageButton adultMinusBT;
	private TextView childCountTV;
	private ImageButton childPlusBT;
	private ImageButton childMinusBT;
	private PersistentChronometer chronometer;
	private ImageButton mapBtn;
	private ImageButton weatherBtn;
	private ImageButton shareTrackBtn;
	private TypefacedTextView speed;
	private LinearLayout pobContainer;
	private LinearLayout  innerBtnContainer;
	private LinearLayout chronometerContainer;
	private Button startTrackOnlyModeBtn;
	private Button stopTrackOnlyModeBtn;
	/**
	 * Read from string resources in initializeResources and passed to the presenter as text, not
	 * as numbers.
	 */
	private String initialAdultCount;
	private String initialChildCount;
	private SignalStrengthTypedTextView signalStrengthTV;
	private LinearLayout signalStrengthLayout;
	/**
	 * Both receivers are created once in doCreate and hold the activity only through a
	 * WeakReference.
	 */
	private BatteryLevelBroadcastReceiver batteryLevelBroadcastReceiver;
	private PingSpeedBroadcastReceiver pingSpeedBroadcastReceiver;

	private TextView setTrackingIntervalLabel;
	/**
	 * Set to true when help is opened through displayHelp; the after-last-help callback shows the
	 * mode warning only while this is false.
	 */
	private boolean fromActionBarTap = false;
	TypefacedButton callForHelpButton;
	private View modeWarningContainer; 
	private TextView modeWarningMessage;

	TripDAO tripDAO;

	ServiceClient serviceClient;

	private JalmeRiaLocationClient jalmeRiaLocationClient;
	private LocalBroadcastManager broadcastManager;

	// Flotilla components
	private TextView enterFlotillaCodeTextView;
	/**
	 * Holds the code exactly as typed; the presenter receives an upper-cased copy.
	 */
	private String flotillaEventCode;
	private LinearLayout flotillaContainer;

	/**
	 * Must run after doSetContentView, because findViewById only finds views once the content
	 * layout is set; every later method uses these fields.
	 */
	private void initializeView() {
		vesselNameSP = (Spinner) findViewById(R.id.vesselNameSP);
		chronometer = (PersistentChronometer) findViewById(R.id.chronometer);
		chronometerContainer = (LinearLayout) findViewById(R.id.chronometerContainer);

		signalStrengthTV = (SignalStrengthTypedTextView) findViewById(R.id.signalStrengthTV);
		speed = (TypefacedTextView) findViewById(R.id.speed);
		helpBackground = findViewById(R.id.helpBackground);
		rootLayout =  (RelativeLayout) findViewById(R.id.rootLayout);

		mapBtn = (ImageButton) findViewById(R.id.mapBtn);
		weatherBtn = (ImageButton) findViewById(R.id.weatherBtn);
		shareTrackBtn = (ImageButton) findViewById(R.id.shareTrackBtn);
		innerBtnContainer = (LinearLayout) findViewById(R.id.innerBtnContainer);

		startTrackOnlyModeBtn = (Button) findViewById(R.id.startTrackOnlyModeBtn);
		stopTrackOnlyModeBtn = (Button) findViewById(R.id.stopTrackOnlyModeBtn);

		pobContainer = (LinearLayout) findViewById(R.id.pobContainer);

		adultCountTV = (TextView) findViewById(R.id.adultsTV);
		adultMinusBT = (ImageButton) findViewById(R.id.adultMinusBT);
		adultPlusBT = (ImageButton) findViewById(R.id.adultPlusBT);
		childCountTV = (TextView) findViewById(R.id.childrenTV);
		childPlusBT = (ImageButton) findViewById(R.id.childrenPlusBT);
		childMinusBT = (ImageButton) findViewById(R.id.childrenMinusBT);

		signalStrengthLayout = (LinearLayout) findViewById(R.id.signalStrengthLayout);

		setTrackingIntervalLabel = (TextView) findViewById(R.id.setTrackingIntervalLabel);
		callForHelpButton = (TypefacedButton) findViewById(R.id.callForHelpButton);
		modeWarningContainer = findViewById(R.id.modeWarningContainer);
		modeWarningMessage = (TextView) findViewById(R.id.modeWarningMessage);
		
		flotillaContainer = (LinearLayout) findViewById(R.id.flotillaContainer);
		enterFlotillaCodeTextView = (TextView)findViewById(R.id.enterFlotillaEventCodeTextView);
	}

	/**
	 * Spinner position of the chosen vessel: 0 at first create, -1 after the vessel request (code
	 * 1002) returns cancelled, otherwise set through setCurrentSelectedVesselIdx.
	 */
	private int currentSelectedVesselIdx = 0;

	private void initializeResources() {
		Resources resources = getResources();
		initialAdultCount = resources.getString(R.string.defaultAdultCount);
		initialChildCount = resources.getString(R.string.defaultChildCount);
	}

	@Override
	public void doSetContentView() {
		setContentView(R.layout.activity_start_performance_mode);
		
	}

	 @Override
	public void doCreate(Bundle savedInstanceState) {
		initializeView();
		initializeResources();

		tripDAO = TripDAO.getInstance();
		serviceClient = ServiceClient.getInstance();
		broadcastManager = LocalBroadcastManager.getInstance(DelphinusApplication.getContext());
		batteryLevelBroadcastReceiver = new BatteryLevelBroadcastReceiver(this);
		pingSpeedBroadcastReceiver = new PingSpeedBroadcastReceiver(this);

		// Tells the pan-pan presenter that trips started here are performance-mode trips.
		panPanPresenter.setTripMode(PingStateDecorator.PERF_MODE);
		
		// The call-for-help button is shown only when the signed-in user's features hold a
		// non-null emergency-call entry.
		boolean hasEmergencyCallFeature = (DelphinusApplication.getSignedInUser().getFeatures().getEmergencyCall() != null);

		modeWarningMessage.setText(R.string.performanceModeWarningMessage);

		assistant = ((DelphinusApplication) getApplication()).getAssistant();

		// May be null when no performance trip is stored; onResume sets it again from the DAO.
		presenter.setActiveTrip(tripDAO.getPerformanceTrip());

		modeWarningContainer.setVisibility(View.VISIBLE);
		presenter.setVesselNameSP(vesselNameSP);
		presenter.setAdultCountTV(adultCountTV);
		presenter.setAdultMinusBT(adultMinusBT);
		presenter.setAdultPlusBT(adultPlusBT);
		presenter.setInitialAdultCount(initialAdultCount);
		presenter.setChildCountTV(childCountTV);
		presenter.setChildMinusBT(childMinusBT);
		presenter.setChildPlusBT(childPlusBT);
		presenter.setInitialChildCount(initialChildCount);
		presenter.setSetTrackingIntervalLabel(setTrackingIntervalLabel);
		presenter.setChronometer(chronometer);
		presenter.setStartButton(startTrackOnlyModeBtn);
		presenter.setStopButton(stopTrackOnlyModeBtn);
		if (!hasEmergencyCallFeature) {
			callForHelpButton.setVisibility(View.GONE);
		} else {
			callForHelpButton.setVisibility(View.VISIBLE);
		}


		presenter.setShareTrackBtn(shareTrackBtn);
		presenter.setMapBtn(mapBtn);
		presenter.setSignalStrengthTV(signalStrengthTV);
		presenter.setSpeed(speed);

		// Fills the vessel spinner with the current index, 0 on a fresh create.
		presenter.initVesselNameSpinner(null, currentSelectedVesselIdx);
		presenter.setServiceClient(serviceClient);

		jalmeRiaLocationClient = new JalmeRiaLocationClient(this);

		// The weather button is wired only when the weather feature is present; otherwise it is
		// removed from the layout with GONE.
		if (hasWeatherFeature()) {
			presenter.setWeatherBtn(weatherBtn);
			weatherPresenter.doOnCreate();
		} else {
			weatherBtn.setVisibility(View.GONE);
		}
		
		// Underline the enter flotilla event code text
		SpannableString content = new SpannableString(enterFlotillaCodeTextView.getText());
	    // One UnderlineSpan covers the whole text, from 0 to its length, with no span flags.
	    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
	    enterFlotillaCodeTextView.setText(content);
	}

	@Override
	protected void onResume() {
		PerformanceTrip performanceTrip = tripDAO.getPerformanceTrip();
		DelphinusApplication application = (DelphinusApplication) getApplication();
		User user = DelphinusApplication.getSignedInUser();
		if (user != null) {
			presenter.setActiveTrip(performanceTrip);
			// Stays true only on the active-trip path; the connect callback below reads it through
			// a final copy because an anonymous class can only capture final locals.
			boolean enableLocationUpdates = true;
			// A trip counts as active only with status "tracking" or "suspended"; a null trip or
			// any other status takes the else branch.
			if ((performanceTrip != null) && (("tracking".equals(performanceTrip.getStatus())) || ("suspended".equals(performanceTrip.getStatus())))) { // two states recognised as active trip
				if (performanceTrip != null) {
					flurryEvent = "TrackInProgressScreen";
					// Moves the spinner to the vessel the stored trip was started with.
					setSelectedVessel(performanceTrip, user.getVessels());
					if (DelphinusApplication.getSignedInUser().getFeatures().getEmergencyCall() != null) {
	
					}
	
					mapBtn.setBackgroundResource(R.drawable.btn_location);
					mapBtn.setOnClickListener (new View.OnClickListener() {
	
						@Override
						public void onClick(View v) {
							showMap();    
						}
					});
					if (hasWeatherFeature()) {
						weatherBtn.setBackgroundResource(R.drawable.btn_weather);
						weatherBtn.setOnClickListener(new View.OnClickListener() {
	
							@Override
							public void onClick(View v) {
								showWeather(v);							
							}
						});
					}
					shareTrackBtn.setBackgroundResource(R.drawable.share);

					shareTrackBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							shareTrack(v);
						}
						
					});
	
					setTrackingIntervalLabel.setText(R.string.setTrackingIntervalActive);
					// Restarts tracking from the chronometer base saved on the trip, so elapsed
					// time carries on from the trip's start instead of from zero.
					presenter.startTrackingService(performanceTrip.getChronoBase());
					startTrackOnlyModeBtn.setVisibility(View.GONE);
					stopTrackOnlyModeBtn.setVisibility(View.VISIBLE);
					pobContainer.setVisibility(View.GONE);
					flotillaContainer.setVisibility(View.GONE);
					chronometerContainer.setVisibility(View.VISIBLE);			
					
					signalStrengthLayout.setVisibility(View.VISIBLE);
					modeWarningContainer.setVisibility(View.GONE);

					// Same broadcast that the start callback sends, so listeners hear of an active
					// trip whether it is new or resumed.
					LocalBroadcastManager.getInstance(DelphinusApplication.getContext()).sendBroadcast(new Intent("jalmeria.BROADCAST_TRIP_STARTED"));
				}
			} else {
				flurryEvent = "StartTrackingScreen";
				// Without an active trip the client is still connected, but its connect action
				// then does nothing.
				enableLocationUpdates = false;
				setTrackingIntervalLabel.setText(R.string.setTrackingInterval);
				modeWarningContainer.setVisibility(View.VISIBLE);
			}
			
			final boolean finalEnableLocationUpdates = enableLocationUpdates;
			// Once connected, the signal-strength update is posted to the UI thread, since the
			// presenter touches views.
			jalmeRiaLocationClient.connect(new JalmeRiaLocationClient.IOnConnectedAction() {

				@Override
				public void executeAction() {
					if (finalEnableLocationUpdates) {
						runOnUiThread(new UpdateSignalStrengthRunnable(PerformanceModeActivity.this));
					}

				}

			});
		}
		// Runs whether or not a user is signed in.
		presenter.initSoulCounters();

		// Registered on each resume and unregistered in onPause, so the pair stays balanced across
		// resume and pause.
		registerBatteryWarningReceiver();


		// Called last, after the screen state has been set from the trip.
		super.onResume();
	}



	/**
	 * Forwards ping-speed intents ("jalmeria.PERF_PING_SPEED_ACTION") to the presenter; it listens
	 * only between registerPingSpeedReceiver and unregisterPingSpeedReceiver.
	 */
	private static final class PingSpeedBroadcastReceiver extends BroadcastReceiver {
		private WeakReference<PerformanceModeActivity> performanceModeActivityWeakReference;

		public PingSpeedBroadcastReceiver(PerformanceModeActivity performanceModeActivity) {
			this.performanceModeActivityWeakReference = new WeakReference<PerformanceModeActivity>(performanceModeActivity);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			performanceModeActivityWeakReference.get().presenter.handlePingSpeedBroadcast(intent);
		}
	}

	/**
	 * Handles "trip_in_progress_report" intents, passing the presenter both the intent and the
	 * activity's location client.
	 */
	private static final class BatteryLevelBroadcastReceiver extends BroadcastReceiver {

		private WeakReference<PerformanceModeActivity> performanceModeActivityWeakReference;

		public BatteryLevelBroadcastReceiver(PerformanceModeActivity performanceModeActivity) {
			this.performanceModeActivityWeakReference = new WeakReference<PerformanceModeActivity>(performanceModeActivity);
		}


		@Override
		public void onReceive(Context context, Intent intent) {
			performanceModeActivityWeakReference.get().presenter.handleBatteryLevelBroadcast(performanceModeActivityWeakReference.get().jalmeRiaLocationClient, intent);
		}

	}

	/**
	 * Posted through runOnUiThread from the location connect callback; it asks the presenter to
	 * refresh signal strength using the location client.
	 */
	private static final class UpdateSignalStrengthRunnable implements Runnable {
		private WeakReference<PerformanceModeActivity> performanceModeActivityWeakReference;

		public UpdateSignalStrengthRunnable(PerformanceModeActivity performanceModeActivity) {
			this.performanceModeActivityWeakReference = new WeakReference<PerformanceModeActivity>(performanceModeActivity);
		}


		@Override
		public void run() {
			performanceModeActivityWeakReference.get().presenter.updateSignalStrength(performanceModeActivityWeakReference.get().jalmeRiaLocationClient);
		}
	}

	@Override
	public void doOnRestoreInstanceState(Bundle savedInstanceState) {
		// nothing to do

	}

	@Override
	public boolean doOnNavigationItemSelected(int itemPosition, long itemId) {
		return true;
	}

	@Override
	public boolean doCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	protected boolean doInitialiseHelpScreen() {
		return true;
	}

	@Override
	public void displayHelp() {
		if (!assistant.isScreenShowing(HELP_SCREEN_NAME)) {
			fromActionBarTap = true;
			processHelpLayout(false);
		}
	}

	@Override
	public boolean ignoreNullUser() {
		return false;
	}

	private void processHelpLayout(boolean waitForLayout) {
		// The screen is built before the keyboard is hidden and the overlay shown, since show
		// looks the screen up by HELP_SCREEN_NAME.
		initHelpScreen(waitForLayout);
		hideKeyboard();

		assistant.show(HELP_SCREEN_NAME);
	}

	private void initHelpScreen(boolean waitForLayout) {
		// Uses helpBackground as the dimmed backdrop and rootLayout as the parent the help dialogs
		// attach to.
		Screen screen = assistant.newScreen(HELP_SCREEN_NAME, this, helpBackground, rootLayout, waitForLayout);

		screen.setAfterLastHelpDialogDisplayedListener(new IAfterLastHelpDialogDisplayedCommand() {

			@Override
			public void doCommand() {
				// Brings the mode warning back after the last help dialog only when no performance
				// trip is stored and help was not opened from the action bar.
				if (tripDAO.getPerformanceTrip() == null && !fromActionBarTap) {
					modeWarningContainer.setVisibility(View.VISIBLE);
				}
			}


		});

		// Four help sections in display order; only the last passes the extra argument 6.
		screen.addSectionString(null, R.string.track_press_anywhere)
		.addSectionWithStringAndImage(null, R.string.per_vessel, R.drawable.per_vessel)
		.addSectionString(null, R.string.track_only__slider)
		.addSectionWithStringAndImage(null, R.string.track_icon, R.drawable.end_trip_in_progress, 6);
	}

	public void showFlotillaEventCodeToolTip(final View view) {
		// Shows the flotilla tooltip message with just a cancel button that closes it.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.flotillaToolTip);
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		        dialog.cancel();
		    }
		});
		builder.show();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// For request 1002, OK hides the mode warning and keeps the index, cancel sets it to -1,
		// and any other result keeps it; in every case the presenter re-applies the selection.
		if (requestCode == 1002) {
			if (resultCode == RESULT_OK) {
				dismissModeWarning(null);
			} else if (resultCode == RESULT_CANCELED) {
				currentSelectedVesselIdx = -1;
			}
			presenter.setSelectedVessel(currentSelectedVesselIdx, null);
		}
	}


	private void registerBatteryWarningReceiver() {
		broadcastManager.registerReceiver(batteryLevelBroadcastReceiver, new IntentFilter("trip_in_progress_report"));
	}

	public void registerPingSpeedReceiver() {
		// Public so the receiver can be registered from outside this class; onPause unregisters it
		// together with the battery receiver.
		broadcastManager.registerReceiver(pingSpeedBroadcastReceiver, new IntentFilter("jalmeria.PERF_PING_SPEED_ACTION"));
	}

	public void unregisterPingSpeedReceiver() {
		broadcastManager.unregisterReceiver(pingSpeedBroadcastReceiver);
	}


	@Override
	protected void onPause() {
		super.onPause();

		if (jalmeRiaLocationClient != null) {
			jalmeRiaLocationClient.detach();
			jalmeRiaLocationClient.disconnect();
		}

		if (broadcastManager != null) {
			broadcastManager.unregisterReceiver(batteryLevelBroadcastReceiver);
			unregisterPingSpeedReceiver();
		}
	}

	@Override
	protected void onDestroy() {
		// Repeats the location-client release from onPause, then detaches all three presenters and
		// clears button listeners so the anonymous listeners no longer point at this activity.
		super.onDestroy();

		if (jalmeRiaLocationClient != null) {
			jalmeRiaLocationClient.detach();
			jalmeRiaLocationClient.disconnect();
		}

		presenter.detach();
		panPanPresenter.detach();
		weatherPresenter.detach();
		if (weatherBtn != null) {
			weatherBtn.setOnClickListener(null);
		}
		if (mapBtn != null) {
			mapBtn.setOnClickListener(null);
		}
	}

	@Override
	protected void clearAppAssistant() {
		if (assistant != null) {
			assistant.removeScreen(HELP_SCREEN_NAME);
		}
	}

	@Override
	protected boolean doOnBackPressed() {
		boolean eventHandled = false;
		if (weatherPresenter.isVisible()) {
			weatherPresenter.close();
			eventHandled = true;
		} else if (panPanPresenter.isVisible()) {
			panPanPresenter.close();
			eventHandled = true;
		} else if ((presenter.getActiveTrip() == null) && DelphinusApplication.useMenu()) {
			Intent intent = new Intent(this, JalmeRiaActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			finish();
			eventHandled = true;
		}
		return eventHandled;
	}

	@Override
	public void setCurrentSelectedVesselIdx(int currentSelectedVesselIdx, Vessel selectedVessel) {
		// Only the index is stored here.
		this.currentSelectedVesselIdx = currentSelectedVesselIdx;
	}

	@Override
	public void showDialog(int theMessage, int theTitle, DialogInterface.OnClickListener neutralButtonListener) {
        // The dialog cannot be cancelled and has only a neutral OK button, so the given listener
        // is the only way it closes.
        Dialog d= new AlertDialog.Builder(this)
        .setMessage(theMessage)
        .setTitle(theTitle)
        .setCancelable(false)
        .setNeutralButton(R.string.OK, neutralButtonListener)
        .create();
        d.show();
	}

	// prompts user to enter flotilla event code and passes it to the presenter
	public void showFlotillaEventCodeInputDialog(View view) {
		// Builds a dialog with a centred custom title and one text field; the entered code goes to
		// the presenter only on the positive button.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		TextView title = new TextView(this);
		title.setText(R.string.enterFlotillaEventCode);
		title.setGravity(Gravity.CENTER_HORIZONTAL);
		title.setPadding(0, 20, 0, 20);
		title.setTextSize(20);
		builder.setCustomTitle(title);
		
		// create text field in dialog box
		final EditText input = new EditText(this);
		// The caps flag only asks the keyboard for capitals; toUpperCase below makes the value
		// upper case whatever was typed.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
		// add field to dialog box
		builder.setView(input);
		builder.setPositiveButton(R.string.enter, new DialogInterface.OnClickListener()
		{
		    public void onClick(DialogInterface dialog, int id) {
		    	flotillaEventCode = input.getText().toString();
		    	// An empty field passes an empty string on to the presenter.
		    	presenter.setEventCode(flotillaEventCode.toUpperCase());
		    }
		});
		builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int id) {
		        dialog.cancel();
		    }
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
		// getButton is called after show(), once the dialog has built its buttons.
		Button positiveButton = dialog.getButton(dialog.BUTTON_POSITIVE);
	    Button negativeButton =dialog.getButton(dialog.BUTTON_NEGATIVE);
	    LinearLayout.LayoutParams positiveButtonLL = (LinearLayout.LayoutParams)positiveButton.getLayoutParams();
	    positiveButtonLL.weight = 20;
	    positiveButton.setLayoutParams(positiveButtonLL);
	    // The negative button gets the same LayoutParams object with weight 20, so both buttons
	    // share equal weight in the row.
	    negativeButton.setLayoutParams(positiveButtonLL);
	}
	
	@Override
	public boolean onActionBarItemTap() {
		boolean proceedWithTap;
		proceedWithTap = presenter.proceedWithActionBarTap();
		if (proceedWithTap) {
			proceedWithTap = !panPanPresenter.isVisible(); // pan pan takes precedence
		}
		if (proceedWithTap) {
			proceedWithTap = modeWarningContainer.getVisibility() != View.VISIBLE;
		}
		return proceedWithTap;
	}


	private void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Any view in the window supplies the token; speed is used here.
		imm.hideSoftInputFromWindow(speed.getWindowToken(), 0);
	}


	public void showMap() {
		// Does nothing without an active trip; otherwise it opens the trip map with the trip id
		// and the tracking-mode flag set.
		if (presenter.getActiveTrip() != null) {
			Intent intent = new Intent(this, ActiveTripMapActivity.class);
			intent.putExtra("TRIP_ID_EXTRA", presenter.getActiveTrip().getTripId());
			intent.putExtra("jalmeria.TRACKING_MODE_EXTRA", true);
			startActivity(intent);
		}
	}


	public void dismissModeWarning(View view) {
		// The view argument is not read, so onActivityResult passes null.
		if (modeWarningContainer.getVisibility() == View.VISIBLE) {
			modeWarningContainer.setVisibility(View.GONE);
		}
	}


	public void setSelectedVessel(PerformanceTrip performanceTrip, List<Vessel> vessels) {
		// Linear scan that stops at the first vessel whose reference id matches the trip's; with
		// no match the spinner is left as is. Index i is reused as the spinner adapter position,
		// so both lists must share one order.
		for (int i = 0; i < vessels.size(); i++) {
			Vessel vessel = vessels.get(i);
			if (vessel.getReferenceId().equals(performanceTrip.getVesselReferenceId())) {
				setCurrentSelectedVesselIdx(i, (Vessel) vesselNameSP.getAdapter().getItem(i));
				vesselNameSP.setSelection(i);
				break;
			}
		}
	}

	public void start(View view) {
		// Logs the press with the current screen name, then lets the presenter start the trip; the
		// callback shows the in-progress layout once a trip exists.
		FlurryAgentUtils.logEvent("StartButton", ImmutableMap.builder()
                .put("Action", "Pressed")
                .put("CurrentScreen", flurryEvent)
                .build());
		presenter.start(new PerformanceModePresenter.IPerformanceModeViewCallback() {
			@Override
			public void doCallback(final PerformanceTrip performanceTrip) {
				mapBtn.setBackgroundResource(R.drawable.btn_location);
				mapBtn.setOnClickListener (new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						showMap();    
					}
				});
				if (hasWeatherFeature()) {
					weatherBtn.setBackgroundResource(R.drawable.btn_weather);
					weatherBtn.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showWeather(v);							
						}
					});
				}
				
				shareTrackBtn.setBackgroundResource(R.drawable.share);
				shareTrackBtn.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						shareTrack(v);
					}
					
				});

				// Same visibility switch as the active branch of onResume: start button,
				// people-on-board counters and flotilla entry hidden; stop button, chronometer and
				// signal strength shown.
				startTrackOnlyModeBtn.setVisibility(View.GONE);
	   			stopTrackOnlyModeBtn.setVisibility(View.VISIBLE);
	   			
	   			pobContainer.setVisibility(View.GONE);
	   			flotillaContainer.setVisibility(View.GONE);
	   			chronometerContainer.setVisibility(View.VISIBLE);			
	   			
	   			signalStrengthLayout.setVisibility(View.VISIBLE);

	   			LocalBroadcastManager.getInstance(DelphinusApplication.getContext()).sendBroadcast(new Intent("jalmeria.BROADCAST_TRIP_STARTED"));


			}
		});
	}     
   
   public void launchEmergencyCall(View view) {
	   // Skips any confirmation step and asks the pan-pan presenter to place the emergency call at
	   // once.
	   panPanPresenter.launchEmergencyCallImmediately();
   }
   
   public void stop(View view) {
	   FlurryAgentUtils.logEvent("StopButton", ImmutableMap.builder()
               .put("Action", "Pressed")
               .put("CurrentScreen", "TrackInProgressScreen")
               .build());
	   // Stopping a trip needs a data connection; offline, a dialog explains this and the trip
	   // keeps running.
	   if (isConnected()) {
		   presenter.stop();
	   } else { 
		   DelphinusActivity.showNetworkConnectionRequiredDialog(this, R.string.dataConnectionRequiredToStopTripMessage);
	   }
   }
}
