/*
 * Takes a location from the intent, reads the live battery level and the signed-in user, and hands
 * them with a performance-mode flag to a task that registers a ping. The callback given to the
 * task has empty bodies for both error forms and for success, so the service takes no follow-up
 * action on the result.
 */
package ie.velvinor.delphinus.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.task.RegisterPingTask;
import ie.velvinor.delphinus.util.BatteryLevelUtil;

import org.springframework.http.HttpStatus;

public class DelphinusPingService extends IntentService {

	public static final String TAG = "DelphinusPingService";

	public DelphinusPingService() {
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	// Will be called asynchronously by android.
	@Override
	protected void onHandleIntent(Intent intent) {
		Context applicationContext = getApplicationContext();
		// The intent must carry extras; a missing "location" key yields a null location, which is
		// passed on to the task as it is.
		Location location = (Location) intent.getExtras().get("location");
		float realTimeBatteryLevel = BatteryLevelUtil.getRealTimeBatteryLevel(getApplicationContext());
		PostActionCommand postActionCommand = new PostActionCommand() {

			@Override
			public void onError(String message) {
			}

			@Override
			public void onError(HttpStatus statusCode, String body) {
			}

			@Override
			public void executeAction(Object e) {
			}
		};
		DelphinusApplication application = (DelphinusApplication)getApplication();
		User user = DelphinusApplication.getSignedInUser();
		// Defaults to false when the extra is absent, so a plain ping intent is sent as
		// non-performance mode.
		boolean performanceMode = intent.getBooleanExtra("jalmeria.PERFORMANCE_MODE", false);
		RegisterPingTask registerPingTask = new RegisterPingTask(applicationContext, location, realTimeBatteryLevel, postActionCommand, user, performanceMode);
		registerPingTask.execute();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
