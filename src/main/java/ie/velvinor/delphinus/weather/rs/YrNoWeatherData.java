/*
 * Pairs a parsed location list with a parsed forecast so both reach the weather layout's render
 * call together; render reads the first location and the forecast from it.
 */
package ie.velvinor.delphinus.weather.rs;

/**
 * POJO representation of weather data received from yr.no
 */
public class YrNoWeatherData {
    private YrNoLocations yrNoLocations;
    private YrNoForecast yrNoForecast;

    public YrNoLocations getYrNoLocations() {
        return yrNoLocations;
    }

    public void setYrNoLocations(YrNoLocations yrNoLocations) {
        this.yrNoLocations = yrNoLocations;
    }

    public YrNoForecast getYrNoForecast() {
        return yrNoForecast;
    }

    public void setYrNoForecast(YrNoForecast yrNoForecast) {
        this.yrNoForecast = yrNoForecast;
    }
}
