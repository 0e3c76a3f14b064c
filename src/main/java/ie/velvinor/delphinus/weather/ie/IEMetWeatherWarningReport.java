/*
 * Holds parsed weather warnings in the order they were added. The list is created on the first
 * add, so getWeatherWarnings returns null until a warning exists.
 */
package ie.velvinor.delphinus.weather.ie;

import java.util.ArrayList;
import java.util.List;

public class IEMetWeatherWarningReport {

    private List<IEMetWeatherWarning> weatherWarnings;

    public void add(IEMetWeatherWarning weatherWarning) {
        if (weatherWarnings == null) {
            weatherWarnings = new ArrayList<IEMetWeatherWarning>();
        }

        weatherWarnings.add(weatherWarning);
    }

    public List<IEMetWeatherWarning> getWeatherWarnings() {
        return weatherWarnings;
    }
}
