package ie.velvinor.delphinus.domain.weather;

/**
 * The expected air pressure trend.
 */
public class Trend {

    private String state;
    private String difference;

    public String getState() {
        return state;
    }

    public String getDifference() {
        return difference;
    }
}
