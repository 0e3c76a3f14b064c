package ie.velvinor.delphinus.weather.uk;

/**
 * One period of a shipping forecast block: its title (e.g. "24 hour forecast"), wind,
 * sea state, weather and visibility.
 */
public class UkMetOfficeForecast {

    private String title;
    private String w;
    private String ss;
    private String wt;
    private String v;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getW() {
        return w;
    }

    public void setW(String w) {
        this.w = w;
    }

    public String getSs() {
        return ss;
    }

    public void setSs(String ss) {
        this.ss = ss;
    }

    public String getWt() {
        return wt;
    }

    public void setWt(String wt) {
        this.wt = wt;
    }

    public String getV() {
        return v;
    }

    public void setV(String v) {
        this.v = v;
    }
}
