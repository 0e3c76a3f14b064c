/*
 * Starts, stops, suspends and restarts GPS tracking for performance mode through static methods
 * that share one state flag, one battery receiver and one trip DAO. start registers a
 * battery-change receiver and requests location updates; stop unregisters the receiver, clears the
 * battery notification and removes the updates. suspend and restart only remove or re-request the
 * updates, and they also mark the active performance trip suspended or resumed. These four methods
 * check the flag first, then log and ignore a call that would repeat the current state. Location
 * fixes are broadcast to a receiver, at a rate set by a stored frequency preference.
 */
package ie.velvinor.delphinus.services;

import android.Manifest;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.location.JalmeRiaLocationClient;
import ie.velvinor.delphinus.receivers.BatteryLevelReceiver;
import ie.velvinor.delphinus.receivers.TrackOnlyModeLocationChangedReceiver;
import ie.velvinor.delphinus.repository.AppPreferences;

import jalmeria.R;

@android.annotation.SuppressLint("LongLogTag")
public class PerformanceTrackingServiceOrchestrator {
	private static final String TAG = PerformanceTrackingServiceOrchestrator.class.getSimpleName();

	private static JalmeRiaLocationClient jalmeRiaLocationClient;
	/**
	 * Filled lazily on the first location request; if it has already been set, that instance is
	 * used instead.
	 */
	public static AppPreferences appPreferences;
	private static BatteryLevelReceiver batteryLevelReceiver;
	private static TripDAO tripDAO;
	/**
	 * Holds only STOPPED or STARTED. suspend leaves it STOPPED, so both start and restart are
	 * accepted after a suspend.
	 */
	private static int state = 0;
	private static final int STOPPED = 0;
	private static final int STARTED = 1;

	public static void start() {
		if(state == STOPPED) {
			Log.i(TAG, "Starting Performance Mode tracking with min distance of 10");
			final Context context = DelphinusApplication.getContext();
			IntentFilter ifilter = new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED);
			if (batteryLevelReceiver == null) {
				batteryLevelReceiver = new BatteryLevelReceiver();
			}
			// The mode is a static field of the receiver class, so it is shared with the sail-plan
			// orchestrator, which writes its own value there.
			BatteryLevelReceiver.mode = "jalmeria.PERFORMANCE_MODE";
			// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver also gets the current
			// battery state as soon as it is registered.
			context.registerReceiver(batteryLevelReceiver, ifilter);
			requestLocationUpdates(context);
			state = STARTED;
		} else {
			Log.i(TAG, "Performance Mode already started. Ignoring start request.");
		}

	}

	public static void stop() {
		if(state == STARTED) {
			Log.i(TAG, "Stopping Performance Mode tracking.");
			final Context context = DelphinusApplication.getContext();
			if (batteryLevelReceiver != null) {
				context.unregisterReceiver(batteryLevelReceiver);
				// The reference is dropped so the next start creates a new receiver.
				batteryLevelReceiver = null;
				NotificationManager notificationManager = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(R.id.battery_notification);
			}
			removeLocationUpdates(context);
			state = STOPPED;
		} else {
			Log.i(TAG, "Performance Mode already stopped. Ignoring stop request.");
		}

	}

	public static void restart() {
		if(state == STOPPED) {
			Log.i(TAG, "Restarting Performance Mode tracking with min distance of 10");
			final Context context = DelphinusApplication.getContext();
			requestLocationUpdates(context);
			// The DAO is created lazily here and in suspend, whichever of the two runs first.
			if (tripDAO == null) {
				tripDAO = new TripDAO();
			}
			tripDAO.resumeActivePerformanceTrip();
			state = STARTED;
		} else {
			Log.i(TAG, "Performance Mode already started. Ignoring restart request.");
		}
	}

	/**
	 * Synchronized on the class, unlike the other methods. It removes the updates without
	 * disconnecting the one-time location client, then requests them again so that a changed
	 * frequency preference takes effect. It neither checks nor changes the state flag.
	 */
	public synchronized static void updateInterval() {
		removeLocationUpdates(DelphinusApplication.getContext(), false);
		requestLocationUpdates(DelphinusApplication.getContext());
	}

	private static void removeLocationUpdates(Context context, boolean disableOneTimeLocationRequest) {
		// Builds the same PendingIntent as requestLocationUpdates (same receiver class and request
		// code 0), so it matches the existing registration and removeUpdates can cancel it.
		PendingIntent locationChangedPendingIntent = PendingIntent.getBroadcast(context, 0,
				new Intent(context, TrackOnlyModeLocationChangedReceiver.class),
				PendingIntent.FLAG_UPDATE_CURRENT);
		if (locationChangedPendingIntent != null) {
			LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
			locationManager.removeUpdates(locationChangedPendingIntent);
		}

		// The public two-argument caller passes false here, so the one-time location client stays
		// connected on an interval change.
		if(jalmeRiaLocationClient != null && disableOneTimeLocationRequest) {
			disconnectOnFirstTimePing();
		}
	}

	public static void suspend() {
		if(state == STARTED) {
			Log.i(TAG, "Suspending Performance Mode tracking.");
			final Context context = DelphinusApplication.getContext();
			removeLocationUpdates(context);
			if (tripDAO == null) {
				tripDAO = new TripDAO();
			}
			tripDAO.suspendActivePerformanceTrip();
			state = STOPPED;
		} else {
			Log.i(TAG, "Performance Mode already stopped. Ignoring suspend request.");
		}

	}

	public static void requestLocationUpdates(Context context) {
		appPreferences = appPreferences == null? AppPreferences.getInstance() : appPreferences;
		int frequency = appPreferences.getInt("jalmeria.PREFS_TRACK_ONLY_FREQUENCY");
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		long interval = 0;
		int minDistance = 0;
		// With a frequency of 100 the interval is 0 and fixes need at least 10 metres of movement.
		// A frequency of 50 gives a 600000 ms (10 min) interval with no distance filter, and any
		// other value gives 1800000 ms (30 min).
		if (frequency == 100) {
			minDistance = 10;
		} else {
			if (frequency == 50) { // 10 minute interval
				interval = 600000;
			} else { // 30 minute interval
				interval = 1800000;
			}
		}
		 Intent locationChangedIntent = new Intent(
				context, TrackOnlyModeLocationChangedReceiver.class);
		PendingIntent locationChangedPendingIntent = PendingIntent
				.getBroadcast(context, 0, locationChangedIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
		// Without fine location permission no updates are requested and nothing is logged, yet
		// callers still set the state to STARTED.
		if(ContextCompat.checkSelfPermission(DelphinusApplication.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			locationManager
					.requestLocationUpdates(LocationManager.GPS_PROVIDER, interval,
							minDistance, locationChangedPendingIntent);
		}
	}

	private static void removeLocationUpdates(Context context) {
		removeLocationUpdates(context, true);
	}

	/**
	 * Detaches the client before disconnecting it; this does nothing when no client is held.
	 */
	public static void disconnectOnFirstTimePing() {
		if(jalmeRiaLocationClient != null) {
			jalmeRiaLocationClient.detach();
			jalmeRiaLocationClient.disconnect();
		}
	}
}
