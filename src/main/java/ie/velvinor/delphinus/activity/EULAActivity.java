/*
 * Shows the EULA title and, when accepted, stores the installed versionCode as the accepted
 * version before moving the user on. With no stored username or password, it opens the login
 * screen. Otherwise it chains three tasks, each started from the previous one's success callback:
 * LoginTask, then HasActiveTripTask, then DeterminePostStartupActionTask, which names the activity
 * to open next. Error callbacks end in dialogs that either open the login screen or close this
 * screen. While registered, a local logout broadcast finishes the screen; it is registered once in
 * onCreate and unregistered in onPause.
 */
package ie.velvinor.delphinus.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.task.DeterminePostStartupActionTask;
import ie.velvinor.delphinus.task.HasActiveTripTask;
import ie.velvinor.delphinus.task.LoginTask;
import ie.velvinor.jalmeria.flurry.FlurryAgentUtils;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;
import org.springframework.http.HttpStatus;

import jalmeria.R;

public class EULAActivity extends AppCompatActivity {

	private TripDAO tripDAO;
	private TextView txt_eulaTitle;
	private AppPreferences prefs;

	/**
	 * Set in onCreate from the installed versionCode.
	 */
	private int currentVersion;
	private BroadcastReceiver logoutBroadcastReceiver;

    private void initializeView() {
        txt_eulaTitle = (TextView) findViewById(R.id.txt_eulaTitle);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.eula);
        initializeView();

		tripDAO = TripDAO.getInstance();

    	//Log event
    	FlurryAgentUtils.logEvent("EULAScreen", ImmutableMap.of("Action", "Viewed"));

    	// Uses LocalBroadcastManager, so only broadcasts sent in-process through the same manager
    	// with this action finish the screen.
    	registerForLogoutBroadcast();
    	// eulaTitle is a format string whose placeholder takes the client string; Html.fromHtml
    	// then turns its markup into spans.
    	String formatted = String.format(getString(R.string.eulaTitle), getString(R.string.client));
    	Spanned spanned = Html.fromHtml(formatted);
    	txt_eulaTitle.setText(spanned);

		prefs = AppPreferences.getInstance();

