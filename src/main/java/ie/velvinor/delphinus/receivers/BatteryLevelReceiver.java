/*
 * Applies the battery rules only while a trip is in progress and otherwise clears any battery
 * notification. Performance mode checks for an active performance trip. Every other mode,
 * including null, checks for an active or pending trip.
 */
package ie.velvinor.delphinus.receivers;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.BaseTrip;

import jalmeria.R;

/**
* Register this receiver to capture battery level changes
* and enable/disable the service to reduce battery drain.
*/
public class BatteryLevelReceiver extends BasePowerReceiver {
	static {
		// Sets the shared TAG field declared in BasePowerReceiver.
		TAG = BatteryLevelReceiver.class.getSimpleName();
	}

	/**
	 * Static and assigned from outside this class. It selects which trip lookup to use and is
	 * passed on as the mode for the battery rules.
	 */
	public static String mode;

	@Override
	public void onReceive(Context context, Intent batteryIntent) {
	    TripDAO tripDAO = new TripDAO();
        BaseTrip baseTrip = null;
        if ("jalmeria.PERFORMANCE_MODE".equals(mode)) {
            baseTrip = tripDAO.getActivePerformanceTrip();
        } else {
            baseTrip = tripDAO.getActiveOrPendingTrip();

        }

        if (baseTrip != null) {
            fireBatteryLevelRules(context, batteryIntent, mode);
        } else {
            NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            // With no trip in progress, a notification left over from an earlier critical state is
            // removed.
            nm.cancel(R.id.battery_notification);
        }
	}
}
