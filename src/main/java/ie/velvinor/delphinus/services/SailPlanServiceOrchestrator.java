/*
 * Controls location tracking for a sail plan through one context. startTracking sets the ETA alarm
 * and registers a battery-change receiver when an ETA is given, then requests GPS and network
 * updates every five minutes, broadcast to the time-based receiver. suspend and restart only
 * remove or re-request those updates, and battery-saving tracking re-requests them with the
 * WARNING_MIN_DISTANCE filter. stopTracking also cancels the alarm, unregisters the receiver and
 * clears the battery and elapsed-time notifications. The battery receiver is static and so shared
 * across instances, and both receivers' last ping times are zeroed on start and stop.
 */
package ie.velvinor.delphinus.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import ie.velvinor.delphinus.Alarms;
import ie.velvinor.delphinus.DelphinusConstants;
import ie.velvinor.delphinus.logger.JalmeRiaEventLogger;
import ie.velvinor.delphinus.receivers.BatteryLevelReceiver;
import ie.velvinor.delphinus.receivers.DistanceBasedLocationChangedReceiver;
import ie.velvinor.delphinus.receivers.TimeBasedLocationChangedReceiver;

import java.util.Date;

import jalmeria.R;

public class SailPlanServiceOrchestrator {

	private final Context context;

	/**
	 * Static, so it is shared by every instance; stopTracking unregisters it through the context
	 * of whichever instance calls it.
	 */
	private static BatteryLevelReceiver batteryLevelReceiver;

	public SailPlanServiceOrchestrator(Context context) {
		this.context = context;
	}

	public void startTracking(Date eta) {
		startTracking(eta, false);
	}

	public void startTracking(Date eta, boolean salvationMode) {
		JalmeRiaEventLogger
				.logEvent(JalmeRiaEventLogger.LoggableEventEnum.ON_LOCATION_SERVICES_START);
		// With a null ETA no alarm or battery receiver is set up, but location updates are still
		// requested.
		if (eta != null) {
			Alarms.startClock(context, eta);
			IntentFilter ifilter = new IntentFilter(
					Intent.ACTION_BATTERY_CHANGED);
			if (batteryLevelReceiver == null) {
				batteryLevelReceiver = new BatteryLevelReceiver();
			}
			BatteryLevelReceiver.mode = "jalmeria.JALMERIA_MODE";
			context.registerReceiver(batteryLevelReceiver, ifilter);
		}
		requestLocationUpdates(salvationMode);
		// The receivers' static timestamps are zeroed so no ping time from an earlier session
		// carries over.
		TimeBasedLocationChangedReceiver.lastPingTime = 0; // reset
		DistanceBasedLocationChangedReceiver.lastPingTime = 0; // reset
	}

	public void startBatterySavingTracking() {
		// Removes the current request before re-requesting with the battery-saving filter. Unlike
		// startTracking, it leaves the alarm, the battery receiver and the ping times as they are.
		suspend();
		JalmeRiaEventLogger
				.logEvent(JalmeRiaEventLogger.LoggableEventEnum.ON_LOCATION_SERVICES_START);
		requestLocationUpdates(true);
	}

	public void restart() {
		suspend();
		JalmeRiaEventLogger
				.logEvent(JalmeRiaEventLogger.LoggableEventEnum.ON_LOCATION_SERVICES_START);
		requestLocationUpdates(false);
	}

	public void suspend() {
		JalmeRiaEventLogger
				.logEvent(JalmeRiaEventLogger.LoggableEventEnum.ON_LOCATION_SERVICES_STOP);
		// Leaves the alarm, the battery receiver and the notifications in place, so a full stop
		// needs stopTracking.
		removeLocationUpdates();
	}

	public void stopTracking() {
		JalmeRiaEventLogger
				.logEvent(JalmeRiaEventLogger.LoggableEventEnum.ON_LOCATION_SERVICES_STOP);
		removeLocationUpdates();
		Alarms.cancelAlarm(this.context);
		if(batteryLevelReceiver!=null){
			context.unregisterReceiver(batteryLevelReceiver);
			batteryLevelReceiver = null;
		}
		NotificationManager notificationManager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(R.id.battery_notification);

		notificationManager.cancel(R.id.time_elapsed_notification);
		TimeBasedLocationChangedReceiver.lastPingTime = 0; // reset
		DistanceBasedLocationChangedReceiver.lastPingTime = 0; // reset
	}

	private void removeLocationUpdates() {
		// A new holder is built on each call. Its PendingIntent matches the registered one because
		// the context, receiver class and request code are the same, and that is what lets
		// removeUpdates find it.
		LocationChangedIntentHolder locationChangedIntentHolder = new LocationChangedIntentHolder();
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		// One call removes both the GPS and the network requests, because both use this same
		// PendingIntent.
		locationManager.removeUpdates(locationChangedIntentHolder
				.timeBasedLocationChangedPendingIntent);
	}

	private void requestLocationUpdates(boolean batterySavingMode) {
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		LocationChangedIntentHolder locationChangedIntentHolder = new LocationChangedIntentHolder();
		// 60 * 5 * 1000 = 300000 ms. Battery saving widens the distance filter; otherwise a minimum
		// distance of 0 means there is none.
		int fiveMinutes = 60 * 5 * 1000;
		// Battery-saving mode adds the WARNING_MIN_DISTANCE filter; otherwise a minimum distance
		// of 0 means updates come on time alone.
		int minDistance = batterySavingMode ? DelphinusConstants.WARNING_MIN_DISTANCE : 0;

		// interval based location updates only
		locationManager.requestLocationUpdates(
				LocationManager.GPS_PROVIDER, fiveMinutes,
				minDistance,
				locationChangedIntentHolder
						.timeBasedLocationChangedPendingIntent);
		try { // some devices don't offer this provider and throw IllegalArgumentException
			locationManager.requestLocationUpdates(
					LocationManager.NETWORK_PROVIDER, fiveMinutes,
					minDistance,
					locationChangedIntentHolder
							.timeBasedLocationChangedPendingIntent);
		} catch (IllegalArgumentException e) {
			//ignore..
		}
	}

	/**
	 * An inner class so it can reach the outer context. It builds one broadcast PendingIntent for
	 * each of the two receivers, each with request code 0 and FLAG_UPDATE_CURRENT.
	 */
	class LocationChangedIntentHolder {
		PendingIntent timeBasedLocationChangedPendingIntent = null;
		PendingIntent distanceBasedLocationChangedPendingIntent = null;

		public LocationChangedIntentHolder() {
			Intent timeBasedLocationChangedIntent = new Intent(
					SailPlanServiceOrchestrator.this.context,
					TimeBasedLocationChangedReceiver.class);
			timeBasedLocationChangedPendingIntent = PendingIntent
					.getBroadcast(SailPlanServiceOrchestrator.this.context, 0,
							timeBasedLocationChangedIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
			Intent distanceBasedLocationChangedIntent = new Intent(
					SailPlanServiceOrchestrator.this.context,
					DistanceBasedLocationChangedReceiver.class);
			distanceBasedLocationChangedPendingIntent = PendingIntent
					.getBroadcast(SailPlanServiceOrchestrator.this.context, 0,
							distanceBasedLocationChangedIntent,
							PendingIntent.FLAG_UPDATE_CURRENT);
		}

		public PendingIntent getDistanceBasedLocationChangedPendingIntent() {
			return distanceBasedLocationChangedPendingIntent;
		}

	}
}
