/*
 * Runs the login screen. Stored credentials pre-fill the fields, and a tap on the login button
 * starts a chain of asynchronous tasks: LoginTask, then HasActiveTripTask, then
 * DeterminePostStartupActionTask. Each task gets a PostActionCommand callback whose executeAction
 * starts the next step and whose onError overloads show an error dialog. When the server reports a
 * conflicting active trip, its id is compared with the trip TripDAO holds on the device. A
 * mismatch lets the user either cancel, which clears preferences and fields, or end the trip and
 * go on. Credentials are saved only after the active-trip step has passed or been resolved, and
 * then the activity starts whichever screen class the last task returns and finishes itself.
 * Register and forgot-password actions, button presses and screen views are logged as analytics
 * events.
 */
package ie.velvinor.delphinus.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.task.DeterminePostStartupActionTask;
import ie.velvinor.delphinus.task.HasActiveTripTask;
import ie.velvinor.delphinus.task.LoginTask;
import ie.velvinor.delphinus.util.UIHelper;
import ie.velvinor.jalmeria.flurry.FlurryAgentUtils;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;
import org.springframework.http.HttpStatus;

import jalmeria.R;

public class LoginActivity extends AppCompatActivity
{
    private EditText usernameET;

    private EditText passwordET;

    private Button loginButton;

    private Button longLoginButton;

    /**
     * Only this reference gets the login click listener; onCreate points it at loginButton after
     * the views are looked up.
     */
    private Button theLoginButton;

    TextView clientHelperMessage;

    private ProgressDialog dialog;

    private Button registerBtn;

    TextView forgotText;

    /**
     * Singleton fetched in onCreate; only the CONFLICT branch of the active-trip check reads it,
     * to find which trip this device holds for the user.
     */
    private TripDAO tripDAO;

