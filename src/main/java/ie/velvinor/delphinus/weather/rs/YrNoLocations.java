package ie.velvinor.delphinus.weather.rs;

import java.util.ArrayList;
import java.util.List;

/**
 * Representation of a Locations node in XML feed provided by yr.no
 */
public class YrNoLocations {
    private List<YrNoLocation> locations;

    public List<YrNoLocation> getLocations() {
        return locations;
    }

    /**
     * The list is created on the first add, so getLocations() returns null until a location has
     * been added.
     */
    public void addLocation(YrNoLocation yrNoLocation) {
        if (locations == null) {
            locations = new ArrayList<>();
        }

        locations.add(yrNoLocation);
    }
}
