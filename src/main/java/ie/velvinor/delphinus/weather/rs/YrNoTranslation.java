package ie.velvinor.delphinus.weather.rs;

/**
 * The translation of a yr.no location; its path names the place forecast.
 */
public class YrNoTranslation {

    private String lang;
    private String name;
    private String type;
    private String path;

    public void setLang(String lang) {
        this.lang = lang;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
