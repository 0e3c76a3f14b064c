/*
 * Holds one trip's data: its activity type, start point, ETA list, destination list, waypoint
 * list, passenger counts, event code, SMS flag and vessel checklist. It extends BaseTrip, and its
 * constructor fills the inherited clientDevice field. The three lists start empty. Single-item
 * accessors (getEta/setEta, getEndpoint/setEndpoint, getWaypoint/setWaypoint) treat index 0 as the
 * current entry: setting replaces it, or appends when the list is empty. ETA times are kept as
 * text in the "dd/MM/yyyy HH:mm:ss Z" pattern, which the Date-based methods format and parse.
 */
package ie.velvinor.delphinus.domain;

import com.google.gson.annotations.SerializedName;

import ie.velvinor.delphinus.util.DeviceDiagnostics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Trip extends BaseTrip {

    /**
     * Gson reads and writes this field under the JSON key "activity", not "type".
     */
    @SerializedName(value = "activity")
    private String type;
    private TripPoint startPoint;
    /**
     * The single-item accessors call size() and get(0) on these lists without a null check, so the
     * list setters must not be given null.
     */
    private List<ETA> etas = new ArrayList<>();
    private List<TripPoint> destinationPoints = new ArrayList<>();
    private List<TripPoint> waypoints = new ArrayList<>();
    /**
     * Passenger counts and the SMS flag are kept as strings, exactly as stored or sent, with no
     * numeric or boolean parsing here.
     */
    private String adultSouls;
    private String childSouls;
    private String eventCode;
    private String smsOffered;
    private VesselChecklist checklist;

    public Trip() {
        // clientDevice comes from the inherited class and is filled from the DeviceDiagnostics
        // singleton. Gson also runs a no-argument constructor when one exists, so deserialized
        // trips get the current device too.
        this.clientDevice = DeviceDiagnostics.getInstance();
    }

    public String getAdultSouls() {
        return adultSouls;
    }

    public void setAdultSouls(final String adultSouls) {
        this.adultSouls = adultSouls;
    }

    public String getChildSouls() {
        return this.childSouls;
    }

    public void setChildSouls(final String childSouls) {
        this.childSouls = childSouls;
    }

    public String getEventCode() {
        return this.eventCode;
    }

    public void setEventCode(final String eventCode) {
        this.eventCode = eventCode;
    }

    @Deprecated
    public Date getEtaDate() {
        // Has three outcomes: the parsed first ETA, null when that text does not match the pattern
        // (the stack trace is printed), or the current time when there are no ETAs.
        Date theDate = null;
        if (this.etas != null && !this.etas.isEmpty()) {
            // A new formatter is built on every call because SimpleDateFormat instances are not
            // thread-safe.
            final SimpleDateFormat simpleDateFormat = new SimpleDateFormat(
                    "dd/MM/yyyy HH:mm:ss Z");
            try {
                theDate = simpleDateFormat.parse(this.etas.get(0).getDateTime());
            } catch (final ParseException e) {
                e.printStackTrace();
            }
        } else {
            theDate = new Date();
        }
        return theDate;
    }

    public ETA getEta() {
        // Throws IndexOutOfBoundsException when no ETA is set, unlike getEndpoint and getWaypoint,
        // which return null.
        return this.etas.get(0);
    }

    public void setEta(final ETA theEta) {
        // Only the first slot is touched: with [a, b], setEta(c) gives [c, b].
        if (this.etas.size() == 0) {
            this.etas.add(theEta);
        } else {
            this.etas.set(0, theEta);
        }
    }

    public List<ETA> getEtas() {
        return etas;
    }

    public void setEtas(List<ETA> etas) {
        this.etas = etas;
    }

    /**
     * The ETA time and its creation time are both written in the pattern that getEtaDate parses.
     * Feeding the result back through getEtaDate returns etaDate to the whole second, since
     * milliseconds are dropped.
     */
    public void setEta(final Date etaDate) {
        final Date now = new Date();
        final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss Z");
        final ETA eta = new ETA();
        eta.setDateTime(simpleDateFormat.format(etaDate));
        eta.setCreateDateTime(simpleDateFormat.format(now));
        this.setEta(eta);
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public TripPoint getStartPoint() {
        return startPoint;
    }

    public void setStartPoint(TripPoint startPoint) {
        this.startPoint = startPoint;
    }

    public List<TripPoint> getDestinationPoints() {
        return destinationPoints;
    }

    public void setDestinationPoints(List<TripPoint> destinationPoints) {
        this.destinationPoints = destinationPoints;
    }

    public void setEndpoint(final TripPoint theEndpoint) {
        // Uses the same replace-first rule as setEta, so later destinations stay as they are.
        if (this.destinationPoints.size() == 0) {
            this.destinationPoints.add(theEndpoint);
        } else {
            this.destinationPoints.set(0, theEndpoint);
        }
    }

    public TripPoint getEndpoint() {
        return this.destinationPoints.size() > 0 ? this.destinationPoints.get(0) : null;
    }

    /**
     * Returns the last destination, or null when the list is null or empty. With one destination
     * it returns the same point as getEndpoint.
     */
    public TripPoint getLastEndPoint() {
        TripPoint point = null;
        if (this.destinationPoints != null && this.destinationPoints.size() > 0) {
            point = this.destinationPoints.get(this.destinationPoints.size() - 1);
        }
        return point;
    }

    public List<TripPoint> getWaypoints() {
        return waypoints;
    }

    public void setWaypoints(List<TripPoint> waypoints) {
        this.waypoints = waypoints;
    }

    public void setWaypoint(final TripPoint theWaypoint) {
        // Uses the same replace-first rule: with waypoints [w1, w2], setWaypoint(w3) gives [w3,
        // w2].
        if (this.waypoints.size() == 0) {
            this.waypoints.add(theWaypoint);
        } else {
            this.waypoints.set(0, theWaypoint);
        }
    }

    public TripPoint getWaypoint() {
        return this.waypoints.size() == 0 ? null : this.waypoints.get(0);
    }

    public String getSmsOffered() {
        return smsOffered;
    }

    public void setSmsOffered(String smsOffered) {
        this.smsOffered = smsOffered;
    }

    public void setChecklist(VesselChecklist checklist) {
        this.checklist = checklist;
    }
}
