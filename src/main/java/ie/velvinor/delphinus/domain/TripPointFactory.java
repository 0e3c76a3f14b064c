/*
 * Builds a TripPoint from an Android Location and a battery level. Only latitude, longitude, time
 * and battery are set. The time comes from DateTimeFormatter.formatNow at the moment of the call,
 * not from the location's own fix time.
 */
package ie.velvinor.delphinus.domain;

import android.location.Location;

import ie.velvinor.delphinus.util.DateTimeFormatter;

public class TripPointFactory {

    public static TripPoint createTripPoint(final Location location, final float batteryLevel) {
        final TripPoint tripPoint = new TripPoint();

        tripPoint.setLatitude(String.valueOf(location.getLatitude()));
        tripPoint.setLongitude(String.valueOf(location.getLongitude()));

        // Format the time
        tripPoint.setDateTime(DateTimeFormatter.formatNow());
        // String.valueOf on the float: 0.75f gives "0.75".
        tripPoint.setBattery(String.valueOf(batteryLevel));

        return tripPoint;
    }
}
