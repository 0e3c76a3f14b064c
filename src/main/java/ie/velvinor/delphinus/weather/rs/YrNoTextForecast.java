/*
 * Pairs a title with its body text, both plain strings that stay null until set; nothing here
 * formats or trims them.
 */
package ie.velvinor.delphinus.weather.rs;

/**
 * One titled text forecast of the yr.no feed.
 */
public class YrNoTextForecast {

    private String title;
    private String body;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
