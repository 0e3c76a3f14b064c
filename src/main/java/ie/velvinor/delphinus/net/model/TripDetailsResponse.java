package ie.velvinor.delphinus.net.model;

import java.util.List;

/**
 * Data object to represent a trip and its pings, as sent by the sync trips service
 */
public class TripDetailsResponse {

    private Trip trip;
    private List<Ping> pings;

    public Trip getTrip() {
        return trip;
    }

    public void setTrip(final Trip trip) {
        this.trip = trip;
    }

    public List<Ping> getPings() {
        return pings;
    }

    public void setPings(final List<Ping> pings) {
        this.pings = pings;
    }

    @Override
    public String toString() {
        return "TripDetailsResponse{" +
                "trip=" + trip +
                ", pings=" + pings +
                '}';
    }
}
