/*
 * Base for receivers that turn location broadcasts into ping service requests. A subclass decides
 * through doReceive whether a broadcast is accepted. An accepted non-null location is logged, its
 * time is recorded through markLastPingTime, and it is sent to the ping service with a 150 radius
 * and forced refresh. A null location is logged as rejected.
 */
package ie.velvinor.delphinus.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import ie.velvinor.delphinus.logger.JalmeRiaEventLogger;
import ie.velvinor.delphinus.services.DelphinusPingService;

public abstract class LocationChangedReceiver extends BroadcastReceiver {
	/**
	 * Subclasses may reassign this shared static tag.
	 */
	protected static String TAG = LocationChangedReceiver.class.getSimpleName();
	/**
	 * Milliseconds subtracted from subclass time windows, so a ping arriving slightly early still
	 * counts as outside the window.
	 */
	public static int TIME_WINDOW_TOLERANCE = 5000;
	
	@Override
	public void onReceive(final Context context, Intent intent) {
        if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
            // Broadcasts that the subclass turns down are dropped without any logging.
            if (doReceive(context, intent)) {
			// Logged for every accepted broadcast, before the location is checked for null.
			JalmeRiaEventLogger.logEvent(JalmeRiaEventLogger.LoggableEventEnum.ON_LOCATION_UPDATE);

			Location location = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
			if (location != null) {
				JalmeRiaEventLogger.LoggableEventMessageBuilder onLocationAcceptedEventBuilder = JalmeRiaEventLogger.createNewLogEvent(JalmeRiaEventLogger.LoggableEventEnum.ON_LOCATION_ACCEPTED);
				onLocationAcceptedEventBuilder.setLatitude(location.getLatitude());
				onLocationAcceptedEventBuilder.setLongitude(location.getLongitude());
				onLocationAcceptedEventBuilder.build();
				this.capturePing(context, location);
			} else {
				JalmeRiaEventLogger.LoggableEventMessageBuilder onLocationRejectedEventBuilder = JalmeRiaEventLogger.createNewLogEvent(JalmeRiaEventLogger.LoggableEventEnum.ON_LOCATION_REJECTED);
				onLocationRejectedEventBuilder.setReason("Null location.");
				onLocationRejectedEventBuilder.build();
			}
            }
        }
	}

    /**
     * The ping time is recorded before the service is started, so a broadcast arriving while the
     * service runs is already judged against this ping.
     */
    private void capturePing(Context context, Location location) {
        this.markLastPingTime();

        final Intent updateServiceIntent = new Intent(context, DelphinusPingService.class);
        updateServiceIntent.putExtra(LocationManager.KEY_LOCATION_CHANGED, location);
        updateServiceIntent.putExtra("radius", 150);
        updateServiceIntent.putExtra("force_refresh", true);

        context.startService(updateServiceIntent);
    }

    /**
     * Called once for each captured ping, so implementations can record when it was taken.
     */
    protected abstract void markLastPingTime();

    /**
     * Returns true to accept the broadcast. It is only called when the location extra is present,
     * although the location itself may still be null.
     */
    protected abstract boolean doReceive(Context context, Intent intent);
}
