package ie.velvinor.delphinus.domain;

import java.util.List;

/**
 * The ids of the trips already on the device, so the server answers with what to add and delete.
 */
public class TripSyncRequest {

    private List<String> tripIds;

    public TripSyncRequest(List<String> tripIds) {
        this.tripIds = tripIds;
    }
}
