/*
 * Runs the performance-mode trip screen. Starting validates the adult count and runs
 * StartPerformanceTripTask; on success it stores the active trip, sends a one-off location ping,
 * starts the chronometer and launches TrackPerformanceTripService if it is not already running.
 * Stopping needs user confirmation, then runs EndAndUploadPerformanceTripTask, and its result code
 * picks one of four outcomes: the trip summary, a connection dialog, an insufficient-data dialog
 * or simply finishing. Ping-speed and battery broadcasts update the speed, chronometer and
 * signal-strength views. Views arrive through setters and must be set before the start, stop and
 * broadcast paths use them.
 */
package ie.velvinor.delphinus.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.domain.Vessel;
import ie.velvinor.delphinus.domain.decorators.PingStateDecorator;
import ie.velvinor.delphinus.location.JalmeRiaLocationClient;
import ie.velvinor.delphinus.net.ServiceClient;
import ie.velvinor.delphinus.services.TrackPerformanceTripService;
import ie.velvinor.delphinus.task.EndAndUploadPerformanceTripTask;
import ie.velvinor.delphinus.task.RegisterOneTimePingTask;
import ie.velvinor.delphinus.task.StartPerformanceTripTask;
import ie.velvinor.delphinus.task.TripServicesHttpErrorHandler;
import ie.velvinor.delphinus.util.BatteryLevelUtil;
import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.delphinus.util.ServiceHelper;
import ie.velvinor.delphinus.view.PersistentChronometer;
import ie.velvinor.delphinus.view.SignalStrengthTypedTextView;
import ie.velvinor.delphinus.view.TypefacedTextView;
import ie.velvinor.jalmeria.activities.JalmeRiaActivity;

import java.lang.ref.WeakReference;

import org.springframework.http.HttpStatus;

import jalmeria.R;

public class PerformanceModePresenter extends AbstractTripModePresenter {
	/**
	 * Only stored and returned here; nothing in this class calls it.
	 */
	private ServiceClient serviceClient;
    private JalmeRiaLocationClient jalmeRiaLocationClient;
    /**
     * Set by a successful start or by setActiveTrip; startTrackingService reads its status to
     * decide whether the chronometer runs or stays suspended.
     */
    private PerformanceTrip activeTrip;
    
    private PersistentChronometer chronometer;
	private Button startButton;
	private Button stopButton;
	private TypefacedTextView speed;
	private SignalStrengthTypedTextView signalStrengthTV;
	private TextView setTrackingIntervalLabel;
	private ImageButton mapBtn;
	private ImageButton weatherBtn;
	private ImageButton emergencyCallBtn;
	private ImageButton shareTrackBtn;
	/**
	 * Passed unchanged to StartPerformanceTripTask, so it is null unless setEventCode was called
	 * first.
	 */
	private String eventCode;
	
	public void setSetTrackingIntervalLabel(TextView setTrackingIntervalLabel) {
		this.setTrackingIntervalLabel = setTrackingIntervalLabel;
	}

	public PerformanceModePresenter(IPerformanceModeView performanceModeView) {
		this.tripModeView = new WeakReference<ITripModeView>(performanceModeView);
	}
	
