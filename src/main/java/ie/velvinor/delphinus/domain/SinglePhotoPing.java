/*
 * Records a ping taken with a photo. Besides the SinglePing fields it keeps tilt, temperature,
 * pressure and humidity readings, an incident type, a comment, a photo id and path, the client
 * version and two timestamps. The full constructor reads the sensor values from static fields of
 * DelphinusSensorStateListener when it runs, so they are whatever that listener last stored, not
 * passed-in values. PhotoTripPoint copies most of these fields.
 */
package ie.velvinor.delphinus.domain;

import android.location.Location;

import ie.velvinor.delphinus.listeners.DelphinusSensorStateListener;
import ie.velvinor.delphinus.util.DateTimeFormatter;

import java.util.Date;

public class SinglePhotoPing extends SinglePing
{
    private String tiltPitch;
    private String tiltRoll;
    private String tiltYaw;
    private String temperature;
    private String barometricPressure;
    private String humidity;
    private String comment;
    private String incidentType;
    private String photoId;
    private String filePath;
    private String clientVersion;
    private String mediaDateTime; // this is the picture date time
    private String locationDateTime;

    /**
     * Takes networkName before transId but passes transId before networkName to super. Comment,
     * photoId and filePath are not set here.
     */
    public SinglePhotoPing(Location location, String tripId, float batteryLevel, String networkName, String transId, int signalStrength, String incidentType, String clientVersion, String mdt)
    {
        super(location, tripId, batteryLevel, transId, networkName, signalStrength);
        this.clientVersion = clientVersion;
        tiltPitch = DelphinusSensorStateListener.pitch;
        tiltRoll = DelphinusSensorStateListener.roll;
        tiltYaw = DelphinusSensorStateListener.yaw;
        temperature = DelphinusSensorStateListener.temperature;
        barometricPressure = DelphinusSensorStateListener.pressure;
        humidity = DelphinusSensorStateListener.humidity;
        this.incidentType = incidentType;
        // With a null location, locationDateTime stays null and setDateTime below also receives
        // null. mediaDateTime is still taken from mdt.
        if (location != null) {
            this.locationDateTime = DateTimeFormatter.formatDate(new Date(location.getTime()));
        }
        this.mediaDateTime = mdt;
        // The base date-time is the location fix time, not the picture time held in mediaDateTime.
        this.setDateTime(locationDateTime);
    }

    /**
     * Leaves every field null, to be filled through setters.
     */
    public SinglePhotoPing()
    {
    }

    public String getTiltPitch()
    {
        return tiltPitch;
    }

    public void setTiltPitch(String tiltPitch)
    {
        this.tiltPitch = tiltPitch;
    }

    public String getTiltRoll()
    {
        return this.tiltRoll;
    }

    public void setTiltRoll(String tiltRoll)
    {
        this.tiltRoll = tiltRoll;
    }

    public String getTiltYaw()
    {
        return tiltYaw;
    }

    public void setTiltYaw(String tiltYaw)
    {
        this.tiltYaw = tiltYaw;
    }

    public String getTemperature()
    {
        return temperature;
    }

    public void setTemperature(String temperature)
    {
        this.temperature = temperature;
    }

    public String getBarometricPressure()
    {
        return barometricPressure;
    }

    public void setBarometricPressure(String barometricPressure)
    {
        this.barometricPressure = barometricPressure;
    }

    public String getHumidity()
    {
        return humidity;
    }

    public void setHumidity(String humidity)
    {
        this.humidity = humidity;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment(String comment)
    {
        this.comment = comment;
    }

    public String getIncidentType()
    {
        return incidentType;
    }

    public void setIncidentType(String incidentType)
    {
        this.incidentType = incidentType;
    }

    public String getPhotoId()
    {
        return photoId;
    }

    public void setPhotoId(String photoId)
    {
        this.photoId = photoId;
    }

    public String getFilePath()
    {
        return filePath;
    }

    public void setFilePath(String filePath)
    {
        this.filePath = filePath;
    }

    public String getClientVersion()
    {
        return clientVersion;
    }

    public void setClientVersion(String clientVersion)
    {
        this.clientVersion = clientVersion;
    }

    public void setMediaDateTime(String mediaDateTime) {
        this.mediaDateTime = mediaDateTime;
    }

    public String getMediaDateTime() {
        return this.mediaDateTime;
    }

    public String getLocationDateTime() {
        return this.locationDateTime;
    }

    public void setLocationDateTime(String locationDateTime) {
        this.locationDateTime = locationDateTime;
    }
}
