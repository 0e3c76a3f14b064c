/*
 * Asks the server whether a user already has an active trip, behind a progress dialog that cannot
 * be cancelled. The string the service client returns is passed unchanged to the command.
 */
package ie.velvinor.delphinus.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import ie.velvinor.delphinus.command.PostActionCommand;

public class HasActiveTripTask extends DelphinusRoboAsyncTask<String> {

	private static final String TAG = HasActiveTripTask.class.getName();
	
	private String userId;

	public HasActiveTripTask(final Activity theActivity, final String theUserId, final PostActionCommand theCommand, String dialogMessage) {
		super(theActivity);
		this.userId = theUserId;
		this.command = theCommand;
		this.progressDialog = new ProgressDialog(theActivity);
		this.progressDialog.setMessage(dialogMessage);
		this.progressDialog.setCancelable(false);
		
	}
	
	@Override
	public String doCall() {
		
		Log.d(TAG, "Checking if " + this.userId + " has a pre-existing trip.");
		
		final String tripId = this.serviceClient.hasActiveTrip(this.userId);
		
		return tripId;
	}
}
