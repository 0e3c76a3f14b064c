/*
 * Drives a battery state machine from battery broadcasts and reacts only when the state changes.
 * At 10% or less while not charging it enters the critical state. It then posts an ongoing
 * notification, disables location providers in JALMERIA mode or suspends performance tracking in
 * other modes, broadcasts a low-battery report, and captures one location ping. Above 30%, or
 * while charging, it enters the normal state. It then clears the capture flags, re-enables
 * providers or restarts tracking, and cancels the notification. Levels between the two thresholds
 * while not charging change nothing. currentState belongs to each receiver instance, while the
 * capture flags are static and shared by all instances.
 */
package ie.velvinor.delphinus.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import ie.velvinor.delphinus.activity.SplashscreenActivity;
import ie.velvinor.delphinus.domain.decorators.PingStateDecorator;
import ie.velvinor.delphinus.listeners.DelphinusPhoneStateListener;
import ie.velvinor.delphinus.location.JalmeRiaLocationClient;
import ie.velvinor.delphinus.services.PerformanceTrackingServiceOrchestrator;
import ie.velvinor.delphinus.services.ToggleLocationProvidersService;
import ie.velvinor.delphinus.task.RegisterOneTimePingTask;
import ie.velvinor.delphinus.util.BatteryLevelUtil;

import jalmeria.R;

/**
* currentState holds the last battery state acted on, so each state change
* is only handled once.
*/
public abstract class BasePowerReceiver extends BroadcastReceiver {
    /** Whether a ping has been requested at critical battery level. */
    private static CaptureOnDemandFlagHolder criticalPingCaptureRequested =
            new CaptureOnDemandFlagHolder("critical");
    /** Whether a ping has been requested at warning battery level. */
    private static CaptureOnDemandFlagHolder warningPingCaptureRequested =
            new CaptureOnDemandFlagHolder("warning");
	/**
	 * Assigned by each subclass's static initialiser and used as the log tag.
	 */
	protected static String TAG;
    private TelephonyManager telephonyManager;
    
	private final int CRITICAL_BATTERY_STATE = 1;
	private final int WARNING_BATTERY_STATE = 2;
	private final int NORMAL_BATTERY_STATE = 3;

	/**
	 * Starts at 0, which matches no state, so the first broadcast triggers whichever branch its
	 * level qualifies for. A first level between 10% and 30% while not charging leaves it at 0.
	 */
	private int currentState = 0;

	/**
	 * Worked example: at 8% not charging it enters critical. Further broadcasts at 7% or 25% do
	 * nothing because no branch matches. At 31%, or once charging starts, it enters normal. A
	 * later drop to 10% enters critical again.
	 */
	protected void fireBatteryLevelRules(Context context, Intent batteryIntent, final String mode) {
		final boolean isCharging = BatteryLevelUtil.isCharging(context);
		final float batteryPct = BatteryLevelUtil.getBatteryLevel(batteryIntent);
		final int BATTERY_CRITICAL_LEVEL = 10;
		final int BATTERY_NORMAL_LEVEL = 30;

        Log.d(TAG, "Battery Percent: " + batteryPct + ", isCharging: " + isCharging);

		Intent toggleLocationProvidersServiceIntent = null;
		NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// The state check keeps repeated low-level broadcasts from re-posting the notification or
		// re-suspending tracking.
		if (batteryPct <= BATTERY_CRITICAL_LEVEL && !isCharging && currentState != CRITICAL_BATTERY_STATE) {
			currentState = CRITICAL_BATTERY_STATE;
			Log.d(TAG, "Disabling all location providers.");
			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);
			mBuilder.setSmallIcon(R.drawable.notification);
			mBuilder.setContentTitle(context.getString(R.string.app_name));
			Intent basicIntent = new Intent(context, SplashscreenActivity.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					basicIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(contentIntent);
			mBuilder.setOngoing(true);
			mBuilder.setAutoCancel(true);
			mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			mBuilder.setContentText(context.getString(R.string.batteryMessageCritical));
			mBuilder.setTicker(context.getString(R.string.batteryTickerCritical));
			Notification notification = mBuilder.getNotification();
			// Uses the same notification id that the normal branch and BatteryLevelReceiver
			// cancel.
			nm.notify(R.id.battery_notification, notification);

			// In JALMERIA mode providers are switched off through the toggle service. Every other
			// mode, including null, suspends performance tracking instead.
			if ("jalmeria.JALMERIA_MODE".equals(mode)) {
			    toggleLocationProvidersServiceIntent = initializeIntent(context,
                        "disable_all_loc_providers", true);
            } else {
			    PerformanceTrackingServiceOrchestrator.suspend();
            }

            broadcastLowBattery(context);

            // Capture a location ping when in a critical battery level state.
            captureOnDemandBatteryLevelPing(context, mode, criticalPingCaptureRequested);
		} else if ((batteryPct > BATTERY_NORMAL_LEVEL /* 30 % on battery */ || isCharging)
				&& currentState != NORMAL_BATTERY_STATE) {
			// Charging alone is enough to reach this branch, even at 5%.
			currentState = NORMAL_BATTERY_STATE;

			// reset these once charging or back at a normal level.
			criticalPingCaptureRequested.capturedRequested = false;
			// Clearing both flags here allows the next critical episode to capture a fresh ping.
			warningPingCaptureRequested.capturedRequested = false;

            if ("jalmeria.JALMERIA_MODE".equals(mode)) {
			    toggleLocationProvidersServiceIntent = initializeIntent(context,
                        "enable_all_loc_providers", true);
            } else {
                // The normal-battery broadcast is sent only outside JALMERIA mode, while the
                // low-battery broadcast is sent in every mode.
                PerformanceTrackingServiceOrchestrator.restart();

                broadcastNormalBattery(context);
            }
			// Cancelled in every mode, including JALMERIA mode, which sends no normal broadcast.
			nm.cancel(R.id.battery_notification);
		}

        // The toggle intent is only built in JALMERIA mode and is started after either branch. A
        // broadcast that changes no state starts nothing.
        if (toggleLocationProvidersServiceIntent != null && "jalmeria.JALMERIA_MODE".equals(mode)) {
            context.startService(toggleLocationProvidersServiceIntent);
        }
	}

