package ie.velvinor.delphinus.weather.ie;

import java.util.ArrayList;
import java.util.List;

/**
 * The observations document: its time and one IEMetObservationStation per station, in feed order.
 */
public class IEMetObservations {

    private String time;
    private List<IEMetObservationStation> stations = new ArrayList<IEMetObservationStation>();

    public void setTime(String time) {
        this.time = time;
    }

    public void addStation(IEMetObservationStation station) {
        stations.add(station);
    }
}
