/*
 * Holds one parsed forecast as plain mutable fields, filled through its setters by the forecast
 * XML parser and read by the weather layout when rendering. Each value stays as the raw string
 * taken from the feed; lastUpdated and timezone go together into date formatting, and the
 * attribution text and URL back a clickable credit link.
 */
package ie.velvinor.delphinus.weather.rs;

import java.util.List;

/**
 * Representation of a yr.no forecast
 */
public class YrNoForecast {
    /**
     * Rows in feed order, one per tabular time element; null until a tabular element has been
     * parsed.
     */
    private List<YrNoTabularForecastItem> forecastTable;
    private String lastUpdated;
    private String attribution;
    private String attributionUrl;
    private String timezone;
    private List<YrNoTextForecast> textForecasts;

    public List<YrNoTabularForecastItem> getForecastTable() {
        return forecastTable;
    }

    public void setForecastTable(List<YrNoTabularForecastItem> forecastTable) {
        this.forecastTable = forecastTable;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setAttribution(String attribution) {
        this.attribution = attribution;
    }

    public String getAttribution() {
        return attribution;
    }

    public void setAttributionUrl(String attributionUrl) {
        this.attributionUrl = attributionUrl;
    }

    public String getAttributionUrl() {
        return attributionUrl;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTextForecasts(List<YrNoTextForecast> textForecasts) {
        this.textForecasts = textForecasts;
    }

    public List<YrNoTextForecast> getTextForecasts() {
        return textForecasts;
    }
}
