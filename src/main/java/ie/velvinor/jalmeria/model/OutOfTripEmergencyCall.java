/*
 * A bean filled only through setters and read by nothing shown here, describing a call made
 * outside a trip: the caller, call type and number dialled, a Loc position with its time and
 * accuracy, and phone state such as battery, network, signal strength and app version.
 */
package ie.velvinor.jalmeria.model;

/**
 * Reports an emergency or assistance call made outside a trip, with where and how the phone was.
 * heading stays null when the fix has no bearing.
 */
public class OutOfTripEmergencyCall {

    private String userId;
    private String type;
    private String numberDialled;
    private Loc location;
    private String locationDateTime;
    private float horizontalAccuracy;
    /**
     * Boxed Float so an unset heading stays null, while the primitive fields such as battery and
     * signalStrength read as 0 when their setter is never called.
     */
    private Float heading;
    private float battery;
    private String network;
    private int signalStrength;
    private String appVersion;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setNumberDialled(String numberDialled) {
        this.numberDialled = numberDialled;
    }

    public void setLocation(Loc location) {
        this.location = location;
    }

    public void setLocationDateTime(String locationDateTime) {
        this.locationDateTime = locationDateTime;
    }

    public void setHorizontalAccuracy(float horizontalAccuracy) {
        this.horizontalAccuracy = horizontalAccuracy;
    }

    /**
     * The float is autoboxed, so once this is called heading can no longer be null.
     */
    public void setHeading(float heading) {
        this.heading = heading;
    }

    public void setBattery(float battery) {
        this.battery = battery;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public void setSignalStrength(int signalStrength) {
        this.signalStrength = signalStrength;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }
}
