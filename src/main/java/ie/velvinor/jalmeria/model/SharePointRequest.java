/*
 * A bean filled through setters with the sharer's first and last name, a date-time string and a
 * position array; horizontalAccuracy is kept as a string and is the only field with a getter.
 */
package ie.velvinor.jalmeria.model;

/**
 * Asks the server for a link to a shared position. position is latitude then longitude.
 */
public class SharePointRequest {

    private String firstName;
    private String lastName;
    private String dateTime;
    private float[] position;
    private String horizontalAccuracy;

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    /**
     * The array is stored as given, not copied, so later writes to it by the caller change this
     * request too.
     */
    public void setPosition(float[] position) {
        this.position = position;
    }

    public String getHorizontalAccuracy() {
        return this.horizontalAccuracy;
    }

    public void setHorizontalAccuracy(String horizontalAccuracy) {
        this.horizontalAccuracy = horizontalAccuracy;
    }
}
