/*
 * Accepts location broadcasts freely when no ping has been taken recently. Within about five
 * minutes of the last ping it accepts only fixes that carry a speed, and it records each accepted
 * ping time for both this receiver and the time-based receiver.
 */
package ie.velvinor.delphinus.receivers;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

public class DistanceBasedLocationChangedReceiver extends LocationChangedReceiver {
    public static long lastPingTime = 0L;

	@Override
	protected boolean doReceive(Context context, Intent intent) {
	    boolean doIt = false;

        Location location = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
        // The window is 300000 - 5000 = 295000 ms. For example, a ping 200 s ago allows only fixes
        // with a speed, while a ping 296 s ago, or no ping yet, accepts any location.
        if (lastPingTime != 0L && (System.currentTimeMillis() - lastPingTime) < 300000 - TIME_WINDOW_TOLERANCE) { // 5 mins
            // within the window only locations with a speed are accepted.
            if (location != null && location.hasSpeed()) {
                doIt = true;
            }
        } else {
            doIt = true;
        }

        return doIt;
	}

	@Override
	protected void markLastPingTime() {
		lastPingTime = System.currentTimeMillis();
		// Keeps the time-based receiver's window measured from the same last ping.
		TimeBasedLocationChangedReceiver.lastPingTime = lastPingTime; // ensure its in memory for both receivers
	}
}
