/*
 * Holds one position ping. It is built either empty, to be filled through setters, or from a
 * platform Location by the second constructor. Readings are stored as strings. latitudeDouble and
 * longitudeDouble hold the numeric coordinates, and the metric fields hold values filled in
 * separately. toLatLng parses the string coordinates, so it needs latitude and longitude to be
 * set. transId and batchId satisfy Transactionable and tie the ping to a transaction and batch.
 */
package ie.velvinor.delphinus.domain;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import ie.velvinor.delphinus.util.DateTimeFormatter;

import java.util.Date;

/**
 * One position fix as stored in the ping tables. Readings are kept as strings, the same as
 * TripPoint; the performance metrics (time, doubles, distance, bearing) are filled from the
 * database.
 */
public class SinglePing implements Transactionable {

    /**
     * The local row id. It is 0 until set.
     */
    private long _id;
    private String tripId;
    private String transId;
    private String batchId;
    /**
     * The Location constructor sets this to "pending"; any other value only comes through
     * setStatus.
     */
    private String status;
    private String latitude;
    private String longitude;
    private String dateTime;
    private String batteryLevel;
    private String heading;
    private String horizontalAccuracy;
    /**
     * The Location constructor never fills this; only setVericalAccuracy does.
     */
    private String vericalAccuracy;
    private String operator;
    private String signal;
    private String speed;
    private String source;
    /**
     * pingState, recordingInterval and isFastest are primitive ints and read 0 until set.
     */
    private int pingState;
    private String pingTime;
    private int recordingInterval;
    private String averageSpeed;
    /**
     * The metric fields from here down read 0 until their setters are called; neither constructor
     * assigns them.
     */
    private float finalBearing;
    private int isFastest;
    private long time;
    private double latitudeDouble;
    private double longitudeDouble;
    private float distanceFromLastPing;
    private long timeSinceLastPing;

    /**
     * Leaves every string null and every number 0, so the ping can be filled field by field
     * through the setters.
     */
    public SinglePing() {
    }

    /**
     * A new ping is pending until it is sent. dateTime is the fix time and pingTime the time the
     * ping is made. Speed and heading stay null when the fix has none. With a null location only
     * the trip, transaction, device and time values are set.
     */
    public SinglePing(Location location, String tripId, float batteryLevel, String transId, String networkName, int signalStrength) {
        this.tripId = tripId;
        this.transId = transId;
        // Battery level and signal are stored in their String.valueOf forms, e.g. 0.5f becomes
        // "0.5" and 42 becomes "42".
        this.batteryLevel = String.valueOf(batteryLevel);
        this.operator = networkName;
        this.signal = String.valueOf(signalStrength);
        this.status = "pending";
        // pingTime is the current time when the object is built. dateTime comes from the fix's own
        // time, so the two can differ.
        this.pingTime = DateTimeFormatter.formatNow();

        // With a null location, latitude and longitude stay null. toLatLng must then not be
        // called, because parseDouble throws on null.
        if (location != null) {
            // Both the numeric and the string coordinates are filled from the same fix, so they
            // start in step.
            this.latitudeDouble = location.getLatitude();
            this.longitudeDouble = location.getLongitude();
            this.latitude = String.valueOf(location.getLatitude());
            this.longitude = String.valueOf(location.getLongitude());
            // Location.getTime is epoch milliseconds; it is wrapped in a Date for the formatter.
            this.dateTime = DateTimeFormatter.formatDate(new Date(location.getTime()));
            // Stored even when the fix reports no accuracy, in which case Location returns 0.0 and
            // this holds "0.0".
            this.horizontalAccuracy = String.valueOf(location.getAccuracy());
            // Speed and heading are guarded by hasSpeed and hasBearing, so a missing reading stays
            // null rather than becoming "0.0".
            if (location.hasSpeed()) {
                this.speed = String.valueOf(location.getSpeed());
            }
            if (location.hasBearing()) {
                this.heading = String.valueOf(location.getBearing());
            }
            // source has no setter; this constructor is the only place in the class that assigns
            // it.
            this.source = location.getProvider();
        }
    }

