/*
 * Collects one station's readings as strings through eight setters: name, temperature, weather
 * text, wind speed and direction, humidity, rainfall and pressure. IEMetObservations gathers these
 * records with addStation. Values are stored as given, with no parsing into numbers, and any field
 * left unset stays null.
 */
package ie.velvinor.delphinus.weather.ie;

/**
 * The latest observations of one station; measured values carry their unit, e.g. "12 C".
 */
public class IEMetObservationStation {

    private String name;
    private String temp;
    private String weatherText;
    private String windSpeed;
    private String windDirection;
    private String humidity;
    private String rainfall;
    private String pressure;

    public void setName(String name) {
        this.name = name;
    }

    public void setTemp(String temp) {
        this.temp = temp;
    }

    public void setWeatherText(String weatherText) {
        this.weatherText = weatherText;
    }

    public void setWindSpeed(String windSpeed) {
        this.windSpeed = windSpeed;
    }

    public void setWindDirection(String windDirection) {
        this.windDirection = windDirection;
    }

    public void setHumidity(String humidity) {
        this.humidity = humidity;
    }

    public void setRainfall(String rainfall) {
        this.rainfall = rainfall;
    }

    public void setPressure(String pressure) {
        this.pressure = pressure;
    }
}
