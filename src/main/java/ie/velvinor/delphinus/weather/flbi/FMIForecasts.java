/*
 * Collects forecasts by time step, keyed by the Date parsed from the feed's time string. add
 * creates a TreeMap lazily, so iteration runs in ascending time order, and the layout relies on
 * this when it takes the first entry as the header and walks the days. get converts its string the
 * same way, so lookups only match strings in the format DateTimeFormatter parses. Location and
 * timestamp are plain metadata.
 */
package ie.velvinor.delphinus.weather.flbi;

import ie.velvinor.delphinus.util.DateTimeFormatter;

import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

public class FMIForecasts {

    private String location;

    private String timestamp;

    private Map<Date, FMIForecast> forecasts;

    /**
     * The first forecast stored for a time wins; a later add with the same time is ignored rather
     * than merged.
     */
    public void add(String time, FMIForecast forecast) {

        if (forecasts == null) {
            forecasts = new TreeMap<>();
        }

        Date date = DateTimeFormatter.fmiWeatherServiceDateStringToDate(time);
        if (!forecasts.containsKey(date)) {
            forecasts.put(date, forecast);
        }
    }

    /**
     * Returns null when no entry has that time; before any add or setForecasts call the map is
     * still null and this throws NullPointerException.
     */
    public FMIForecast get(String currentTime) {
        return forecasts.get(DateTimeFormatter.fmiWeatherServiceDateStringToDate(currentTime));
    }

    public void setLocation(String value) {
        this.location = value;
    }

    public String getLocation() {
        return location;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public Map<Date, FMIForecast> getForecasts() {
        return forecasts;
    }

    /**
     * A map that is not sorted by key would lose the ascending order that the layout depends on.
     */
    public void setForecasts(Map<Date, FMIForecast> forecasts) {
        this.forecasts = forecasts;
    }
}
