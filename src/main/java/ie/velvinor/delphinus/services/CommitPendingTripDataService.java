/*
 * Runs as an intent service that passes the application context, the signed-in user and a callback
 * to a task that commits pending trip data, then starts that task. The callback routes every
 * outcome of the task to processPerformanceTrips.
 */
package ie.velvinor.delphinus.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.task.CommitPendingTripDataTask;

import org.springframework.http.HttpStatus;

/**
 * Sends any trip data that is still pending on the device.
 */
public class CommitPendingTripDataService extends IntentService {

	private static final String TAG = CommitPendingTripDataService.class.getSimpleName();

	public CommitPendingTripDataService() {
		// IntentService uses this name for its worker thread.
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Context applicationContext = getApplicationContext();
		// The same follow-up runs whether the task reports a message error, an HTTP status error
		// or success, so completion is handled identically in every case.
		PostActionCommand postActionCommand = new PostActionCommand<Void>() {

			@Override
			public void onError(String message) {
				processPerformanceTrips();
			}

			@Override
			public void onError(HttpStatus statusCode, String body) {
				processPerformanceTrips();
			}

			@Override
			public void executeAction(Void e) {
				processPerformanceTrips();
			}
		};
		DelphinusApplication application = (DelphinusApplication)getApplication();
		// The user comes from a static getter on the application class rather than from the
		// intent.
		User user = DelphinusApplication.getSignedInUser();
		CommitPendingTripDataTask commitPendingTripDataTask = new CommitPendingTripDataTask(applicationContext, postActionCommand, user);
		commitPendingTripDataTask.execute();
	}

	private void processPerformanceTrips() {
		// Nothing to do yet.
	}

}
