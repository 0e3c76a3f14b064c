/*
 * Request body built through its setters only; there are no getters, so the request cannot be read
 * back through this class. Object fields not set stay null. The soul counts are primitive ints, so
 * a request that sets neither holds 0 adults and 0 children.
 */
package ie.velvinor.delphinus.domain;

/**
 * Changes to an active trip: souls on board, destination, ETA and waypoint.
 */
public class UpdateTripRequest {

    private String tripId;
    private String userId;
    private ETA eta;
    private TripPoint destination;
    /**
     * These counts read 0 when unset and cannot be null, so 0 and not set look the same.
     */
    private int adultSouls;
    private int childSouls;
    private TripPoint waypoint;

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setEta(ETA eta) {
        this.eta = eta;
    }

    public void setDestination(TripPoint destination) {
        this.destination = destination;
    }

    public void setAdultSouls(int adultSouls) {
        this.adultSouls = adultSouls;
    }

    public void setChildSouls(int childSouls) {
        this.childSouls = childSouls;
    }

    public void setWaypoint(TripPoint waypoint) {
        this.waypoint = waypoint;
    }
}