	public void startPerformanceRecording(final IPerformanceModeViewCallback performanceModeCallback) {
		String adultsOnBoard = adultCountTV.getText().toString();
		// The adult count is compared as text with "0". "0" blocks the start with a dialog, while
		// any other text, including "2" or an empty string, goes ahead.
		if("0".equals(adultsOnBoard)){
			((IPerformanceModeView)tripModeView.get()).showDialog(R.string.adultCountErrorMessage, 
					R.string.adultCountErrorTitle, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
		
		}else{
			String childrenOnBoard = childCountTV.getText().toString();
			// The task's result is delivered to StartPerformanceTripPostActionCommand. The
			// spinner's selected item must be a Vessel for the cast, and the chronometer's current
			// base becomes the trip's start base.
			new StartPerformanceTripTask((Activity) tripModeView.get(),
        		new StartPerformanceTripPostActionCommand(this, performanceModeCallback, tripModeView.get()),
        		((Context)tripModeView.get()).getString(R.string.startingTripDialogMessage),
        		chronometer.getBase(),
        		((Vessel)vesselNameSP.getSelectedItem()).getName(),
        		adultsOnBoard,
        		childrenOnBoard,
        		eventCode
        	).execute();
		}
	}
	
	/**
	 * Example: an active trip with status "suspended" on a device that is not charging gets a
	 * frozen chronometer and no service start. Any other case runs the chronometer and starts the
	 * tracking service only if ServiceHelper reports it is not running, so a second call does not
	 * start it twice. Both branches register the ping-speed receiver and lock the vessel spinner.
	 */
	public void startTrackingService(long chronoBase) {
        // The base is set before suspend or start so the displayed elapsed time is measured from
        // chronoBase.
        chronometer.setBase(chronoBase);
		if (activeTrip != null && "suspended".equals(activeTrip.getStatus()) && !BatteryLevelUtil.isCharging(((Activity) tripModeView.get()).getApplicationContext())) {
			chronometer.suspend();
		} else {
	        chronometer.start();
		
			if (!ServiceHelper.isPerformanceTrackingServiceRunning(DelphinusApplication.getContext())) {
				Intent trackServiceIntent = new Intent(((Activity) tripModeView.get()).getApplicationContext(), TrackPerformanceTripService.class);
		        // This extra tells the shared tracking service which mode it is recording.
		        trackServiceIntent.putExtra("jalmeria.TRACKING_MODE_EXTRA", "jalmeria.PERFORMANCE_MODE");
		        ((Activity) tripModeView.get()).getApplicationContext().startService(trackServiceIntent);
			}
			
		}
		
		( (IPerformanceModeView) tripModeView.get()).registerPingSpeedReceiver();
		vesselNameSP.setEnabled(false);
	}
	
	/**
	 * Register the first time location as a ping.
	 * 
	 */
	private void captureFirstTimeLocation() {
		//make instance of JalmeRiaLocationClient
		if (jalmeRiaLocationClient == null) {
			// The client is created lazily and reused on later calls; doDetach releases it.
			jalmeRiaLocationClient = new JalmeRiaLocationClient(DelphinusApplication.getContext());
		}
		//need to connect for this task
		jalmeRiaLocationClient.connect(new JalmeRiaLocationClient.IOnConnectedAction() {
			
			@Override
			public void executeAction() {
				LocationRequest oneTimeLocationRequest = LocationRequest.create();
				// Zero intervals with setNumUpdates(1) ask for a single high-accuracy fix as soon
				// as one is available.
				oneTimeLocationRequest.setInterval(0);
				oneTimeLocationRequest.setFastestInterval(0);
				oneTimeLocationRequest.setNumUpdates(1);
				oneTimeLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
				
				jalmeRiaLocationClient.requestLocationUpdates(oneTimeLocationRequest, new LocationListener() {
					
					@Override
					public void onLocationChanged(Location location) {
						// The client is detached and disconnected before the ping task starts, so
						// no further updates arrive after the first fix.
						jalmeRiaLocationClient.detach();
						jalmeRiaLocationClient.disconnect();
						
						RegisterOneTimePingTask registerOneTimePingTask = new RegisterOneTimePingTask(
								((Context) tripModeView.get()).getApplicationContext(),
								location,
								PingStateDecorator.PERF_MODE);
									
						registerOneTimePingTask.execute();
					}
				});
				
			}
		});
		
	}

	/**
	 * Applies the typeface, then installs a tick listener that formats the time elapsed since the
	 * base and sets the last three characters at half size. The default resource string goes
	 * through the same span step so the look is right before the first tick.
	 */
	public void setChronometer(PersistentChronometer chronometer) {
		this.chronometer = chronometer;
		this.chronometer.setTypeface(DelphinusApplication.getTypeface("fonts/Roboto-Light.ttf"));
		
		chronometer.setOnChronometerTickListener(new PersistentChronometer.OnChronometerTickListener() {
			@Override
			public void onChronometerTick(PersistentChronometer pChronometer) {
				// Elapsed time is wall clock minus base, so the base must be a
				// System.currentTimeMillis() value, as the start path passes.
				long time = System.currentTimeMillis() - pChronometer.getBase();
				String displayString = MapHelper.elapsedTimeMsToHHMMDOTSS(time);
				processDashboardSpans(displayString, pChronometer);
			}
		});
		
		processDashboardSpans(DelphinusApplication.getContext().getResources().getString(R.string.chronometerDefaultDotValue), this.chronometer);
	}
	
	public void setStartButton(Button startButton) {
		this.startButton = startButton;
	}
	
	public void start(final IPerformanceModeViewCallback iPerformanceModeViewCallback) {
		startPerformanceRecording(iPerformanceModeViewCallback);
	}
	
	public void setStopButton(Button stopButton) {
		this.stopButton = stopButton;
	}
	
	/**
	 * Nothing ends here; the trip stops only if the user confirms the dialog.
	 */
	public void stop() {
		showTripStopConfirmationDialog();
	}
	
	public void showTripStopConfirmationDialog() {	    
	    final ProgressDialog progressDialog = new ProgressDialog((Context) tripModeView.get());
	    final ProgressDialog endProgressDialog = new ProgressDialog((Context) tripModeView.get());

	    progressDialog.setCancelable(false);
	    progressDialog.setMessage(((Context) tripModeView.get()).getResources().getString(R.string.processTripData));			
		
		new AlertDialog.Builder((Context) tripModeView.get()).setTitle(R.string.stopRecordingTitle)
			.setMessage(R.string.stopRecordingConfirmationMessage)
			.setPositiveButton(R.string.stop, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface childDialog, int id) {
					// Dashboard buttons are disabled before the end task starts, so they cannot be
					// pressed while the trip is closing.
					clearEmergencyButtonListeners();
					childDialog.dismiss();

					// This progress dialog stays visible until executeAction dismisses it,
					// whatever the result code.
					endProgressDialog.setMessage(((Context)tripModeView.get()).getString(R.string.endTripProgress));
					endProgressDialog.show();

					new EndAndUploadPerformanceTripTask((Activity) tripModeView.get(), 
						new PostActionCommand<EndAndUploadPerformanceTripTask.UploadResult>() {
	
							@Override
							public void onError(String errorMessage) {							
							}
	
							@Override
							public void onError(HttpStatus statusCode,String message) {
							}
	
							@Override
							public void executeAction(EndAndUploadPerformanceTripTask.UploadResult result) {
								// The dialog is dismissed first so every branch below starts with
								// no progress overlay.
								endProgressDialog.dismiss();
								switch(result.getCode()){
								case SUCCESS:
									// Local listeners learn the trip stopped before this screen is
									// torn down.
									LocalBroadcastManager.getInstance(DelphinusApplication.getContext()).sendBroadcast(new Intent("jalmeria.BROADCAST_TRIP_STOPPED"));
									
									PerformanceTrip trip = result.getPerformanceTrip();
									
									// Timing, the battery notification and the speed receiver are
									// stopped. The finished trip's id, vessel, times, fastest one-
									// and five-minute indexes and token then go to
									// TripSummaryActivity, and this activity finishes.
									chronometer.stop();
									NotificationManager notificationManager =
											  (NotificationManager) ((Activity)tripModeView.get()).getSystemService(Context.NOTIFICATION_SERVICE);
									// Remove the battery level notification
									notificationManager.cancel(R.id.battery_notification);
									
									( (IPerformanceModeView) tripModeView.get()).unregisterPingSpeedReceiver();
									
									Intent intent = new Intent((Context) tripModeView.get(), TripSummaryActivity.class);
									intent.putExtra("jalmeria.TRACKING_MODE_EXTRA", "jalmeria.PERFORMANCE_MODE");
					        		intent.putExtra("TRIP_ID_EXTRA", trip.getTripId());
					        		intent.putExtra("ie.velvinor.delphinus.NAME_EXTRA", trip.getVesselName());
					        		intent.putExtra("jalmeria.TRIP_START_TIME_EXTRA", trip.getStartDateTime());
					        		intent.putExtra("jalmeria.TRIP_END_TIME_EXTRA", trip.getEndDateTime());
					        		intent.putExtra("jalmeria.TRIP_FASTEST_ONE_MIN_EXTRA", trip.getFastestOneMinIndexes());
					        		intent.putExtra("jalmeria.TRIP_FASTEST_FIVE_MIN_EXTRA", trip.getFastestFiveMinIndexes());
					        		intent.putExtra("jalmeria.TRIP_TOKEN_EXTRA", trip.getTripToken());
				
					        		((Activity)tripModeView.get()).startActivity(intent);
					        		((Activity)tripModeView.get()).finish();
									break;
								case FAILURE:
									// This activity stays open and only the connection-required
									// dialog is shown.
									DelphinusActivity.showNetworkConnectionRequiredDialog((Context)tripModeView.get(), R.string.dataConnectionRequiredToStopTripMessage);
									break;
								case EMPTY:
									// Too little data for a summary: once the user taps OK,
									// moveToNexScreen leaves this screen.
									new AlertDialog.Builder((Context)tripModeView.get())
										.setMessage(R.string.insufficientTripDataMessage)
										.setTitle(R.string.insufficientTripDataTitle)
										.setNeutralButton(R.string.OK, new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												moveToNexScreen();
											}
										})
									.show();
									break;
								case ALREADY_UPLOADED:
									((Activity)tripModeView.get()).finish();
									break;
								}
							}}).execute();
					}
				})
			.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					}).create().show();
	}

	private void clearEmergencyButtonListeners(){
		// Resets the label to its inactive text. mapBtn is used without a null check, so setMapBtn
		// must have been called; the other three buttons are optional.
		setTrackingIntervalLabel.setText(R.string.setTrackingInterval);
		
		if(emergencyCallBtn != null){
			emergencyCallBtn.setBackgroundResource(R.drawable.alert_onpress);
			emergencyCallBtn.setOnClickListener(null);
		}
	
		mapBtn.setBackgroundResource(R.drawable.location_onpress);
		mapBtn.setOnClickListener(null);
		
		if(weatherBtn != null){
			weatherBtn.setBackgroundResource(R.drawable.weatherbtn_onpress);
			weatherBtn.setOnClickListener(null);
		}
		
		if(shareTrackBtn != null){
			shareTrackBtn.setBackgroundResource(R.drawable.share_onpress);
			shareTrackBtn.setOnClickListener(null);
		}
	}

	/**
	 * Chooses the menu activity when DelphinusApplication.useMenu() is true and a fresh
	 * performance screen otherwise. FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance
	 * forward instead of stacking another, and this activity then finishes.
	 */
	private void moveToNexScreen() {
        Intent intent;
        if (DelphinusApplication.useMenu()) {
			intent = new Intent((Context)tripModeView.get(), JalmeRiaActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		} else {
			intent = new Intent((Context)tripModeView.get(), PerformanceModeActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		}
		((Activity)tripModeView.get()).startActivity(intent);
		((Activity)tripModeView.get()).finish();
	}

	public void setSignalStrengthTV(SignalStrengthTypedTextView signalStrengthTV) {
		this.signalStrengthTV = signalStrengthTV;
	}
	
	/**
	 * This method works on the assumption that the jalmeRiaLocationClient client has been 
	 * connected before battery level broadcast is receieved. 
	 *
	 */
	public void updateSignalStrength(JalmeRiaLocationClient jalmeRiaLocationClient) {		
		// Shows the last known location at once, before the first periodic update arrives. This
		// needs a connected client, as the Javadoc says.
		signalStrengthTV.update(jalmeRiaLocationClient.getLastLocation());

		//This method places a request for periodic location updates
		LocationRequest locationRequest = LocationRequest.create();
		locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
		// Both the normal and fastest intervals are 10000 ms, so updates arrive about every ten
		// seconds.
		locationRequest.setFastestInterval(10000L);
		locationRequest.setInterval(10000L);

		//only register location updates if connected
		if (jalmeRiaLocationClient.isConnected()) {
			jalmeRiaLocationClient.requestLocationUpdates(locationRequest, new SignalStrengthLocationListener(signalStrengthTV));
		}
	}

	/**
	 * Holds the text view weakly so the registered listener does not keep the view alive; once the
	 * view is collected, updates are ignored.
	 */
	private static final class SignalStrengthLocationListener implements LocationListener {
		private WeakReference<SignalStrengthTypedTextView> textViewWeakReference;
		
		public SignalStrengthLocationListener(SignalStrengthTypedTextView textView) {
			this.textViewWeakReference = new WeakReference<SignalStrengthTypedTextView>(textView);
		}
		
		@Override
		public void onLocationChanged(Location location) {		
			SignalStrengthTypedTextView textView = textViewWeakReference.get();
			if (textView != null) {
				textView.update(location);
			}
		}
	}
		
	public void setActiveTrip(PerformanceTrip activeTrip) {
        this.activeTrip = activeTrip;
    }
    
    public PerformanceTrip getActiveTrip() {
        return activeTrip;
    }
    
    /**
     * Called with the newly created trip after the presenter has stored it and started tracking.
     */
    public interface IPerformanceModeViewCallback {
		void doCallback(PerformanceTrip trip);
	}
   
	/**
	 * The presenter and the view are held weakly and the callback strongly; every method
	 * dereferences them without null checks, so both must still be alive when the task finishes.
	 */
	private static final class StartPerformanceTripPostActionCommand implements PostActionCommand<StartPerformanceTripTask.PerformanceTripCreationResult> {
		private WeakReference<PerformanceModePresenter> performanceModePresenterWeakReference;
	    private IPerformanceModeViewCallback performanceModeCallback;
	    private WeakReference<ITripModeView> iTripModeViewWeakReference;
	    
	    public StartPerformanceTripPostActionCommand(PerformanceModePresenter performanceModePresenter,
	    		IPerformanceModeViewCallback performanceModeViewCallback, ITripModeView iTripModeView) {
	    	this.performanceModePresenterWeakReference = new WeakReference<PerformanceModePresenter>(performanceModePresenter);
	    	this.performanceModeCallback = performanceModeViewCallback;
	    	this.iTripModeViewWeakReference = new WeakReference<ITripModeView>(iTripModeView);
	    }

		@Override
		public void onError(String errorMessage) {
			showErrorDialog();
		}

		@Override
		public void onError(HttpStatus statusCode,String message) {
			// HTTP errors go to TripServicesHttpErrorHandler. If it resolves a trip conflict, the
			// whole start path runs again from startPerformanceRecording with the same callback.
			TripServicesHttpErrorHandler.onStartError(
					new TripServicesHttpErrorHandler.IContinueOnTripConflictCallback() {
						
						@Override
						public void doOnConflictResolved() {
							performanceModePresenterWeakReference.get()
								.startPerformanceRecording(performanceModeCallback);																				
						}
					},
					(Context) iTripModeViewWeakReference.get(),
					statusCode,
					message
				);
		}

        private void showErrorDialog() {
            ((IPerformanceModeView) iTripModeViewWeakReference.get()).showDialog(R.string.tripNotStartedErrorMessage, 
                R.string.tripNotStartedTitle, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
            });
        }

		@Override
		public void executeAction(StartPerformanceTripTask.PerformanceTripCreationResult performanceTripResult) {
			switch(performanceTripResult.getResultCode()){
			case SUCCESS:
				// activeTrip is set before startTrackingService because that method checks its
				// status. Passing the current time as base starts the chronometer at zero.
				performanceModePresenterWeakReference.get().activeTrip = performanceTripResult.getPerformanceTrip();
                        performanceModePresenterWeakReference.get().captureFirstTimeLocation();
				performanceModePresenterWeakReference.get().startTrackingService(System.currentTimeMillis());
						performanceModePresenterWeakReference.get().setTrackingIntervalLabel.setText(R.string.setTrackingIntervalActive);
                        performanceModeCallback.doCallback(performanceTripResult.getPerformanceTrip());
				break;
			case FAILURE:
				// Any exception is printed and then the same error dialog as onError(String) is
				// shown.
				if (performanceTripResult.getException() != null) {
						performanceTripResult.getException().printStackTrace();
                            }
                showErrorDialog();
				break;
			}				
		}
	}

	/**
	 * The "time" extra is compared with two resource strings. The normal report registers periodic
	 * location updates if none are registered yet and runs the chronometer. The low report
	 * detaches the client, stops the chronometer and suspends the signal view with that string.
	 * Any other value, including null, changes nothing.
	 */
	public void handleBatteryLevelBroadcast(JalmeRiaLocationClient jalmeRiaLocationClient, Intent intent) {
		String time = intent.getStringExtra("time");
		if (DelphinusApplication.getContext().getResources().getString(R.string.batteryNormalReport).equals(time)) {
			if (!jalmeRiaLocationClient.hasLocationUpdatesRegistered()) {
				updateSignalStrength(jalmeRiaLocationClient);
			}
			chronometer.start();
		} else if (DelphinusApplication.getContext().getResources().getString(R.string.batteryLowReport).equals(time)) {
			jalmeRiaLocationClient.detach();
			chronometer.stop();
			signalStrengthTV.suspend(time);
		}
		
	}

	@Override
	protected void doDetach() {
		// The location client exists only if a start captured a first location; it is detached and
		// disconnected here, and the chronometer reference is dropped.
		if (jalmeRiaLocationClient != null) {
			jalmeRiaLocationClient.detach();
			jalmeRiaLocationClient.disconnect();
	}
		this.chronometer = null;
	}

	public void setSpeed(TypefacedTextView speed) {
		this.speed = speed;
		 
		// Passing null makes processDashboardSpans reuse the view's current text.
		processDashboardSpans(null, this.speed);
	}

	/**
	 * Shrinks the final three characters to half size. Example: "01:23.45" has length 8, so the
	 * span covers 5 to 8, ".45". The string needs at least three characters for setSpan to accept
	 * the start index.
	 */
	private void processDashboardSpans(String displayString, TextView textView) {
		String speedString = displayString;
        if (speedString == null) {
            speedString = textView.getText().toString();
        }
        
        final Spannable spanText = new SpannableString(speedString);
        int decimalPosition = speedString.length() - 3;
        spanText.setSpan(new RelativeSizeSpan(0.5f), decimalPosition, speedString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spanText);
	}

	public void handlePingSpeedBroadcast(Intent intent) {
		String lastPingSpeed = intent.getStringExtra("jalmeria.PERF_PING_SPEED_EXTRA");
		String displayString = MapHelper.printSpeedShortHandLowercase(lastPingSpeed);
		// Only speeds ending in the lowercased knots label get the half-size suffix; any other
		// output is shown as plain text.
		if (displayString.endsWith(DelphinusApplication.getContext().getString(R.string.ktsUnitLabel).toLowerCase())) {
			processDashboardSpans(displayString, speed);
		} else {
		this.speed.setText(displayString);
	}
	}

	public void setServiceClient(ServiceClient serviceClient) {
		this.serviceClient = serviceClient;
	}
	
	public ServiceClient getServiceClient() {
		return this.serviceClient;
	}

	public void setEmergencyCallBtn(ImageButton emergencyCallBtn) {
		this.emergencyCallBtn = emergencyCallBtn;
	}
	
	public void setWeatherBtn(ImageButton weatherBtn) {
		this.weatherBtn = weatherBtn;
	}
	
	public void setShareTrackBtn(ImageButton shareTrackBtn) {
		this.shareTrackBtn = shareTrackBtn;
	}
	
	public void setMapBtn(ImageButton mapBtn) {
		this.mapBtn = mapBtn;
	}

	public void setEventCode(String eventCode) {
		this.eventCode = eventCode;
	}

}
