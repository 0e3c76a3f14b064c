package ie.velvinor.delphinus.net.model;

import java.util.List;

/**
 * Data object to represent a ping transaction of a trip, as sent by the sync trips service
 */
public class Ping {

    private String tripId;
    private String transId;
    private List<TripPoint> tripPoints;

    public String getTripId() {
        return tripId;
    }

    public void setTripId(final String tripId) {
        this.tripId = tripId;
    }

    public String getTransId() {
        return transId;
    }

    public void setTransId(final String transId) {
        this.transId = transId;
    }

    public List<TripPoint> getTripPoints() {
        return tripPoints;
    }

    public void setTripPoints(final List<TripPoint> tripPoints) {
        this.tripPoints = tripPoints;
    }

    @Override
    public String toString() {
        return "Ping{" +
                "tripId='" + tripId + '\'' +
                ", transId='" + transId + '\'' +
                ", tripPoints=" + tripPoints +
                '}';
    }
}
