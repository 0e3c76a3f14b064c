/*
 * Plays a one-shot frame animation and, once it has run through, decides where the app starts. A
 * changed install version or an unaccepted EULA leads to the EULA screen, and missing stored
 * credentials lead to the login screen; otherwise it logs in automatically. A successful login
 * stores the user and opens either the message centre, when the launching intent carried a message
 * id, or asks the server for an active trip. That trip id feeds a DeterminePostStartupActionTask
 * whose resulting activity class is started. Failures surface as dialogs whose buttons lead to
 * login or close the screen.
 */
package ie.velvinor.delphinus.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.services.TrackPerformanceTripService;
import ie.velvinor.delphinus.services.TrackTripService;
import ie.velvinor.delphinus.task.DeterminePostStartupActionTask;
import ie.velvinor.delphinus.task.HasActiveTripTask;
import ie.velvinor.delphinus.task.LoginTask;
import ie.velvinor.jalmeria.activities.MessageCentreListActivity;
import ie.velvinor.jalmeria.annotation.Nullable;
import ie.velvinor.jalmeria.flurry.FlurryAgentUtils;

import java.util.Map;

import net.hockeyapp.android.CrashManager;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;
import org.springframework.http.HttpStatus;

import jalmeria.R;

public class SplashscreenActivity extends AppCompatActivity {
	
	/**
	 * Assigned in onCreate from the image view's drawable and started in onWindowFocusChanged, so
	 * focus must not arrive before onCreate has set it.
	 */
	AnimationDrawable splashscreenAnimation;
	public ImageView splashscreenAnimationImageView;
	
	/**
	 * Re-read from resources on every resume; an empty value turns off crash registration.
	 */
	private String hockeyAppId;
	
	/**
	 * Null when the launch intent had no message-centre extra; when set, a successful login goes
	 * straight to the message centre instead of the trip checks.
	 */
	@Nullable
	private String messageId;
	
	private TripDAO tripDAO;
	
	private void initializeView() {
		this.splashscreenAnimationImageView = (ImageView)findViewById(R.id.splash_animation);
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.splashscreen);
    	initializeView();
    	
    	messageId = getIntent().getStringExtra("jalmeria.EXTRA_MESSAGE_CENTRE_MESSAGE_ID");

    	tripDAO = TripDAO.getInstance();

    	// The cast requires the layout's image view to hold an AnimationDrawable, otherwise this
    	// throws ClassCastException.
    	splashscreenAnimation = (AnimationDrawable)splashscreenAnimationImageView.getDrawable();
    	// One-shot so the animation stops on its last frame; the delay below is sized for exactly
    	// one pass.
    	splashscreenAnimation.setOneShot(true);    	
    	
    	// The delay is the splashscreen_fps integer resource times the frame count plus 500 ms;
    	// with a value of 100 and 12 frames the check runs after 1,700 ms.
    	Handler splashHandler = new Handler();    	
    	
