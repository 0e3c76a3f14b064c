/*
 * Holds the outlook section's time, heading and text as plain strings; each stays null until its
 * setter runs, and nothing here parses or trims them.
 */
package ie.velvinor.delphinus.weather.ie;

/**
 * The outlook of the sea area forecast.
 */
public class IEMetOutlook {

    private String time;
    private String head;
    private String text;

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public String getHead() {
        return head;
    }

    public void setHead(String head) {
        this.head = head;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
