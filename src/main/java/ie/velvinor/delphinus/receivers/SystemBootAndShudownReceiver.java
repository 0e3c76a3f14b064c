/*
 * Logs system boot and shutdown broadcasts. On boot it also queues work for
 * StartTrackingIfNeededService, and any other action is ignored.
 */
package ie.velvinor.delphinus.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ie.velvinor.delphinus.logger.JalmeRiaEventLogger;
import ie.velvinor.delphinus.services.StartTrackingIfNeededService;

public class SystemBootAndShudownReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// The literal string is the receiver of equals, so an intent with a null action falls
		// through both branches without throwing.
		if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction()))	{
			JalmeRiaEventLogger.logEvent(JalmeRiaEventLogger.LoggableEventEnum.ON_SYSTEM_BOOT);
			Intent startTrackingServiceIntent = new Intent(context, StartTrackingIfNeededService.class);
			// enqueueWork hands the intent to the service's work queue instead of starting the
			// service directly.
			StartTrackingIfNeededService.enqueueWork(context, startTrackingServiceIntent);
		}
		else if ("android.intent.action.ACTION_SHUTDOWN".equals(intent.getAction())) {
			JalmeRiaEventLogger.logEvent(JalmeRiaEventLogger.LoggableEventEnum.ON_SYSTEM_SHUTDOWN);
		}
	}

}
