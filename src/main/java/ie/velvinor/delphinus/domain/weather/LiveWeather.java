package ie.velvinor.delphinus.domain.weather;

/**
 * The current weather at a place, as the ZeeWeer service gives it. All values are text.
 */
public class LiveWeather {

    private String place;
    private String temp;
    private String feelsLikeTemp;
    private String samenv;
    private String lv;
    private String windDirection;
    private String windSpeedMs;
    private String beaufortScale;
    private String windSpeedKnots;
    private String windSpeedKmh;
    private String airPressureHectopascal;
    private String airPressureTorr;
    private String dewPoint;
    private String visibility;
    private String sunRise;
    private String sunSet;
    private String imageQualifer;
    private String golfSig;
    private String pSig;
    private String rSig;
    private String peakFrequency;
    private String waterTemp;
    private String swell;
    private String swellDirection;
    private String warning;
    private String outlook;

    public String getPlace() {
        return place;
    }

    public String getTemp() {
        return temp;
    }

    public String getFeelsLikeTemp() {
        return feelsLikeTemp;
    }

    public String getSamenv() {
        return samenv;
    }

    public String getLv() {
        return lv;
    }

    public String getWindDirection() {
        return windDirection;
    }

    public String getWindSpeedMs() {
        return windSpeedMs;
    }

    public String getBeaufortScale() {
        return beaufortScale;
    }

    public String getWindSpeedKnots() {
        return windSpeedKnots;
    }

    public String getWindSpeedKmh() {
        return windSpeedKmh;
    }

    public String getAirPressureHectopascal() {
        return airPressureHectopascal;
    }

    public String getAirPressureTorr() {
        return airPressureTorr;
    }

    public String getDewPoint() {
        return dewPoint;
    }

    public String getVisibility() {
        return visibility;
    }

    public String getSunRise() {
        return sunRise;
    }

    public String getSunSet() {
        return sunSet;
    }

    public String getImageQualifer() {
        return imageQualifer;
    }

    public String getGolfSig() {
        return golfSig;
    }

    public String getpSig() {
        return pSig;
    }

    public String getrSig() {
        return rSig;
    }

    public String getPeakFrequency() {
        return peakFrequency;
    }

    public String getWaterTemp() {
        return waterTemp;
    }

    public String getSwell() {
        return swell;
    }

    public String getSwellDirection() {
        return swellDirection;
    }

    public String getWarning() {
        return warning;
    }

    public String getOutlook() {
        return outlook;
    }
}