		try {
			currentVersion = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Falls back to 1 if the package's own info cannot be found.
			currentVersion = 1;
		}


}

	private void registerForLogoutBroadcast() {
		IntentFilter logoutIntentFilter = new IntentFilter();
		logoutIntentFilter.addAction("jalmeria.ACTION_LOGOUT");
		logoutBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				EULAActivity.this.finish();
			}
		};
		LocalBroadcastManager.getInstance(this).registerReceiver(logoutBroadcastReceiver, logoutIntentFilter);
	}


	@Override
	protected void onPause() {
		super.onPause();
		// After the screen pauses, it no longer reacts to the logout broadcast.
		unregisterFromLogoutBroadcast();
	}

	private void unregisterFromLogoutBroadcast() {
		if (logoutBroadcastReceiver != null) {
			LocalBroadcastManager.getInstance(this).unregisterReceiver(logoutBroadcastReceiver);
		}
	}

    /**
     * If the versionCode lookup fails, nothing is stored as accepted, and the login flow below
     * still runs.
     */
    public void accept(View view) {
		try {
			prefs.setAcceptedEULA(getPackageManager().getPackageInfo(this.getPackageName(), PackageManager.GET_ACTIVITIES).versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// establish if there is username and password - if not , then redirect to login
		String username = prefs.getUsername();
		String password = prefs.getPassword();
		// Either credential being null opens LoginActivity; this screen is not finished here, so
		// it stays on the back stack.
		if(prefs.getUsername() == null || prefs.getPassword() == null){
			Intent lIntent = new Intent(this, LoginActivity.class);
			startActivity(lIntent);

		} // if
		else {
			LoginTask task = new LoginTask(this, username, password,
					new PostActionCommand<User>() {
						@Override
						public void onError(String errorMessage) {
							showDialogThenLogin(errorMessage);
						}

						@Override
						public void onError(HttpStatus status, String message) {
							// A login failure that carries a status shows the generic login error
							// rather than the returned message; OK opens the login screen.
							showDialog(getString(R.string.loginErrorMessage), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(EULAActivity.this, LoginActivity.class);
									startActivity(intent);
								}
							});
						}

						@Override
						public void executeAction(final User user) {
							DelphinusApplication app = (DelphinusApplication) getApplication();
							// The logged-in user is set on DelphinusApplication before the
							// active-trip lookup starts.
							DelphinusApplication.setUser(user);
							HasActiveTripTask hasActiveTripTask = new HasActiveTripTask(EULAActivity.this, user.getUserId(),
									new PostActionCommand<String>() {
										@Override
										public void onError(String errorMessage) {
											showDialogThenLogin(errorMessage);
										}

										@Override
										public void onError(HttpStatus status, final String tripId) {
											// On CONFLICT the returned text is treated as a trip
											// id and compared with the trip stored locally as
											// active for this user. If the server gives "T1" and
											// the store holds "T1", the post-startup task runs for
											// T1. If the store holds null or "T2", or the returned
											// id is null, the user must choose in the active-trip
											// dialog.
											if (HttpStatus.CONFLICT.equals(status)) {
												String activeTripId = tripDAO.getActiveTripIdByUserId(user.getUserId());
												if (tripId != null && tripId.equals(activeTripId)) {
													DeterminePostStartupActionTask determinePostStartupActionTask = getDeterminePostStartupActionTask(tripId, user.getUserId());
													determinePostStartupActionTask.execute();
												} else {
													//dialog to terminate trip since member already has an active trip and no trip id on phone
													showActiveTripErrorDialog(
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(DialogInterface dialog, int which) {
																	// Cancel clears the stored login data, opens the
																	// login screen and finishes this one.
																	dialog.dismiss();
																	prefs.clearOnLogout();
																	Intent intent = new Intent(EULAActivity.this, LoginActivity.class);
																	startActivity(intent);
																	EULAActivity.this.finish();
																}
															},
															new DialogInterface.OnClickListener() {
																@Override
																public void onClick(DialogInterface dialog, int which) {
																	// End Trip continues with the post-startup task
																	// using the trip id from the server, not the local
																	// one.
																	dialog.dismiss();
																	DeterminePostStartupActionTask determinePostStartupActionTask = getDeterminePostStartupActionTask(tripId, user.getUserId());
																	determinePostStartupActionTask.execute();
																}
															}
													);
												}
											} else {
												// Any other status shows the login error, and OK
												// here only closes this screen; unlike the other
												// errors, it does not open the login screen.
												showDialog(getString(R.string.loginErrorMessage), new DialogInterface.OnClickListener() {
													@Override
													public void onClick(DialogInterface dialog, int which) {
														dialog.dismiss();
														EULAActivity.this.finish();
													}
												});
											}
										}

										@Override
										public void executeAction(String tripId) {
											// Success path: continue with the trip id the task
											// returned.
											DeterminePostStartupActionTask determinePostStartupActionTask = getDeterminePostStartupActionTask(tripId, user.getUserId());
											determinePostStartupActionTask.execute();
										}
									},
									getString(R.string.hasActiveTripProgress));
							hasActiveTripTask.execute();
						}
					},
					getString(R.string.loginProgress));
			task.execute();
		} // else


    }

	/**
	 * Builds the task but does not start it; every caller runs execute itself.
	 */
	private DeterminePostStartupActionTask getDeterminePostStartupActionTask(String tripId, String userId) {
		return new DeterminePostStartupActionTask(EULAActivity.this, tripId, userId, new PostActionCommand<Class>() {
			@Override
			public void onError(String message) {
				showDialogThenLogin(message);
			}

			@Override
			public void onError(HttpStatus status, String message) {
				// On CONFLICT, "OPERATOR CLOSED" selects the operator message, and any other text
				// selects the member message. Both lead to TripCreationActivity after OK. Any other
				// status shows the login error, then the login screen.
				if (HttpStatus.CONFLICT.equals(status)) {
					String dialogMessage = null;
					if ("OPERATOR CLOSED".equals(message)) {
						dialogMessage = getString(R.string.operatorAlreadyClosedTripMessage);
					} else {
						dialogMessage = getString(R.string.memberAlreadyClosedTripMessage);
					}
					showDialog(dialogMessage, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							startNextActivity(TripCreationActivity.class);
							dialog.dismiss();
						}
					});
				} else {
					// A non-CONFLICT status falls through to the single-argument onError, so it
					// shows the login error message and then opens the login screen.
					onError(getString(R.string.loginErrorMessage));
				}
			}

			@Override
			public void executeAction(Class intentClazz) {
				startNextActivity(intentClazz);
			}

			private void startNextActivity(Class intentClazz) {
				Intent intent = new Intent(EULAActivity.this, intentClazz);
				// REORDER_TO_FRONT brings an existing instance of the target activity forward
				// instead of creating another; finishing afterwards removes this screen from the
				// back stack.
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				EULAActivity.this.finish();
			}
		}, getString(R.string.hasActiveTripProgress));
	}

	/**
	 * Shows the message; OK opens the login screen.
	 */
	private void showDialogThenLogin(String message) {
		showDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(EULAActivity.this, LoginActivity.class);
				startActivity(intent);
				dialog.dismiss();
			}
		});
	}

	private void showDialog(String theMessage, DialogInterface.OnClickListener neutralButtonListener) {
		// Skipped once the activity is finishing, because a dialog needs a live window. The title
		// is always the login error title, even for the trip-closed messages.
		if (!isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(EULAActivity.this);
			Dialog dialog = builder.setTitle(R.string.loginErrorTitle)
					.setMessage(theMessage)
					.setNeutralButton(R.string.OK, neutralButtonListener)
					.create();
			dialog.show();
		}
	}

	/**
	 * The dialog is not cancelable, so back or an outside tap cannot dismiss it, and one of the
	 * two buttons must be chosen.
	 */
	private void showActiveTripErrorDialog(DialogInterface.OnClickListener negativeButtonListener, DialogInterface.OnClickListener positiveButtonListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		Dialog dialog = builder.setMessage(R.string.activeTripErrorMessage)
				.setTitle(R.string.activeTripErrorTitle)
				.setNegativeButton(R.string.cancel, negativeButtonListener)
				.setPositiveButton(R.string.endTrip, positiveButtonListener)
				.setCancelable(false)
				.create();
		dialog.show();
	}

}
