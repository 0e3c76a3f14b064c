/*
 * Reacts to the charger being plugged in or unplugged. On connect, and only while a trip is active
 * or pending, it logs the event, clears the battery notification and starts the service built by
 * the inherited initializeIntent to enable all location providers. On disconnect it logs the event
 * and passes the current battery state to the inherited fireBatteryLevelRules.
 */
package ie.velvinor.delphinus.receivers;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.logger.JalmeRiaEventLogger;

import jalmeria.R;

public class PowerConnectionReceiver extends BasePowerReceiver {
	static {
		// Fills the TAG field inherited from the base receiver, so its log lines carry this
		// class's name.
		TAG = PowerConnectionReceiver.class.getSimpleName();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_POWER_CONNECTED))	{
			TripDAO tripDao = new TripDAO();
			if (tripDao.getActiveOrPendingTrip() != null) {
				JalmeRiaEventLogger.logEvent(JalmeRiaEventLogger.LoggableEventEnum.ON_CHARGING);
				Log.d(TAG, "Device is charging. Enabling all location providers.");
				NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				Intent toggleLocationProvidersServiceIntent = super.initializeIntent(context, "enable_all_loc_providers", true);
				notificationManager.cancel(R.id.battery_notification);
				context.startService(toggleLocationProvidersServiceIntent);						
			}
		}
		else if (action.equals(Intent.ACTION_POWER_DISCONNECTED)) {
			JalmeRiaEventLogger.logEvent(JalmeRiaEventLogger.LoggableEventEnum.ON_DISCHARGING);
			// registerReceiver with a null receiver registers nothing and returns the last sticky
			// ACTION_BATTERY_CHANGED intent, which holds the current battery level.
			fireBatteryLevelRules(context, context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)), "jalmeria.JALMERIA_MODE");
		}
	}
	
}
