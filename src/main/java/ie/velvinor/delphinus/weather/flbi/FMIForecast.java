/*
 * Holds one forecast time step as raw strings keyed by the feed's parameter names. The parsers
 * call set(name, value) for each parameter, and names that match no case are dropped without
 * error. The layout reads the values back through the getters. getCorrectedFloatWindDirection
 * parses the wind direction and turns it 180 degrees, and hasWaveForecast decides whether any wave
 * field holds a usable value. Values stay as text, so "NaN" or null pass through unchanged until a
 * reader checks them.
 */
package ie.velvinor.delphinus.weather.flbi;

import android.text.TextUtils;

public class FMIForecast {

    /**
     * Spelling the feed uses for a missing value; hasWaveForecast and the layout compare values
     * against this same text.
     */
    public static final String NaN = "NaN";

    private String humidity;
    private String maximumWind;
    private String precipitation1Hr;
    private String precipitationAmount;
    private String pressure;
    private String temperature;
    private String weatherSymbol3;
    private String windDirection;
    private String windGust;
    private String windSpeedMs;
    private String waveHeight;
    private String wavePeriod;
    private String waveDirection;

    /**
     * Names are matched exactly and case-sensitively: "WindSpeedMS" fills windSpeedMs, but
     * "WindSpeedMs" matches no case and its value is lost. A repeated name overwrites the earlier
     * value for this time step.
     */
    public void set(String name, String value) {
        switch (name) {
            case "Humidity":
                setHumidity(value);
                break;
            case "MaximumWind":
                setMaximumWind(value);
                break;
            case "Precipitation1h":
                setPrecipitation1Hr(value);
                break;
            case "PrecipitationAmount":
                setPrecipitationAmount(value);
                break;
            case "Pressure":
                setPressure(value);
                break;
            case "Temperature":
                setTemperature(value);
                break;
            case "WeatherSymbol3":
                setWeatherSymbol3(value);
                break;
            case "WindDirection":
                setWindDirection(value);
                break;
            case "WindGust":
                setWindGust(value);
                break;
            case "WindSpeedMS":
                setWindSpeedMs(value);
                break;
            // The feed's significant-wave parameters fill the plain wave fields that
            // hasWaveForecast checks.
            case "SigWaveHeight":
                setWaveHeight(value);
                break;
            case "SigWavePeriod":
                setWavePeriod(value);
                break;
            case "WaveDirection":
                setWaveDirection(value);
                break;
        }
    }

    public String getHumidity() {
        return humidity;
    }

    public void setHumidity(String humidity) {
        this.humidity = humidity;
    }

    public String getMaximumWind() {
        return maximumWind;
    }

    public void setMaximumWind(String maximumWind) {
        this.maximumWind = maximumWind;
    }

    public String getPrecipitation1Hr() {
        return precipitation1Hr;
    }

    public void setPrecipitation1Hr(String precipitation1Hr) {
        this.precipitation1Hr = precipitation1Hr;
    }

    public String getPrecipitationAmount() {
        return precipitationAmount;
    }

    public void setPrecipitationAmount(String precipitationAmount) {
        this.precipitationAmount = precipitationAmount;
    }

    public String getPressure() {
        return pressure;
    }

    public void setPressure(String pressure) {
        this.pressure = pressure;
    }

    public String getTemperature() {
        return temperature;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }

    public String getWeatherSymbol3() {
        return weatherSymbol3;
    }

    public void setWeatherSymbol3(String weatherSymbol3) {
        this.weatherSymbol3 = weatherSymbol3;
    }

    private String getWindDirection() {
        return windDirection;
    }

    /**
     * Parses the stored text and adds 180 so the value points the opposite way, wrapping with %
     * 360; e.g. "270" gives (180+270)%360 = 90 and "45" gives 225. A null direction throws
     * NullPointerException and non-numeric text throws NumberFormatException, while "NaN" parses
     * to Float.NaN and the result stays NaN. Java's % keeps the sign, so an input below -180 stays
     * negative.
     */
    public float getCorrectedFloatWindDirection() {
        float uncorrectedFloatValue = Float.parseFloat(windDirection);

        return (180+uncorrectedFloatValue) % 360;
    }

    public void setWindDirection(String windDirection) {
        this.windDirection = windDirection;
    }

    public String getWindGust() {
        return windGust;
    }

    public void setWindGust(String windGust) {
        this.windGust = windGust;
    }

    public String getWindSpeedMs() {
        return windSpeedMs;
    }

    public void setWindSpeedMs(String windSpeedMs) {
        this.windSpeedMs = windSpeedMs;
    }

    public String getWaveHeight() {
        return waveHeight;
    }

    public void setWaveHeight(String waveHeight) {
        this.waveHeight = waveHeight;
    }

    public String getWavePeriod() {
        return wavePeriod;
    }

    public void setWavePeriod(String wavePeriod) {
        this.wavePeriod = wavePeriod;
    }

    public String getWaveDirection() {
        return waveDirection;
    }

    public void setWaveDirection(String waveDirection) {
        this.waveDirection = waveDirection;
    }

    /**
     * True when at least one of height, period or direction is neither null/empty nor "NaN"; e.g.
     * height "NaN", period null and direction "210.0" gives true. TextUtils.isEmpty treats null
     * and "" alike.
     */
    public boolean hasWaveForecast() {

        return (!(TextUtils.isEmpty(waveHeight) || "NaN".equals(waveHeight))) ||
                (!(TextUtils.isEmpty(wavePeriod) || "NaN".equals(wavePeriod))) ||
                (!(TextUtils.isEmpty(waveDirection) || "NaN".equals(waveDirection)));
    }
}
