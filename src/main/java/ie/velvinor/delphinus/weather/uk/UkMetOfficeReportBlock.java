package ie.velvinor.delphinus.weather.uk;

/**
 * The forecast for one sea area: its heading (h), the strong-winds warning flag (sw, "1" when a
 * warning is in effect), the forecast and the outlook.
 */
public class UkMetOfficeReportBlock {

    private String h;
    private String sw;
    private UkMetOfficeForecast forecast;
    private UkMetOfficeForecast outlook;

    public String getH() {
        return h;
    }

    public void setH(String h) {
        this.h = h;
    }

    public String getSw() {
        return sw;
    }

    public void setSw(String sw) {
        this.sw = sw;
    }

    public UkMetOfficeForecast getForecast() {
        return forecast;
    }

    public void setForecast(UkMetOfficeForecast forecast) {
        this.forecast = forecast;
    }

    public UkMetOfficeForecast getOutlook() {
        return outlook;
    }

    public void setOutlook(UkMetOfficeForecast outlook) {
        this.outlook = outlook;
    }
}
