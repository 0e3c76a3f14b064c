/*
 * Holds the three lists that a trip sync returns: ids of trips to remove, full trip details to
 * add, and vessels. The class only stores and prints them, any list stays null until set, and
 * nothing here converts them to domain objects.
 */
package ie.velvinor.delphinus.net.model;

import java.util.List;

/**
 * Data object to represent a response from the sync trips service
 */
public class SyncTripsResponse {
    /**
     * Ids are plain strings, unlike tripsToAdd, which carries whole trip records.
     */
    private List<String> tripsToDelete;
    private List<TripDetailsResponse> tripsToAdd;
    private List<Vessel> vessels;

    public List<String> getTripsToDelete() {
        return tripsToDelete;
    }

    public void setTripsToDelete(final List<String> tripsToDelete) {
        this.tripsToDelete = tripsToDelete;
    }

    public List<TripDetailsResponse> getTripsToAdd() {
        return tripsToAdd;
    }

    public void setTripsToAdd(final List<TripDetailsResponse> tripsToAdd) {
        this.tripsToAdd = tripsToAdd;
    }

    public List<Vessel> getVessels() {
        return vessels;
    }

    public void setVessels(final List<Vessel> vessels) {
        this.vessels = vessels;
    }

    @Override
    public String toString() {
        return "SyncTripsResponse{" +
                "tripsToDelete=" + tripsToDelete +
                ", tripsToAdd=" + tripsToAdd +
                ", vessels=" + vessels +
                '}';
    }
}
