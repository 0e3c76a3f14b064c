package ie.velvinor.delphinus.net.model;

/**
 * A trip's status as sent by the server. getStatus gives the value the device stores.
 */
public enum TripStatus {
    ACTIVE("active"),
    CLOSED("closed");

    private final String status;

    TripStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return status;
    }
}
