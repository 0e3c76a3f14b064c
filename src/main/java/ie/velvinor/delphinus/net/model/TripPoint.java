package ie.velvinor.delphinus.net.model;

import ie.velvinor.delphinus.domain.SinglePhotoPing;
import ie.velvinor.delphinus.domain.SinglePing;

/**
 * Data object to represent a point of a trip as sent by the sync trips service: a trip's start,
 * waypoint or destination, or a recorded position. A point with a mediaId is an incident photo.
 */
public class TripPoint {

    private String battery;
    private String latitude;
    private String longitude;
    private String text;
    private String heading;
    private String speed;
    private String signal;
    private String operator;
    private String dateTime;
    private String horizontalAccuracy;
    private String verticalAccuracy;
    private int pingState;
    private String pingTime;
    private int recordingInterval;

    private String mediaId;
    private String tiltPitch;
    private String tiltRoll;
    private String tiltYaw;
    private String temperature;
    private String barometricPressure;
    private String humidity;
    private String comment;
    private String incidentType;
    private String mediaDateTime;
    private String locationDateTime;

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(final String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(final String longitude) {
        this.longitude = longitude;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(final String dateTime) {
        this.dateTime = dateTime;
    }

    public String getMediaId() {
        return mediaId;
    }

    public void setMediaId(final String mediaId) {
        this.mediaId = mediaId;
    }

    /**
     * A trip's start, waypoint or destination point.
     */
    public ie.velvinor.delphinus.domain.TripPoint toDomainTripPoint() {
        final ie.velvinor.delphinus.domain.TripPoint result = new ie.velvinor.delphinus.domain.TripPoint();
        result.setLatitude(latitude);
        result.setLongitude(longitude);
        result.setText(text);
        result.setDateTime(dateTime);
        result.setHeading(heading);
        result.setSpeed(speed);
        result.setBattery(battery);
        result.setSignal(signal);
        result.setOperator(operator);
        result.setHorizontalAccuracy(horizontalAccuracy);
        result.setVerticalAccuracy(verticalAccuracy);
        result.setPingState(pingState);
        result.setPingTime(pingTime);
        result.setRecordingInterval(recordingInterval);
        return result;
    }

    /**
     * A recorded position of the given ping transaction. It is already on the server, so it is
     * marked submitted. The coordinates must be numeric.
     */
    public SinglePing toDomainSinglePing(final Ping ping) {
        final SinglePing result = new SinglePing();
        copyTo(result);
        result.setTripId(ping.getTripId());
        result.setTransId(ping.getTransId());
        return result;
    }

    /**
     * An incident photo of the given trip; photoId is the server's mediaId.
     */
    public SinglePhotoPing toSinglePhotoPing(final String tripId, final String transId, final String clientVersion) {
        final SinglePhotoPing result = new SinglePhotoPing();
        copyTo(result);
        result.setTripId(tripId);
        result.setTransId(transId);
        result.setClientVersion(clientVersion);
        result.setPhotoId(mediaId);
        result.setTiltPitch(tiltPitch);
        result.setTiltRoll(tiltRoll);
        result.setTiltYaw(tiltYaw);
        result.setTemperature(temperature);
        result.setBarometricPressure(barometricPressure);
        result.setHumidity(humidity);
        result.setComment(comment);
        result.setIncidentType(incidentType);
        result.setMediaDateTime(mediaDateTime);
        result.setLocationDateTime(locationDateTime);
        return result;
    }

    private void copyTo(final SinglePing singlePing) {
        singlePing.setLatitude(latitude);
        singlePing.setLongitude(longitude);
        if (latitude != null && longitude != null) {
            singlePing.setLatitudeDouble(Double.parseDouble(latitude));
            singlePing.setLongitudeDouble(Double.parseDouble(longitude));
        }
        singlePing.setDateTime(dateTime);
        singlePing.setBatteryLevel(battery);
        singlePing.setHeading(heading);
        singlePing.setSpeed(speed);
        singlePing.setSignal(signal);
        singlePing.setOperator(operator);
        singlePing.setHorizontalAccuracy(horizontalAccuracy);
        singlePing.setVericalAccuracy(verticalAccuracy);
        singlePing.setPingState(pingState);
        singlePing.setPingTime(pingTime);
        singlePing.setRecordingInterval(recordingInterval);
        singlePing.setStatus("submitted");
    }

    @Override
    public String toString() {
        return "TripPoint{" +
                "latitude='" + latitude + '\'' +
                ", longitude='" + longitude + '\'' +
                ", dateTime='" + dateTime + '\'' +
                ", speed='" + speed + '\'' +
                ", pingState=" + pingState +
                ", mediaId='" + mediaId + '\'' +
                '}';
    }
}
