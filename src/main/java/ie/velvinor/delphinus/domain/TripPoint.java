/*
 * One location sample with the device readings taken alongside it. Readings are kept as strings,
 * except the real-time flag, the ping state and the recording interval. A point is built empty and
 * filled by setters, or copied field by field from a SinglePing. It is Serializable and implements
 * IPoint, whose speed accessors it overrides. toString prints every field for logging.
 */
package ie.velvinor.delphinus.domain;

import java.io.Serializable;

public class TripPoint implements Serializable, IPoint {

    protected String battery;
    protected String latitude;
    protected String longitude;
    protected String text;
    protected String heading;
    protected String speed;
    protected String signal;
    protected String operator;
    protected String dateTime;
    protected String horizontalAccuracy;
    protected String verticalAccuracy;
    /**
     * Two accessor pairs read and write this one field: getIsRealTime/setIsRealTime and
     * isRealTime/setRealTime.
     */
    protected boolean isRealTime;
    /**
     * Unlike the other fields this one is private, so subclasses reach it only through
     * getPingState and setPingState.
     */
    private int pingState;
    protected String pingTime;
    protected int recordingInterval;

    @Override
    public String toString() {
        // String fields appear in single quotes, with null shown as 'null'. The boolean and int
        // fields appear unquoted.
        return "TripPoint{" +
                "battery='" + battery + '\'' +
                ", latitude='" + latitude + '\'' +
                ", longitude='" + longitude + '\'' +
                ", text='" + text + '\'' +
                ", heading='" + heading + '\'' +
                ", speed='" + speed + '\'' +
                ", signal='" + signal + '\'' +
                ", operator='" + operator + '\'' +
                ", dateTime='" + dateTime + '\'' +
                ", horizontalAccuracy='" + horizontalAccuracy + '\'' +
                ", verticalAccuracy='" + verticalAccuracy + '\'' +
                ", isRealTime=" + isRealTime +
                ", pingState=" + pingState +
                ", pingTime='" + pingTime + '\'' +
                ", recordingInterval=" + recordingInterval +
                '}';
    }

    /**
     * Leaves every string null, isRealTime false, and pingState and recordingInterval at 0.
     */
    public TripPoint() {

    }

    /**
     * text, verticalAccuracy and isRealTime are not copied and keep their defaults. A null
     * singlePing throws NullPointerException.
     */
    public TripPoint(final SinglePing singlePing) {

        this.latitude = singlePing.getLatitude();
        this.longitude = singlePing.getLongitude();
        this.dateTime = singlePing.getDateTime();
        this.battery = singlePing.getBatteryLevel();
        this.heading = singlePing.getHeading();
        this.horizontalAccuracy = singlePing.getHorizontalAccuracy();
        this.operator = singlePing.getOperator();
        this.signal = singlePing.getSignal();
        this.speed = singlePing.getSpeed();
        this.pingState = singlePing.getPingState();
        this.pingTime = singlePing.getPingTime();
        this.recordingInterval = singlePing.getRecordingInterval();
    }

    /**
     * Expects an array of at least two elements, latitude first and longitude second. For example,
     * {10.5, -20.25} stores "10.5" and "-20.25". A shorter array throws
     * ArrayIndexOutOfBoundsException.
     */
    public void setLatLon(final double[] theLatLon) {
        this.setLatitude(Double.toString(theLatLon[0]));
        this.setLongitude(Double.toString(theLatLon[1]));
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

    public String getHeading() {
        return heading;
    }

    public void setHeading(String heading) {
        this.heading = heading;
    }

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;

    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Speed is stored as the string given, with no unit conversion.
     */
    @Override
    public String getSpeed() {
        return speed;
    }

    @Override
    public void setSpeed(String speed) {
        this.speed = speed;
    }

    public String getBattery() {
        return battery;
    }

    public void setBattery(String battery) {
        this.battery = battery;
    }

    public String getSignal() {
        return signal;
    }

    public void setSignal(String signal) {
        this.signal = signal;
    }

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public String getHorizontalAccuracy() {
        return horizontalAccuracy;
    }

    public void setHorizontalAccuracy(String horizontalAccuracy) {
        this.horizontalAccuracy = horizontalAccuracy;
    }

    public String getVerticalAccuracy() {
        return verticalAccuracy;
    }

    public void setVerticalAccuracy(String verticalAccuracy) {
        this.verticalAccuracy = verticalAccuracy;
    }

    /**
     * Returns the same field as isRealTime().
     */
    public boolean getIsRealTime() {
        return this.isRealTime;
    }

    public void setIsRealTime(boolean realTime) {
        this.isRealTime = realTime;
    }

    public int getPingState() {
        return pingState;
    }

    public void setPingState(int pingState) {
        this.pingState = pingState;
    }

    public int getRecordingInterval() {
        return recordingInterval;
    }

    public boolean isRealTime() {
        return isRealTime;
    }

    public void setRealTime(boolean realTime) {
        isRealTime = realTime;
    }

    public String getPingTime() {
        return pingTime;
    }

    public void setPingTime(String pingTime) {
        this.pingTime = pingTime;
    }

    public void setRecordingInterval(int recordingInterval) {
        this.recordingInterval = recordingInterval;
    }
}
