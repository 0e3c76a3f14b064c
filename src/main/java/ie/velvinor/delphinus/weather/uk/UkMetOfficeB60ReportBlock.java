/*
 * Holds what UkMetOfficeXmlParser.readB60Block reads from the b60ReportBlock element: four text
 * values and two UkMetOfficeForecast periods, where forecast and outlook are filled by the same
 * reader.
 */
package ie.velvinor.delphinus.weather.uk;

/**
 * The supplementary B60 block: its heading (vu), validity, general situation (gn), the
 * strong-winds warning flag (sw), the forecast and the outlook.
 */
public class UkMetOfficeB60ReportBlock {

    private String vu;
    private String validity;
    private String gn;
    /**
     * Stored as the raw element text; nothing here turns it into a boolean, so callers compare the
     * string.
     */
    private String sw;
    /**
     * forecast and outlook stay null when the element has no matching child.
     */
    private UkMetOfficeForecast forecast;
    private UkMetOfficeForecast outlook;

    public String getVu() {
        return vu;
    }

    public void setVu(String vu) {
        this.vu = vu;
    }

    public String getValidity() {
        return validity;
    }

    public void setValidity(String validity) {
        this.validity = validity;
    }

    public String getGn() {
        return gn;
    }

    public void setGn(String gn) {
        this.gn = gn;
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
