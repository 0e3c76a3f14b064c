/*
 * Holds the four text parts of one coastal sea area forecast (area name, wind, weather and
 * visibility) as plain strings, each with a getter and a setter. Nothing is parsed or checked, and
 * any field left unset stays null.
 */
package ie.velvinor.delphinus.weather.ie;

/**
 * The sea area forecast for one stretch of coast.
 */
public class IEMetCoast {

    private String area;
    private String wind;
    private String weather;
    private String visibility;

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getWind() {
        return wind;
    }

    public void setWind(String wind) {
        this.wind = wind;
    }

    public String getWeather() {
        return weather;
    }

    public void setWeather(String weather) {
        this.weather = weather;
    }

    public String getVisibility() {
        return visibility;
    }

    public void setVisibility(String visibility) {
        this.visibility = visibility;
    }
}
