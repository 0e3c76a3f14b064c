/*
 * Stores one forecast period as nine strings with no conversion, so values such as rainfall, wind
 * speed and temperature stay text and any arithmetic needs the caller to parse them. Each field is
 * null until its setter runs.
 */
package ie.velvinor.delphinus.weather.rs;

/**
 * One period of the yr.no tabular forecast. Every value is the raw attribute value from the feed.
 */
public class YrNoTabularForecastItem {

    /**
     * from and to bound the period; both are raw text, so nothing here checks that from comes
     * before to.
     */
    private String from;
    private String to;
    /**
     * symbolName and symbolVar are stored separately; nothing in this class combines them.
     */
    private String symbolName;
    private String symbolVar;
    /**
     * The rainfall, wind and temperature values keep whatever units and formatting the feed used.
     */
    private String rainfall;
    private String windDirection;
    private String windSpeed;
    private String windDescription;
    private String temperature;

    public String getFrom() {
        return from;
    }

    public void setFrom(String from) {
        this.from = from;
    }

    public String getTo() {
        return to;
    }

    public void setTo(String to) {
        this.to = to;
    }

    public String getSymbolName() {
        return symbolName;
    }

    public void setSymbolName(String symbolName) {
        this.symbolName = symbolName;
    }

    public String getSymbolVar() {
        return symbolVar;
    }

    public void setSymbolVar(String symbolVar) {
        this.symbolVar = symbolVar;
    }

    public String getRainfall() {
        return rainfall;
    }

    public void setRainfall(String rainfall) {
        this.rainfall = rainfall;
    }

    public String getWindDirection() {
        return windDirection;
    }

    public void setWindDirection(String windDirection) {
        this.windDirection = windDirection;
    }

    public String getWindSpeed() {
        return windSpeed;
    }

    public void setWindSpeed(String windSpeed) {
        this.windSpeed = windSpeed;
    }

    public String getWindDescription() {
        return windDescription;
    }

    public void setWindDescription(String windDescription) {
        this.windDescription = windDescription;
    }

    public String getTemperature() {
        return temperature;
    }

    public void setTemperature(String temperature) {
        this.temperature = temperature;
    }
}
