/*
 * Receives a broadcast carrying "user_id" and asks the server for that user's active trip id
 * through GetActiveTripIdTask, with TripExistanceCheckerCommand as its callback. When the task
 * reports a null result, the command stops both trip-tracking services and cancels the alarm that
 * matches the received intent. Both error callbacks only log, so services and alarm keep running
 * after a failed check.
 */
package ie.velvinor.delphinus.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.services.TrackPerformanceTripService;
import ie.velvinor.delphinus.services.TrackTripService;
import ie.velvinor.jalmeria.tasks.GetActiveTripIdTask;

import org.springframework.http.HttpStatus;

public class TripExistanceChecker extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String userId = intent.getStringExtra("user_id");
		// The received intent is passed along so the callback can rebuild the PendingIntent of the
		// repeating alarm that delivered it.
		GetActiveTripIdTask getActiveTripIdTask = new GetActiveTripIdTask(context, userId, new TripExistanceCheckerCommand(context, intent));
		getActiveTripIdTask.execute();
	}
	
	private static class TripExistanceCheckerCommand implements PostActionCommand<String> {
		private Context context;
		private Intent intent;
		/**
		 * Assigned only in executeAction, and only when no active trip is found.
		 */
		private AlarmManager alarmManager;
		
		public TripExistanceCheckerCommand(Context context, Intent intent)	{
			this.context = context;
			this.intent = intent;
		}
		
		@Override
		public void onError(String result) {
			Log.d("Failed:", "Failed to check for active trip on server");
		}

		@Override
		public void onError(HttpStatus code, String reason) {
			Log.d(code + ":", reason);
		}
		
		@Override
		public void executeAction(String result) {
			// A null trip id means the server has no active trip for this user. Any non-null id
			// leaves the services and alarm unchanged.
			if (result == null) {
				stopActiveService(context);
				alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
				// AlarmManager.cancel matches by an equal PendingIntent, so this cancels only an
				// alarm registered with an equal intent and request code 0.
				PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
				alarmManager.cancel(alarmPendingIntent);
			}
		}
		
		private void stopActiveService(Context context) {
			context.stopService(new Intent(context, TrackTripService.class));
			context.stopService(new Intent(context, TrackPerformanceTripService.class));
		}
	}
}
