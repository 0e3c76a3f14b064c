/*
 * Stores the five warning values as plain strings exactly as given, with no parsing or validation;
 * each stays null until its setter runs.
 */
package ie.velvinor.delphinus.weather.ie;

/**
 * One weather warning: its type name, awareness level, issue time, header and text.
 */
public class IEMetWeatherWarning {

    private String name;
    private String level;
    /**
     * Kept as text, so comparing or ordering warnings by issue time needs the caller to parse it
     * first.
     */
    private String issuedAt;
    private String header;
    private String text;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public String getIssuedAt() {
        return issuedAt;
    }

    public void setIssuedAt(String issuedAt) {
        this.issuedAt = issuedAt;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
