/*
 * Holds an estimated time as text together with its creation time, and splits the text at its
 * first space into a date part and a time part.
 */
package ie.velvinor.delphinus.domain;

public class ETA {

    private String dateTime;
    private String createDateTime;

    public ETA() {
    }

    public ETA(String dateTime, String createDateTime) {
        this.dateTime = dateTime;
        this.createDateTime = createDateTime;
    }

    public String getDateTime() {
        return dateTime;
    }

    /**
     * Returns the text before the first space. With no space, indexOf gives -1 and substring
     * throws.
     */
    public String getDate() {
        return dateTime.substring(0, dateTime.indexOf(' '));
    }

    /**
     * For a value ending in 14:30:00 this returns 14:30, because it runs from after the first
     * space up to the last colon.
     */
    public String getTime() {
        // Time part without the seconds
        return dateTime.substring(dateTime.indexOf(' ') + 1, dateTime.lastIndexOf(':'));
    }

    public void setDateTime(String dateTime) {
        this.dateTime = dateTime;
    }

    public String getCreateDateTime() {
        return createDateTime;
    }

    public void setCreateDateTime(String createDateTime) {
        this.createDateTime = createDateTime;
    }

    @Override
    public String toString() {
        return "ETA{" +
                "dateTime='" + dateTime + '\'' +
                ", createDateTime='" + createDateTime + '\'' +
                '}';
    }
}
