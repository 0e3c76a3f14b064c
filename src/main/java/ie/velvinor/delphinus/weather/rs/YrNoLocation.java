/*
 * Holds one location entry from the locations feed as raw attribute strings plus its translation;
 * the layout uses the translation's name as the heading.
 */
package ie.velvinor.delphinus.weather.rs;

/**
 * Representation of a yr.no Location
 */
public class YrNoLocation {
    private String geoBase;
    private String geoBaseId;
    /**
     * Filled from the d attribute and reached only through getD and setD.
     */
    private String distance;
    private String prio;
    private YrNoTranslation translation;

    public String getGeoBase() {
        return geoBase;
    }

    public void setGeoBase(String geoBase) {
        this.geoBase = geoBase;
    }

    public String getGeoBaseId() {
        return geoBaseId;
    }

    public void setGeoBaseId(String geoBaseId) {
        this.geoBaseId = geoBaseId;
    }

    public String getD() {
        return distance;
    }

    public void setD(String distance) {
        this.distance = distance;
    }

    public String getPrio() {
        return prio;
    }

    public void setPrio(String prio) {
        this.prio = prio;
    }

    public YrNoTranslation getTranslation() {
        return translation;
    }

    public void setTranslation(YrNoTranslation translation) {
        this.translation = translation;
    }
}
