package ie.velvinor.delphinus.net.model;

/**
 * Data object to represent an ETA of a trip
 */
public class ETA {

    private String dateTime;
    private String createDateTime;

    public String getDateTime() {
        return dateTime;
    }

    public void setDateTime(final String dateTime) {
        this.dateTime = dateTime;
    }

    public String getCreateDateTime() {
        return createDateTime;
    }

    public void setCreateDateTime(final String createDateTime) {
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
