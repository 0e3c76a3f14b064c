/*
 * Holds a weather reply deserialised by Gson, which maps the JSON keys "data", "liveweer", "getij"
 * and "getijnaam" onto the trend, live weather, tide and tide name lists. The barometer list has
 * no annotation, so it binds to a key spelled like the field, and each of its entries is a loose
 * string map. getWeather and getTrend give only the first list entry; the plain getters and
 * setters expose each whole list.
 */
package ie.velvinor.delphinus.domain.weather;

import com.google.gson.annotations.SerializedName;

import java.util.LinkedHashMap;
import java.util.List;

public class ZeeWeerResponse implements IWeatherResponse {
    @SerializedName("data")
    private List<Trend> trends;
    @SerializedName("liveweer")
    private List<LiveWeather> liveWeather;
    @SerializedName("getij")
    private List<Tide> tides;
    /**
     * Each element keeps its JSON keys in the order they arrived, because the map is a
     * LinkedHashMap.
     */
    private List<LinkedHashMap<String, String>> barometer;
    @SerializedName("getijnaam")
    private List<TideName> tideName;

    public LiveWeather getWeather() {
        LiveWeather theWeather = null;
        // A missing or empty list yields null, so callers must null-check the result.
        if (liveWeather != null && !liveWeather.isEmpty()) {
            theWeather = liveWeather.get(0);
        }
        return theWeather;
    }

    public List<LinkedHashMap<String, String>> getBarometer() {
        return barometer;
    }

    public void setBarometer(List<LinkedHashMap<String, String>> barometer) {
        this.barometer = barometer;
    }

    public List<LiveWeather> getLiveWeather() {
        return liveWeather;
    }

    public void setLiveWeather(List<LiveWeather> liveWeather) {
        this.liveWeather = liveWeather;
    }

    public Trend getTrend() {
        Trend trend = null;
        // Same rule as getWeather: a null or empty list returns null rather than throwing.
        if (trends != null && !trends.isEmpty()){
            trend = trends.get(0);
        }
        return trend;
    }

    public List<Trend> getTrends() {
        return trends;
    }

    public void setTrends(List<Trend> trends) {
        this.trends = trends;
    }

    public List<Tide> getTides() {
        return tides;
    }

    public void setTides(List<Tide> tides) {
        this.tides = tides;
    }

    public List<TideName> getTideName() {
        return tideName;
    }

    public void setTideName(List<TideName> tides) {
        this.tideName = tides;
    }
}
