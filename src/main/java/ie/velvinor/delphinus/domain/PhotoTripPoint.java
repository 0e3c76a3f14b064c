/*
 * Turns a SinglePhotoPing into a TripPoint that also carries tilt, temperature, pressure and
 * humidity readings, comment, incident type, photo id and both timestamps. super(spp) copies the
 * base ping fields first. The inherited dateTime is then set to the photo's media time, while the
 * location fix time is kept apart in locationDateTime. filePath and clientVersion are not copied
 * and stay null until set.
 */
package ie.velvinor.delphinus.domain;

public class PhotoTripPoint extends TripPoint implements IPoint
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
    private String mediaDateTime;
    private String locationDateTime;

    /**
     * spp must not be null, since its getters are called without a check.
     */
    public PhotoTripPoint(SinglePhotoPing spp)
    {
        super(spp);
        tiltPitch = spp.getTiltPitch();
        tiltRoll = spp.getTiltRoll();
        tiltYaw = spp.getTiltYaw();
        temperature = spp.getTemperature();
        barometricPressure = spp.getBarometricPressure();
        humidity = spp.getHumidity();
        comment = spp.getComment();
        incidentType = spp.getIncidentType();
        photoId = spp.getPhotoId();
        mediaDateTime = spp.getMediaDateTime();
        // Replaces whatever dateTime super(spp) left with the media time, so this point is dated
        // by the photo. The SinglePhotoPing itself is dated by the location fix.
        dateTime = spp.getMediaDateTime();
        locationDateTime = spp.getLocationDateTime();
    }

    public String getTiltPitch()
    {
        return this.tiltPitch;
    }

    public void setTiltPitch(final String tiltPitch)
    {
        this.tiltPitch = tiltPitch;
    }

    public String getTiltRoll()
    {
        return tiltRoll;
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

    public String getLocationDateTime()
    {
        return locationDateTime;
    }

    public void setLocationDateTime(String locationDateTime)
    {
        this.locationDateTime = locationDateTime;
    }

    public String getMediaDateTime()
    {
        return mediaDateTime;
    }

    public void setMediaDateTime(String mediaDateTime)
    {
        this.mediaDateTime = mediaDateTime;
    }
}
