package ie.velvinor.delphinus.weather.ie;

import java.util.ArrayList;
import java.util.List;

/**
 * The coastal reports: a title, the valid time and one Report per coastal station, in feed order.
 */
public class IEMetCoastalReport {

    private String title;
    private String validTime;
    private List<Report> reports = new ArrayList<Report>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getValidTime() {
        return validTime;
    }

    public void setValidTime(String validTime) {
        this.validTime = validTime;
    }

    public void add(Report report) {
        reports.add(report);
    }

    /**
     * Never null; empty when the feed held no report.
     */
    public List<Report> getReports() {
        return reports;
    }

    public class Report {

        private String label;
        private String text;

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
