package ie.velvinor.delphinus.weather.dgzrs;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One weather report of the DWD sea weather file: the general situation and the forecasts.
 */
public class WeatherReport {

    private String situation;

    @SerializedName("weatherforecast")
    private List<WeatherForecast> weatherForecasts;

    public String getSituation() {
        return situation;
    }

    public List<WeatherForecast> getWeatherForecasts() {
        return weatherForecasts;
    }
}
