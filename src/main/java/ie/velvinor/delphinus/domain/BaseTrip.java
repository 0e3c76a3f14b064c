/*
 * Base class for trip records. It holds identifiers, vessel details, the client version, start and
 * end times as strings, a status string, device diagnostics, a trip mode, emergency numbers and a
 * trip token, each reached through plain getters and setters. Most fields are protected so that
 * subclasses can read them directly. mode, emergencyNumbers and tripToken are private and can be
 * reached only through their accessors. Two accessor pairs, client device and diagnostics, read
 * and write the same field.
 */
package ie.velvinor.delphinus.domain;

import ie.velvinor.delphinus.util.DeviceDiagnostics;

import java.util.List;

public abstract class BaseTrip {
    protected String _id;
    protected String tripId;
    protected String userId;
    protected String vesselName;
    protected String vesselReferenceId;
    protected String clientVersion;
    /**
     * Kept as text, and this class does no parsing or format checking on start or end times.
     */
    protected String startDateTime;
    protected String endDateTime;
    protected String status;
    /**
     * Backs both getClientDevice/setClientDevice and getDiagnostics/setDiagnostics, so a write
     * through either pair is seen by both.
     */
    protected DeviceDiagnostics clientDevice;

    private TripMode mode;
    /**
     * The setter stores the given reference, so the caller's list and this trip share one
     * instance.
     */
    private List<EmergencyNumberResponse> emergencyNumbers;

    private String tripToken;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getTripId() {
        return tripId;
    }

    public void setTripId(String tripId) {
        this.tripId = tripId;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getVesselName() {
        return vesselName;
    }

    public void setVesselName(String vesselName) {
        this.vesselName = vesselName;
    }

    public String getStartDateTime() {
        return startDateTime;
    }

    public void setStartDateTime(String startDateTime) {
        this.startDateTime = startDateTime;
    }

    public String getVesselReferenceId() {
        return vesselReferenceId;
    }

    public void setVesselReferenceId(String vesselReferenceId) {
        this.vesselReferenceId = vesselReferenceId;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public DeviceDiagnostics getClientDevice() {
        return clientDevice;
    }

    public void setClientDevice(DeviceDiagnostics clientDevice) {
        this.clientDevice = clientDevice;
    }

    /**
     * Alias of getClientDevice over the same field.
     */
    public DeviceDiagnostics getDiagnostics() {
        return clientDevice;
    }

    public void setDiagnostics(DeviceDiagnostics diagnostics) {
        this.clientDevice = diagnostics;
    }

    public void setEmergencyNumbers(List<EmergencyNumberResponse> emergencyNumbers) {
        this.emergencyNumbers = emergencyNumbers;
    }

    public List<EmergencyNumberResponse> getEmergencyNumbers() {
        return emergencyNumbers;
    }

    public String getEndDateTime() {
        return endDateTime;
    }

    public void setEndDateTime(String endDateTime) {
        this.endDateTime = endDateTime;
    }

    public TripMode getMode() {
        return mode;
    }

    public void setMode(TripMode mode) {
        this.mode = mode;
    }

    public String getTripToken() {
        return tripToken;
    }

    public void setTripToken(String tripToken) {
        this.tripToken = tripToken;
    }
}
