package ie.velvinor.delphinus.domain;

/**
 * A trip deleted on the device whose close has not yet reached the server.
 */
public class PendingPurgedTrip {

    private String tripId;
    private String userId;

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
