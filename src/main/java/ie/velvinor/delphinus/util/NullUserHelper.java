package ie.velvinor.delphinus.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.DelphinusActivity;
import ie.velvinor.delphinus.activity.LoginActivity;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.task.LoginTask;

import org.springframework.http.HttpStatus;

import jalmeria.R;

/**
 * Class reused the repeated code to retrieve the user information whether there's an activity for a
 * user not set due to life cycle related changes.
 */
public class NullUserHelper
{

    /**
     * Constructor.
     */
    public NullUserHelper()
    {
        super();

    } // end constructor.

    /**
     * Method to retrieve the user when not set yet.
     *
     * @param delphinusApplication the application itself.
     * @param anActivity the activity.
     * @param savedInstanceState is not null if there's been state saved previously.
     */
    public void retrieveAndPopulateUser(final DelphinusApplication delphinusApplication,
                                        final DelphinusActivity anActivity,
                                        final Bundle savedInstanceState)
    {
        // Try to load user credentials from preferences
        final AppPreferences preferenceHelper = AppPreferences.getInstance();
        // Either value may be null when no credentials are stored.
        final String username = preferenceHelper.getUsername();
        final String password = preferenceHelper.getPassword();

        // When either credential is missing, the user is sent back to the login screen and this
        // activity is finished.
        if (preferenceHelper.getUsername() == null ||
                preferenceHelper.getPassword() == null)
        {
            showDialog(anActivity,
                    anActivity.getString(R.string.noValidUserCredentialsFound),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                            // Return to login screen
                            final Intent intent =
                                    new Intent(anActivity, LoginActivity.class);
                            anActivity.startActivity(intent);

                            anActivity.finish();

                            dialog.dismiss();
                        }
                    });
        }
        else
        {
            //Setting loggedUser not null as we have login info stored anyway!
            final LoginTask loginTask = new LoginTask(anActivity, username, password,
                    new PostActionCommand<User>()
                    {
                        // Either kind of login failure ends the activity after the user
                        // acknowledges the dialog.
                        @Override
                        public void onError(final String error)
                        {
                            showDialog(anActivity,
                                    anActivity.getString(R.string.unableToRetrieveUserInformationMessage),
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int which)
                                        {
                                            anActivity.finish();

                                            dialog.dismiss();
                                        }
                                    });
                        }

                        @Override
                        public void onError(final HttpStatus status,
                                            final String message)
                        {
                            showDialog(anActivity,
                                    anActivity.getString(R.string.unableToRetrieveUserInformationMessage),
                                    new DialogInterface.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(final DialogInterface dialog, final int which)
                                        {
                                            anActivity.finish();

                                            dialog.dismiss();
                                        }
                                    });
                        }

                        @Override
                        public void executeAction(final User user)
                        {
                            // The user is set before the screen starts again, so its onCreate
                            // builds the drawer and the screen for a logged-in user. A restored
                            // screen asks twice (onCreate and onRestoreInstanceState), and only the
                            // first answer restarts it.
                            DelphinusApplication.setUser(user);

                            if (!anActivity.isFinishing()) {
                                anActivity.startActivity(anActivity.getIntent());
                                anActivity.finish();
                            }
                        }

                    }, anActivity.getString(R.string.retrievingUserInformationMessage));

            // The login runs asynchronously. This method returns before the user is set.
            loginTask.execute();
        } // end else.
    }

    /**
     * context must be an Activity, because the dialog needs its window. Every message shows the
     * login-error title. Cancelling with the back key closes the dialog without running the
     * listener.
     */
    public void showDialog(Activity context, String theMessage, DialogInterface.OnClickListener neutralButtonListener)
    {
        Dialog dialog = new AlertDialog.Builder(context)
                .setTitle(R.string.loginErrorTitle)
                .setMessage(theMessage)
                .setNeutralButton(R.string.OK, neutralButtonListener)
                .create();

        dialog.show();
    } // end showDialog.

} // end class.
