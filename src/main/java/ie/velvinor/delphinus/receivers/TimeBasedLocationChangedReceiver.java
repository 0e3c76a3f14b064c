package ie.velvinor.delphinus.receivers;

import android.content.Context;
import android.content.Intent;

/*
 * This receiver throttles events and lets through an event every 5 minutes. 
 */
public class TimeBasedLocationChangedReceiver extends LocationChangedReceiver {

	/**
	 * This field is static, so the throttle is shared by every instance. A value of 0 means no
	 * ping yet, so the first event always passes.
	 */
	public static long lastPingTime = 0;

	@Override
	protected boolean doReceive(final Context context, final Intent intent) {
		// check to see if enough time elapsed between last location change and current
		return (lastPingTime == 0) || ((System.currentTimeMillis() - lastPingTime) >= (300000 - TIME_WINDOW_TOLERANCE));
	}

	@Override
	protected void markLastPingTime() {
		lastPingTime = System.currentTimeMillis();
	}

}
