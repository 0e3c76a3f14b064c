/*
 * Holds one inland lake forecast as six plain strings, each with a getter and a setter: the four
 * parts it shares with IEMetCoast, plus the overnight winds and the outlook. Values are stored as
 * given, and an unset field stays null.
 */
package ie.velvinor.delphinus.weather.ie;

/**
 * The forecast for one inland lake area.
 */
public class IEMetInlandLake {

    private String area;
    private String wind;
    private String weather;
    private String visibility;
    /**
     * A separate string from wind, so setting one never changes the other.
     */
    private String windsOvernight;
    private String outlook;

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

    public String getWindsOvernight() {
        return windsOvernight;
    }

    public void setWindsOvernight(String windsOvernight) {
        this.windsOvernight = windsOvernight;
    }

    public String getOutlook() {
        return outlook;
    }

    public void setOutlook(String outlook) {
        this.outlook = outlook;
    }
}
