/*
 * Carries photo trip points for one trip, with an optional user id, a transaction id and the
 * client version, as one message. Both constructors start the list with just the given point, and
 * the four-argument one leaves userId null. getTripPoints returns the live list and setTripPoints
 * replaces it, so changes made through either reach the message.
 */
package ie.velvinor.delphinus.domain;

import java.util.ArrayList;
import java.util.List;

public class PhotoPing {

    private String tripId;
    private String userId;
    private List<PhotoTripPoint> tripPoints = new ArrayList<PhotoTripPoint>(1);
    private String transId;
    private String clientVersion;

    public PhotoPing(PhotoTripPoint tripPoint, String tripId, String transId, String clientVersion) {
        this(tripPoint, tripId, null, transId, clientVersion);
    }

    public PhotoPing(PhotoTripPoint tripPoint, String tripId, String userId, String transId, String clientVersion) {
        // The point is added as given, so a null argument becomes a null element in the list.
        this.tripPoints.add(tripPoint);
        this.transId = transId;
        this.tripId = tripId;
        this.userId = userId;
        this.clientVersion = clientVersion;
    }

    public String getTripId() {
        return tripId;
    }

    public void setTripId(final String tripId) {
        this.tripId = tripId;
    }

    public List<PhotoTripPoint> getTripPoints() {
        return tripPoints;
    }

    public void setTripPoints(final List<PhotoTripPoint> tripPoints) {
        this.tripPoints = tripPoints;
    }

    public String getTransId() {
        return this.transId;
    }

    public void setTransId(final String transId) {
        this.transId = transId;
    }

    public String getClientVersion() {
        return this.clientVersion;
    }

    public void setClientVersion(final String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getUserId() {
        return this.userId;
    }

    public void setUserId(final String userId) {
        this.userId = userId;
    }
}
