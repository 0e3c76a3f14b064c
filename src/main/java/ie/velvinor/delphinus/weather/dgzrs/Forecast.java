package ie.velvinor.delphinus.weather.dgzrs;

/**
 * The forecast text for one sea area of a DWD weather report.
 */
public class Forecast {

    private String area;
    private String text;

    public String getArea() {
        return area;
    }

    public String getText() {
        return text;
    }
}