    	// Continue once the splash animation has played through
    	splashHandler.postDelayed(new Runnable() {
			@Override
			public void run() {				
				// The user may have left during the delay, and navigating from a finishing
				// activity is skipped.
				if (isFinishing()) {
					return;
				}
				AppPreferences prefs = AppPreferences.getInstance();
				// Falls back to 1 if the package lookup fails, and that value is then compared
				// with the stored version.
				int currentVersion = 1;
				try {
					currentVersion = getPackageManager().getPackageInfo(getPackageName(), 1).versionCode;
				} catch (PackageManager.NameNotFoundException e) {
				}
				
				// A mismatch covers both a fresh install and an update: preferences are cleared,
				// so the EULA must be accepted again before login.
				if (currentVersion != prefs.getVersion()) {
					prefs.clearOnUpdateOrNewInstall();
					Intent intent = new Intent(SplashscreenActivity.this, EULAActivity.class);
					FlurryAgentUtils.endTimedEvent("SplashScreen");
					startActivity(intent);
				} else if (!prefs.hasAcceptedEULA()) {
					Intent intent = new Intent(SplashscreenActivity.this, EULAActivity.class);
					FlurryAgentUtils.endTimedEvent("SplashScreen");
					startActivity(intent);
				} else {
					nextStep();
				}
		
			}
		}, getResources().getInteger(R.integer.splashscreen_fps) 
		* splashscreenAnimation.getNumberOfFrames()+500);
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus gain, so the animation only plays once the window is actually
        // visible.
        if (hasFocus) {
        	splashscreenAnimation.start();
        }
    }
    
    /**
     * Nothing is shown once the activity is finishing. The title is always the login-error title,
     * even when the message comes from a trip task.
     */
    private void showDialog(String theMessage, DialogInterface.OnClickListener neutralButtonListener) {
    	if (!this.isFinishing()) {
			Dialog dialog = new AlertDialog.Builder(SplashscreenActivity.this)    		
    			.setTitle(R.string.loginErrorTitle)
    			.setMessage(theMessage)
    			.setNeutralButton(R.string.OK, neutralButtonListener)
    			.create();
    		dialog.show();
    	}    	
    }
    
	private void nextStep() {		
		final AppPreferences preferenceHelper = AppPreferences.getInstance();
		final String username = preferenceHelper.getUsername();
		String password = preferenceHelper.getPassword();
		
		// Either credential missing sends the user to log in; finish() keeps the splash out of the
		// back stack.
		if (preferenceHelper.getUsername() == null || preferenceHelper.getPassword() == null) {
			Intent intent = new Intent(SplashscreenActivity.this, LoginActivity.class);
			FlurryAgentUtils.endTimedEvent("SplashScreen");
			startActivity(intent);
			finish();
		} else {
			LoginTask task = new LoginTask(this, username, password, new PostActionCommand<User>() {
				@Override
				public void onError(String message) {
					showDialog(getString(R.string.loginErrorMessage), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							Intent intent = new Intent(SplashscreenActivity.this, LoginActivity.class);
			    			FlurryAgentUtils.endTimedEvent("SplashScreen");
							startActivity(intent);
							finish();
						}
					});					
				}
				@Override
				public void onError(HttpStatus statusCode, String responseBody) {
					showDialog(getString(R.string.loginErrorMessage), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							Intent intent = new Intent(SplashscreenActivity.this, LoginActivity.class);
			    			FlurryAgentUtils.endTimedEvent("SplashScreen");
							startActivity(intent);
							finish();
						}
					});
				}
				@Override
				public void executeAction(final User user) {
					DelphinusApplication.setUser(user);

					// The message id is forwarded unchanged under the same extra key it arrived
					// with.
					if (messageId != null) {
						FlurryAgentUtils.endTimedEvent("SplashScreen");
						Intent openMessageHandler = new Intent(SplashscreenActivity.this, MessageCentreListActivity.class);
						openMessageHandler.putExtra("jalmeria.EXTRA_MESSAGE_CENTRE_MESSAGE_ID",messageId);
						startActivity(openMessageHandler);
						finish();
					} else {
						HasActiveTripTask hasActiveTripTask = new HasActiveTripTask(SplashscreenActivity.this, user.getUserId(), new PostActionCommand<String>() {

							@Override
							public void onError(String message) {
								showDialog(message, new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialogInterface, int which) {
										Intent intent = new Intent(SplashscreenActivity.this, LoginActivity.class);
										FlurryAgentUtils.endTimedEvent("SplashScreen");
										startActivity(intent);
										finish();
										dialogInterface.dismiss();
									}
								});								
							}

							@Override
							public void onError(HttpStatus statusCode, final String responseBody) {
								// CONFLICT means the server holds an active trip whose id is the
								// response body. The device's own active trip is looked up first
								// as the user's alert trip, then as the active performance trip.
								if (HttpStatus.CONFLICT.equals(statusCode)) {
									String deviceActiveTripId = tripDAO.getActiveTripIdByUserId(user.getUserId());
									if (deviceActiveTripId == null) {
										PerformanceTrip performanceTrip = tripDAO.getActivePerformanceTrip();
										if (performanceTrip != null) {
											deviceActiveTripId = performanceTrip.getTripId();
										}
									}
									// A matching id resumes that trip directly. A mismatch asks
									// the user: cancel clears stored login data and returns to
									// login, while the end-trip button continues with the server's
									// trip id.
									if (responseBody != null && responseBody.equals(deviceActiveTripId)) {
										DeterminePostStartupActionTask determinePostStartupActionTask = getDeterminePostStartupActionTask(responseBody, user.getUserId());
										determinePostStartupActionTask.execute();
									} else {
										showActiveTripErrorDialog(new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												preferenceHelper.clearOnLogout();
												Intent intent = new Intent(SplashscreenActivity.this, LoginActivity.class);												
												startActivity(intent);
												finish();
											}
										}, new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialog, int which) {
												dialog.dismiss();
												DeterminePostStartupActionTask determinePostStartupActionTask = getDeterminePostStartupActionTask(responseBody, user.getUserId());
												determinePostStartupActionTask.execute();
											}
										});																				
									}
								} else {
									// Any other status shows the login error and then only closes
									// this activity.
									showDialog(getString(R.string.loginErrorMessage), new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialogInterface, int which) {											
											dialogInterface.dismiss();
											finish();
										}
									});
								}
							}

							@Override
							public void executeAction(String tripId) {
								// Success hands the server-reported trip id to the post-startup
								// task, which resolves the activity class to open.
								DeterminePostStartupActionTask determinePostStartupActionTask = getDeterminePostStartupActionTask(tripId, user.getUserId());
								determinePostStartupActionTask.execute();
							}
						},getString(R.string.hasActiveTripProgress));
						hasActiveTripTask.execute();
					}
				}
			}, getString(R.string.loginProgress));
			task.execute();
		}		
	}

	/**
	 * Builds the task without running it; each caller calls execute(). The callback receives the
	 * activity class to open next.
	 */
	private DeterminePostStartupActionTask getDeterminePostStartupActionTask(final String tripId,final String userId) {
		return new DeterminePostStartupActionTask(this, tripId, userId, new PostActionCommand<Class>() {

			@Override
			public void onError(String message) {
				showDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						finish();
					}
				});
			}

			@Override
			public void onError(HttpStatus statusCode, String responseBody) {
				// CONFLICT means the trip was already closed. The body "OPERATOR CLOSED" selects
				// the operator message and anything else the member message; both lead to
				// TripCreationActivity.
				if (HttpStatus.CONFLICT.equals(statusCode)) {
					String message;
					if ("OPERATOR CLOSED".equals(responseBody)) {
						message = getString(R.string.operatorAlreadyClosedTripMessage);
					} else {
						message = getString(R.string.memberAlreadyClosedTripMessage);
					}
					showDialog(message, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,	int which) {
							startNextActivity(TripCreationActivity.class);
							dialog.dismiss();									
						}
					});
				} else {
					// Any other status falls through to the one-argument onError: a dialog, then
					// finish().
					onError(getString(R.string.loginErrorMessage));
				}
			}

			@Override
			public void executeAction(Class intentClazz) {
				startNextActivity(intentClazz);										
			}

			private void startNextActivity(Class intentClazz) {
				Intent intent = new Intent(SplashscreenActivity.this, intentClazz);
				// Trip-in-progress and performance screens are opened with CLEAR_TOP. Any other
				// destination is brought forward with REORDER_TO_FRONT and both tracking services
				// are stopped, because no running trip is being resumed.
				if (intentClazz.equals(TripInProgressActivity.class)
						|| intentClazz.equals(PerformanceModeActivity.class)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				} else {
					intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					stopActiveService();					
				}
				FlurryAgentUtils.endTimedEvent("SplashScreen");
				startActivity(intent);
				finish();
			}
		},getString(R.string.hasActiveTripProgress));
	}
    
	/**
	 * Not cancelable, so the user must choose one of the two buttons. Cancel is the negative
	 * button and end trip is the positive one.
	 */
	private void showActiveTripErrorDialog(DialogInterface.OnClickListener negativeButtonListener, DialogInterface.OnClickListener positiveButtonListener) {
		Dialog dialog = new AlertDialog.Builder(SplashscreenActivity.this)
			.setMessage(R.string.activeTripErrorMessage)
			.setTitle(R.string.activeTripErrorTitle)
			.setNegativeButton(R.string.cancel, negativeButtonListener)
			.setPositiveButton(R.string.endTrip, positiveButtonListener)
		.setCancelable(false)
		.create();
		dialog.show();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Update section
        this.hockeyAppId = getString(R.string.hockeyAppId);
        // A null or empty id resource skips crash registration entirely.
        if (this.hockeyAppId != null && this.hockeyAppId.length() > 0) {
	        checkForCrashes(this.hockeyAppId);
	        checkForUpdates(this.hockeyAppId);
        }
	    
        // Logged as a timed event (last argument true); the navigation paths close it with
        // endTimedEvent("SplashScreen") before leaving.
        Map<String, String> sampleParams = ImmutableMap.<String, String> builder().put("Action", "Viewed").put("Depth", "0").build();
        FlurryAgentUtils.logEvent("SplashScreen", sampleParams, true);
	}
	
	private void checkForCrashes(String hockeyAppId) {
		CrashManager.register(this, hockeyAppId);
	}

	private void checkForUpdates(String hockeyAppId) {
	}
	
	/**
	 * Stops both tracking services; stopService on a service that is not running does nothing.
	 */
	private void stopActiveService() {	
		Intent trackServiceIntent = new Intent(this, TrackTripService.class);
		stopService(trackServiceIntent);	
		Intent performanceServiceIntent = new Intent(this, TrackPerformanceTripService.class);
		stopService(performanceServiceIntent);	
	}
}