    /**
     * Must run after setContentView, because findViewById searches the inflated layout and returns
     * null for every id before that.
     */
    private void initializeView()
    {
        usernameET = (EditText)findViewById(R.id.usernameET);
        passwordET = (EditText)findViewById(R.id.passwordET);
        loginButton = (Button)findViewById(R.id.loginBT);
        longLoginButton = (Button)findViewById(R.id.longLoginBT);
        registerBtn = (Button)findViewById(R.id.registerBtn);
        forgotText = (TextView) findViewById(R.id.txt_forgot);
        clientHelperMessage = (TextView)findViewById(R.id.txt_helperMessage);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        initializeView();

        tripDAO = TripDAO.getInstance();

        theLoginButton = loginButton;

        clientHelperMessage.setVisibility(View.VISIBLE);

        final AppPreferences prefs =  AppPreferences.getInstance();

        String username = prefs.getUsername();
        String password = prefs.getPassword();

        // Pre-fill happens only when both stored values are non-null and non-empty; a saved
        // username with an empty password leaves both fields as the layout defines them.
        if ((username != null) && (username.length() > 0) &&
            (password != null) && (password.length() > 0))
        {
            usernameET.setText(username);
            passwordET.setText(password);
        }

        theLoginButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(final View theView)
            {
                FlurryAgentUtils.logEvent("LoginButton", ImmutableMap.<String, String>builder()
                                          .put("Action", "Pressed")
                                          .put("CurrentScreen", "LoginScreen").build());
                // Read at click time and declared final so the nested callbacks below can capture
                // them and later store exactly what was submitted.
                final String username = usernameET.getText().toString();
                final String password = passwordET.getText().toString();

                // Both fields must be non-empty before any network task is started; otherwise only
                // the missing-credentials dialog is shown.
                if (!TextUtils.isEmpty(username) && !TextUtils.isEmpty(password))
                {
                    // login then proceed
                    LoginTask task =
                            new LoginTask(LoginActivity.this, username, password,
                                    new PostActionCommand<User>()
                                    {
                                        @Override
                                        public void onError(String message)
                                        {
                                            // Both onError overloads show the same login error,
                                            // whether the failure carries only a message or an
                                            // HTTP status and body.
                                            showDialog(getString(R.string.loginErrorMessage), null);
                                        }

                                        @Override
                                        public void onError(HttpStatus statusCode, String responseBody)
                                        {
                                            showAlertDialog(R.string.loginErrorMessage, null);
                                        }

                                        @Override
                                        public void executeAction(final User user)
                                        {
                                            final AppPreferences prefs =  AppPreferences.getInstance();
                                            DelphinusApplication application = (DelphinusApplication)getApplication();
                                            // The logged-in user is stored statically on the
                                            // application class before the trip check runs, so
                                            // later screens can read it.
                                            DelphinusApplication.setUser(user);

                                            // Started only from a successful login, with the id of
                                            // the user the server returned rather than the typed
                                            // username.
                                            HasActiveTripTask hasActiveTripTask =
                                                new HasActiveTripTask(LoginActivity.this, user.getUserId(), new PostActionCommand<String>()
                                                {
                                                    @Override
                                                    public void onError(String message)
                                                    {
                                                        showAlertDialog(R.string.loginErrorMessage, new DialogInterface.OnClickListener()
                                                        {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i)
                                                            {
                                                                dialogInterface.dismiss();
                                                            }
                                                        });
                                                    }

                                                    @Override
                                                    public void onError(HttpStatus statusCode, final String tripId)
                                                    {
                                                        // A CONFLICT status here means the server already
                                                        // has an active trip for this user, and the second
                                                        // argument carries that trip's id; any other status
                                                        // is treated as a plain login failure.
                                                        if (HttpStatus.CONFLICT.equals(statusCode))
                                                        {
                                                            // the server's active trip may be the one already held on this device
                                                            String deviceActiveTripId = tripDAO.getActiveTripIdByUserId(user.getUserId());

                                                            // When no trip is stored under this user id, the
                                                            // device's current active performance trip, if there
                                                            // is one, is used as a fallback for the comparison.
                                                            if (deviceActiveTripId == null)
                                                            {
                                                                PerformanceTrip performanceTrip = tripDAO.getActivePerformanceTrip();

                                                                if (performanceTrip != null)
                                                                {
                                                                    deviceActiveTripId = performanceTrip.getTripId();
                                                                }
                                                            }

                                                            // The server and device trip ids must be equal:
                                                            // server "T1" with device "T1" continues silently,
                                                            // while server "T1" with device "T2", or with no
                                                            // device trip (null), opens the choice dialog. A
                                                            // null server id never matches.
                                                            if ((tripId != null) && (tripId.equals(deviceActiveTripId)))
                                                            {
                                                                storeCredentialsAndProceed(username, password, tripId, user);
                                                            }
                                                            else
                                                            {
                                                                // active trip belongs to another device: cancel or end it
                                                                showActiveTripErrorDialog(
                                                                    new DialogInterface.OnClickListener()
                                                                    {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialogInterface, int i)
                                                                        {
                                                                            dialogInterface.dismiss();
                                                                            // Cancel wipes the stored preferences and both
                                                                            // fields, so the user stays on the login screen with
                                                                            // nothing pre-filled.
                                                                            prefs.clearOnLogout();
                                                                            usernameET.setText("");
                                                                            usernameET.requestFocus();
                                                                            passwordET.setText("");
                                                                        }
                                                                    },
                                                                    new DialogInterface.OnClickListener()
                                                                    {
                                                                        @Override
                                                                        public void onClick(DialogInterface dialogInterface, int i)
                                                                        {
                                                                            dialogInterface.dismiss();
                                                                            // Ending the trip continues with the server's trip
                                                                            // id; what then happens to that trip is decided by
                                                                            // DeterminePostStartupActionTask.
                                                                            storeCredentialsAndProceed(username, password, tripId, user);
                                                                        }
                                                                    });
                                                            }
                                                        }
                                                        else
                                                        {
                                                            showAlertDialog(R.string.loginErrorMessage, new DialogInterface.OnClickListener()
                                                            {
                                                                @Override
                                                                public void onClick(DialogInterface dialogInterface, int i)
                                                                {
                                                                    dialogInterface.dismiss();
                                                                }
                                                            });
                                                        }
                                                    }

                                                    // No conflict: the trip id the check returned goes
                                                    // straight on to the next step.
                                                    @Override
                                                    public void executeAction(String tripId)
                                                    {
                                                        // determine the next activity in ui flow to navigate to
                                                        storeCredentialsAndProceed(username, password, tripId, user);
                                                    }
                                                }, getString(R.string.hasActiveTripProgress));

                                            hasActiveTripTask.execute();
                                        }
                                    }, getString(R.string.loginProgress));
                    task.execute();
                }
                else
                {
                    showDialog(getString(R.string.missingCredentials), null);
                }
            }
        });
    }

    /**
     * Called only after login has succeeded and the active-trip step has passed or been resolved,
     * so only accepted credentials are written before the next-screen task starts.
     */
    private void storeCredentialsAndProceed(String username, String password, String tripId, User user) {
        AppPreferences preferenceHelper = AppPreferences.getInstance();

        // save settings to persistent storage DELPHINUS_USERNAME and DELPHINUS_PASSWORD
        preferenceHelper.put("DELPHINUS_USERNAME", username);
        preferenceHelper.put("DELPHINUS_PASSWORD", password);

        DeterminePostStartupActionTask determinePostStartupActionTask = getDeterminePostStartupActionTask(tripId, user.getUserId());
        determinePostStartupActionTask.execute();
    }

    /**
     * Builds the final task of the chain. Its success callback receives the activity class to open
     * next; tripId and userId come from the active-trip check and the logged-in user.
     */
    private DeterminePostStartupActionTask getDeterminePostStartupActionTask(final String tripId, final String userId)
    {
        return new DeterminePostStartupActionTask(this, tripId, userId, new PostActionCommand<Class>()
        {
            @Override
            public void onError(String message)
            {
                showAlertDialog(R.string.loginErrorMessage, null);
            }

            @Override
            public void onError(HttpStatus statusCode, final String responseBody)
            {
                // CONFLICT at this stage means the trip was already closed on the server. A body
                // equal to "OPERATOR CLOSED" selects the operator message; any other body,
                // including null, selects the member message. Either way, OK leads to trip
                // creation.
                if (HttpStatus.CONFLICT.equals(statusCode))
                {
                    // trip has been closed already on the server
                    String message;

                    if ("OPERATOR CLOSED".equals(responseBody))
                    {
                        message = getString(R.string.operatorAlreadyClosedTripMessage);
                    }
                    else
                    {
                        message = getString(R.string.memberAlreadyClosedTripMessage);
                    }

                    showDialog(message, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i)
                        {
                            startNextActivity(TripCreationActivity.class);
                        }
                    });
                }
                else
                {
                    showAlertDialog(R.string.loginErrorMessage, null);
                }
            }

            @Override
            public void executeAction(Class intentClazz)
            {
                startNextActivity(intentClazz);
            }

            // finish() removes the login screen from the back stack, so pressing back from the
            // next screen does not return here.
            private void startNextActivity(Class intentClazz)
            {
                Intent intent = new Intent(LoginActivity.this, intentClazz);
                startActivity(intent);
                finish();
            }
        }, getString(R.string.hasActiveTripProgress));
    }

    /**
     * The keyboard is hidden first so it does not cover the dialog. The isFinishing check stops a
     * late task callback from showing a dialog on a finishing activity, which Android rejects
     * because its window is going away. A null listener still leaves a button that just dismisses
     * the dialog.
     */
    private void showDialog(String theMessage, DialogInterface.OnClickListener clickListener)
    {
        UIHelper.hideKeyboard(this, passwordET);

        if (!isFinishing())
        {
            AlertDialog dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.loginErrorTitle).setMessage(theMessage)
                    .setNeutralButton(R.string.OK, clickListener)
                    .create();

            dialog.show();
        }
    }

    /**
     * Resolves a string resource id and passes it on to showDialog, which uses the login error
     * title.
     */
    private void showAlertDialog(int message, DialogInterface.OnClickListener neutralButtonListener)
    {
        showDialog(getString(message), neutralButtonListener);
    }

    /**
     * The dialog cannot be dismissed with back or an outside touch, so the user must pick Cancel
     * (negative) or End trip (positive) before anything else happens.
     */
    private void showActiveTripErrorDialog(
            DialogInterface.OnClickListener negativeButtonListener,
            DialogInterface.OnClickListener positiveButtonListener)
    {
        UIHelper.hideKeyboard(this, passwordET);
        Dialog dialog =
                new AlertDialog.Builder(LoginActivity.this)
                        .setMessage(R.string.activeTripErrorMessage)
                        .setTitle(R.string.activeTripErrorTitle)
                        .setNegativeButton(R.string.cancel, negativeButtonListener)
                        .setPositiveButton(
                                R.string.endTrip,
                                positiveButtonListener
                        )
                        .setCancelable(false)
                        .create();
        dialog.show();
    }

    /**
     * Logs the press, opens registration and finishes this screen, so back from registration does
     * not return to login.
     */
    public void registerAccount(View view)
    {
        FlurryAgentUtils.logEvent("RegisterButton", ImmutableMap.<String, String>builder()
                                  .put("Action", "Pressed")
                                  .put("CurrentScreen", "LoginScreen").build());
        Intent registrationIntent = new Intent(this, RegisterAccountActivity.class);
        startActivity(registrationIntent);
        finish();
    }

    /**
     * Opens the configured URL with ACTION_VIEW in whatever app handles it; unlike registration,
     * this screen is not finished and stays on the back stack.
     */
    public void goToForgotPasswordPage (View view)
    {
        FlurryAgentUtils.logEvent("ForgotPasswordButton", ImmutableMap.<String, String>builder()
                                  .put("Action", "Pressed")
                                  .put("CurrentScreen", "LoginScreen").build());
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                          Uri.parse(getString(R.string.forgotPasswordUrl)));

        startActivity(browserIntent);
    }

    /**
     * Runs on every resume, so returning from the browser or from a dialog-free pause logs another
     * screen view.
     */
    @Override
    protected void onResume()
    {
        super.onResume();
        FlurryAgentUtils.logEvent("LoginScreen", ImmutableMap.<String, String>builder()
                                  .put("Action", "Viewed").put("Depth", "0").build());
    }

}
