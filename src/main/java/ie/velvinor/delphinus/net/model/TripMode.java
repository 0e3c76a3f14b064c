package ie.velvinor.delphinus.net.model;

/**
 * A trip's mode as sent by the server: a sail plan or a track-only (performance) trip.
 */
public enum TripMode {
    SAILING,
    PERFORMANCE
}
