package ie.velvinor.delphinus.domain.weather;

/**
 * The tide station the tides are for.
 */
public class TideName {

    private String name;

    public String getName() {
        return name;
    }
}