    /**
     * Captures a location ping during a critical battery level state.
     */
    private void captureOnDemandBatteryLevelPing(final Context context, final String mode,
                                                 final CaptureOnDemandFlagHolder onDemandFlagHolder) {
        // The flag is set before the location arrives, so repeated critical transitions while the
        // request is still pending do not open a second client. It stays set until the normal
        // branch clears it.
        if (!onDemandFlagHolder.capturedRequested) {
            Log.d(TAG, "Capturing location ping at " + onDemandFlagHolder.type + " battery level.");
            onDemandFlagHolder.capturedRequested = true; // noop while waiting for location.

            final JalmeRiaLocationClient jalmeRiaLocationClient = new JalmeRiaLocationClient(context);
            jalmeRiaLocationClient.connect(new JalmeRiaLocationClient.IOnConnectedAction() {
                @Override
                public void executeAction() {
                    final Location lastLocation = jalmeRiaLocationClient.getLastLocation();
                    // A last fix no older than one minute (60000 ms) is reused. For example, a fix
                    // from 45 seconds ago is handled at once, while one from 90 seconds ago leads
                    // to a fresh request.
                    if (lastLocation != null && System.currentTimeMillis() - lastLocation.getTime() <= DateUtils.MINUTE_IN_MILLIS) {
                        jalmeRiaLocationClient.detach();
                        jalmeRiaLocationClient.disconnect();
                        handleLocation(lastLocation);
                    } else {
                        // Asks for exactly one high-accuracy update with no interval delay.
                        final LocationRequest locationRequest = LocationRequest.create();
                        locationRequest.setInterval(0);
                        locationRequest.setFastestInterval(0);
                        locationRequest.setNumUpdates(1);
                        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

                        jalmeRiaLocationClient.requestLocationUpdates(locationRequest, new LocationListener() {
                            @Override
                            public void onLocationChanged(Location location) {
                                // The client is released before the ping is registered, so each
                                // capture uses and closes its own client.
                                jalmeRiaLocationClient.detach();
                                jalmeRiaLocationClient.disconnect();

                                handleLocation(location);
                            }
                        });
                    }
                }

                // Performance mode registers the ping with PERF_MODE. Every other mode, including
                // JALMERIA and null, registers it with ALERT_MODE.
                private void handleLocation(Location location) {
                    final RegisterOneTimePingTask registerOneTimePingTask = new RegisterOneTimePingTask(
                            context, location,
                            "jalmeria.PERFORMANCE_MODE".equals(mode) ? PingStateDecorator.PERF_MODE
                            : PingStateDecorator.ALERT_MODE);
                    registerOneTimePingTask.execute();
                }
            });
        }
    }

    /**
     * Reuses the trip report action and puts the battery message in the "time" extra, so trip
     * report listeners display it.
     */
    private void broadcastLowBattery(Context context) {
        Intent batteryLowIntent = new Intent("trip_in_progress_report");
        batteryLowIntent.putExtra("time", context.getString(R.string.batteryLowReport));
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(batteryLowIntent);
    }

    private void broadcastNormalBattery(Context context) {
        Intent batteryNormalIntent = new Intent("trip_in_progress_report");
        batteryNormalIntent.putExtra("time", context.getString(R.string.batteryNormalReport));
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(context);
        localBroadcastManager.sendBroadcast(batteryNormalIntent);
    }

    /**
     * Builds an intent for the toggle service that carries a single boolean extra naming the
     * action, such as "disable_all_loc_providers".
     */
    protected Intent initializeIntent(Context context, String extra, boolean value) {
        Intent toggleLocationProvidersServiceIntent = new Intent(context,
                ToggleLocationProvidersService.class);
        toggleLocationProvidersServiceIntent.putExtra(extra, value);
        return toggleLocationProvidersServiceIntent;
    }

    /**
     * The telephony manager is looked up on the first call and cached for later calls.
     */
    protected String getNetworkName(Context context) {
        if (telephonyManager == null) {
            telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        }
        return telephonyManager.getNetworkOperatorName() + ", " + telephonyManager.getNetworkType();
    }

    protected int getSignalStrength() {
        return DelphinusPhoneStateListener.getSignalStrength();
    }

    /**
     * Holds a per-level capture flag and a label used only in the log message. Its two instances
     * are static, so the flag survives across receiver instances.
     */
    private static class CaptureOnDemandFlagHolder {
        private final String type;
        public boolean capturedRequested = false;

        public CaptureOnDemandFlagHolder(String type) {
            this.type = type;
        }
    }
}
