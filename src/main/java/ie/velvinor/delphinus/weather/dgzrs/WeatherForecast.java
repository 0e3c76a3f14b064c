package ie.velvinor.delphinus.weather.dgzrs;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The area forecasts of a DWD weather report, with the time they are valid until.
 */
public class WeatherForecast {

    private String until;

    @SerializedName("forecast")
    private List<Forecast> forecasts;

    public String getUntil() {
        return until;
    }

    public List<Forecast> getForecasts() {
        return forecasts;
    }
}
