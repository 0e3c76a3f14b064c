package ie.velvinor.delphinus.weather.ie;

import java.util.ArrayList;
import java.util.List;

/**
 * The inland lake forecast: title, issue time, the lake meteorological situation (time, head and
 * text) and one IEMetInlandLake per lake, in feed order.
 */
public class IEMetInlandLakeReport {

    private String title;
    private String issuedTime;
    private String time;
    private String head;
    private String text;
    private List<IEMetInlandLake> inlandLakes = new ArrayList<IEMetInlandLake>();

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIssuedTime() {
        return issuedTime;
    }

    public void setIssuedTime(String issuedTime) {
        this.issuedTime = issuedTime;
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

    public void add(IEMetInlandLake inlandLake) {
        inlandLakes.add(inlandLake);
    }

    /**
     * Never null; empty when the feed held no lake.
     */
    public List<IEMetInlandLake> getInlandLakes() {
        return inlandLakes;
    }
}
