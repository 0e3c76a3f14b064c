/*
 * Logs a user in through the service client with a username and password, behind a progress dialog
 * that cannot be cancelled. A null user raises LoginException with a localized message, which goes
 * to the base class's error handling. On success the credentials are saved to app preferences. If
 * vessel types are not yet loaded, they are fetched, and a failure there does not fail the login.
 */
package ie.velvinor.delphinus.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.LoginException;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.LoginRequest;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.repository.AppPreferences;

import jalmeria.R;

public class LoginTask extends DelphinusRoboAsyncTask<User> {
	
	private static final String TAG = LoginTask.class.getName();
		
	private User user;
	private String username;
	private String password;
	
	private String loginErrorMessage;
	
	public LoginTask(final Activity theActivity, final String username, final String password,
			final PostActionCommand theCommand, final String progressDialogMessage) {
		super(theActivity);
		
		// Read here from the activity's resources; `doCall()` uses only this string.
		this.loginErrorMessage = theActivity.getString(R.string.loginErrorMessage);
		
		this.username = username;
		this.password = password;
		this.command = theCommand;
		
		this.progressDialog = new ProgressDialog(theActivity);
		this.progressDialog.setMessage(progressDialogMessage);
		this.progressDialog.setCancelable(false);
	}

	@Override
	public User doCall() {
		Log.d(TAG, "Logging in user " + this.username);
		
		this.user = this.serviceClient.login(new LoginRequest(username, password));
		
		if (this.user == null) {
			throw new LoginException(this.loginErrorMessage);
		}

		AppPreferences preferenceHelper = AppPreferences.getInstance();
		
	     preferenceHelper.put("DELPHINUS_USERNAME", username);
	     preferenceHelper.put("DELPHINUS_PASSWORD", password);
	     
	     // Loaded only while the application holds none. A failed fetch leaves them null, so the
	     // next login tries again.
	     if (DelphinusApplication.getVesselTypes() == null) {
	    	 try {
				DelphinusApplication.setVesselTypes(
						 this.serviceClient.vesselTypes());
			} catch (Exception e) {
				e.printStackTrace();
			}
	     }
		
		return user;
	}
}
