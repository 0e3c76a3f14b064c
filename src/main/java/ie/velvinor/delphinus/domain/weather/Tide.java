package ie.velvinor.delphinus.domain.weather;

/**
 * One high or low water: tide is "HW" for high water. difference is the height against NAP,
 * lat the height against LAT.
 */
public class Tide {

    private String tide;
    private String time;
    private String difference;
    private String lat;

    public String getTide() {
        return tide;
    }

    public String getTime() {
        return time;
    }

    public String getDifference() {
        return difference;
    }

    public String getLat() {
        return lat;
    }
}
