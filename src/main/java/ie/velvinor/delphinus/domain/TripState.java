package ie.velvinor.delphinus.domain;

/**
 * The trip that is active or pending, as read back from the database.
 */
public class TripState extends Trip {

    public TripState() {
    }
}
