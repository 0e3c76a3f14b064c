/*
 * A plain mutable holder pairing an int _id with a trip id string, an alert flag and a start time.
 * It has no logic, and its fields start at 0, false, null and null.
 */
package ie.velvinor.delphinus.domain;

import java.util.Date;

public class TripHousekeepingHolder {
    private int _id;
    private boolean isAlertTrip;
    private Date startDateTime;
    private String tripId;

    public int get_id() {
        return _id;
    }

    public void set_id(int _id) {
        this._id = _id;
    }

    public boolean isAlertTrip() {
        return isAlertTrip;
    }

    /**
     * Follows the bean naming for a boolean: the field isAlertTrip is exposed as isAlertTrip() and
     * setAlertTrip().
     */
    public void setAlertTrip(boolean alertTrip) {
        isAlertTrip = alertTrip;
    }

    public Date getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(Date startDateTime) {
        this.startDateTime = startDateTime;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public String getTripId() {
        return tripId;
    }
}
