/*
 * Groups four separately produced Met Eireann reports into one holder so they travel together as a
 * single result. Each slot is independent: setting one leaves the other three untouched, and
 * nothing here checks that any is filled.
 */
package ie.velvinor.delphinus.weather.ie;

/**
 * The four Met Eireann reports read by one IEMetWeatherTask. A report that could not be read is
 * null.
 */
public class IEMetReport {

    private IEMetSeaAreaReport seaAreaReport;
    /**
     * The field is named weatherWarningsReport while its type is IEMetWeatherWarningReport; the
     * getter and setter follow the field name.
     */
    private IEMetWeatherWarningReport weatherWarningsReport;
    private IEMetInlandLakeReport inlandLakeReport;
    private IEMetCoastalReport coastalReport;

    public IEMetSeaAreaReport getSeaAreaReport() {
        return seaAreaReport;
    }

    public void setSeaAreaReport(IEMetSeaAreaReport seaAreaReport) {
        this.seaAreaReport = seaAreaReport;
    }

    public IEMetWeatherWarningReport getWeatherWarningsReport() {
        return weatherWarningsReport;
    }

    public void setWeatherWarningsReport(IEMetWeatherWarningReport weatherWarningsReport) {
        this.weatherWarningsReport = weatherWarningsReport;
    }

    public IEMetInlandLakeReport getInlandLakeReport() {
        return inlandLakeReport;
    }

    public void setInlandLakeReport(IEMetInlandLakeReport inlandLakeReport) {
        this.inlandLakeReport = inlandLakeReport;
    }

    public IEMetCoastalReport getCoastalReport() {
        return coastalReport;
    }

    public void setCoastalReport(IEMetCoastalReport coastalReport) {
        this.coastalReport = coastalReport;
    }
}