    /**
     * Parses the string coordinates, not latitudeDouble and longitudeDouble, so the two must be
     * kept in step when either is changed. For example, "53.3" and "-6.2" give LatLng(53.3, -6.2).
     * A non-numeric string throws NumberFormatException.
     */
    public LatLng toLatLng() {
        return new LatLng(Double.parseDouble(latitude), Double.parseDouble(longitude));
    }

    public long get_id() {
        return _id;
    }

    public void set_id(long _id) {
        this._id = _id;
    }

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    @Override
    public String getTransId() {
        return transId;
    }

    public void setTransId(String transId) {
        this.transId = transId;
    }

    @Override
    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getBatteryLevel() {
        return batteryLevel;
    }

    public void setBatteryLevel(String batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    public String getHeading() {
        return heading;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public String getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    public void setHorizontalAccuracy(String horizontalAccuracy) {
        this.horizontalAccuracy = horizontalAccuracy;
    }

    public String getVericalAccuracy() {
        return vericalAccuracy;
    }

    public void setVericalAccuracy(String vericalAccuracy) {
        this.vericalAccuracy = vericalAccuracy;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getSignal() {
        return signal;
    }

    public void setSignal(String signal) {
        this.signal = signal;
    }

    public String getSpeed() {
        return speed;
    }

    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getSource() {
        return source;
    }

    public int getPingState() {
        return pingState;
    }

    public void setPingState(int pingState) {
        this.pingState = pingState;
    }

    public String getPingTime() {
        return pingTime;
    }

    public void setPingTime(String pingTime) {
        this.pingTime = pingTime;
    }

    public int getRecordingInterval() {
        return recordingInterval;
    }

    public void setRecordingInterval(int recordingInterval) {
        this.recordingInterval = recordingInterval;
    }

    public String getAverageSpeed() {
        return averageSpeed;
    }

    public void setAverageSpeed(String averageSpeed) {
        this.averageSpeed = averageSpeed;
    }

    public float getFinalBearing() {
        return finalBearing;
    }

    public void setFinalBearing(float finalBearing) {
        this.finalBearing = finalBearing;
    }

    public int getIsFastest() {
        return isFastest;
    }

    public void setIsFastest(int isFastest) {
        this.isFastest = isFastest;
    }

    public long getTime() {
        return time;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public double getLatitudeDouble() {
        return latitudeDouble;
    }

    public void setLatitudeDouble(double latitudeDouble) {
        this.latitudeDouble = latitudeDouble;
    }

    public double getLongitudeDouble() {
        return longitudeDouble;
    }

    public void setLongitudeDouble(double longitudeDouble) {
        this.longitudeDouble = longitudeDouble;
    }

    public float getDistanceFromLastPing() {
        return distanceFromLastPing;
    }

    public void setDistanceFromLastPing(float distanceFromLastPing) {
        this.distanceFromLastPing = distanceFromLastPing;
    }

    public long getTimeSinceLastPing() {
        return timeSinceLastPing;
    }

    public void setTimeSinceLastPing(long timeSinceLastPing) {
        this.timeSinceLastPing = timeSinceLastPing;
    }

    /**
     * Prints only some fields. Operator, signal, source, vericalAccuracy, recordingInterval and
     * all the metric fields are left out.
     */
    @Override
    public String toString() {
        return "SinglePing{" +
                "_id=" + _id +
                ", tripId='" + tripId + '\'' +
                ", transId='" + transId + '\'' +
                ", batchId='" + batchId + '\'' +
                ", status='" + status + '\'' +
                ", latitude='" + latitude + '\'' +
                ", longitude='" + longitude + '\'' +
                ", dateTime='" + dateTime + '\'' +
                ", batteryLevel='" + batteryLevel + '\'' +
                ", heading='" + heading + '\'' +
                ", horizontalAccuracy='" + horizontalAccuracy + '\'' +
                ", speed='" + speed + '\'' +
                ", pingState=" + pingState +
                ", pingTime='" + pingTime + '\'' +
                '}';
    }
}
