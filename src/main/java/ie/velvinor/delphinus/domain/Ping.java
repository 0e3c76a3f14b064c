/*
 * Groups the trip points of one trip under one transaction id and client version for sending.
 * addPings replaces any current points with TripPoints built from the given SinglePings, in
 * reverse order. The no-argument constructor leaves tripPoints null, so addTripPoint fails until
 * addPings or setTripPoints has run.
 */
package ie.velvinor.delphinus.domain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Ping {

    private String tripId;
    private List<TripPoint> tripPoints;
    private String transId;
    private String clientVersion;


    public Ping() {
    }

    public Ping(String id, String transId) {
        this.tripId = id;
        this.tripPoints = new ArrayList<TripPoint>();
        this.transId = transId;
    }

    public void addPings(List<SinglePing> singlePings) {
        // Reverses the caller's own list: [a, b, c] becomes [c, b, a] both there and in
        // tripPoints, which PendingPingsSubmitterTask sees when it reads the batch afterwards.
        Collections.reverse(singlePings);
        this.tripPoints = new ArrayList<TripPoint>(singlePings.size());

        for (int i = 0; i < singlePings.size(); i++) {
            SinglePing singlePing = singlePings.get(i);
            TripPoint tp = new TripPoint(singlePing);
            tripPoints.add(tp);
        }
    }

    public String getTripId() {
        return this.tripId;
    }

    public void setTripId(String id) {
        this.tripId = id;
    }

    public List<TripPoint> getTripPoints() {
        return this.tripPoints;
    }

    public void setTripPoints(List<TripPoint> tripPoints) {
        this.tripPoints = tripPoints;
    }

    public void addTripPoint(TripPoint tripPoint) {
        this.tripPoints.add(tripPoint);
    }

    public String getTransId() {
        return transId;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    @Override
    public String toString() {
        return "Ping{" +
                "clientVersion='" + clientVersion + '\'' +
                ", tripId='" + tripId + '\'' +
                ", tripPoints=" + tripPoints +
                ", transId='" + transId + '\'' +
                '}';
    }
}
