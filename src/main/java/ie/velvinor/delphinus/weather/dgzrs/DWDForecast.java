/*
 * Holds a weather forecast that Gson builds from JSON, with SerializedName mapping the JSON keys
 * "autor", "forecast area" and "weatherreport" onto the fields. isValid checks that the nested
 * lists the layout reads first are present and not empty.
 */
package ie.velvinor.delphinus.weather.dgzrs;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class DWDForecast {

    @SerializedName("autor")
    private String author;
    private String source;
    @SerializedName("forecast area")
    private String forecastArea;
    /**
     * Kept as the raw string and converted for display only when rendered.
     */
    private String issued;

    @SerializedName("weatherreport")
    private List<WeatherReport> weatherReport;

    public DWDForecast() {
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getForecastArea() {
        return forecastArea;
    }

    public void setForecastArea(String forecastArea) {
        this.forecastArea = forecastArea;
    }

    public String getIssued() {
        return issued;
    }

    public void setIssued(String issued) {
        this.issued = issued;
    }

    public List<WeatherReport> getWeatherReport() {
        return weatherReport;
    }

    public void setWeatherReport(List<WeatherReport> weatherReport) {
        this.weatherReport = weatherReport;
    }

    /**
     * True only when the first weather report has a first weather forecast whose forecast list is
     * not empty. The && chain stops at the first null or empty list, so no get(0) runs on a
     * missing element. Reports after the first are not checked.
     */
    public boolean isValid()
    {
        return weatherReport != null && !weatherReport.isEmpty()
                && weatherReport.get(0).getWeatherForecasts() != null
                && !(weatherReport.get(0).getWeatherForecasts()).isEmpty()
                && (weatherReport.get(0).getWeatherForecasts().get(0)).getForecasts() != null
                    && !(weatherReport.get(0).getWeatherForecasts().get(0)).getForecasts().isEmpty();
    }
}
