/*
 * A serializable broadcast record carrying a centre point, a message, a title and string
 * timestamps. Identity rests on _id alone: equals and hashCode ignore every other field, so a
 * refreshed copy of the same broadcast replaces the old one in a hash set.
 */
package ie.velvinor.jalmeria.model;

import java.io.Serializable;

/**
 * Serializing an instance also serializes its Center and MessageCentreMessage, which fails at
 * write time unless those types are serializable too.
 */
public class JalmeRiaBroadcast implements Serializable {

    private Center center;
    private String createdDateTime;
    private boolean expired;
    private String expiredDateTime;
    private String lastModifiedBy;
    private String lastModifiedDateTime;
    private MessageCentreMessage message;
    private String title;
    private String _id;

    public String get_id() {
        return this._id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public Center getCenter() {
        return this.center;
    }

    public void setCenter(Center center) {
        this.center = center;
    }

    public String getCreatedDateTime() {
        return this.createdDateTime;
    }

    public void setCreatedDateTime(String createdDateTime) {
        this.createdDateTime = createdDateTime;
    }

    public boolean isExpired() {
        return this.expired;
    }

    public void setExpired(boolean expired) {
        this.expired = expired;
    }

    public String getExpiredDateTime() {
        return this.expiredDateTime;
    }

    public void setExpiredDateTime(String expiredDateTime) {
        this.expiredDateTime = expiredDateTime;
    }

    public String getLastModifiedBy() {
        return this.lastModifiedBy;
    }

    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    public String getLastModifiedDateTime() {
        return this.lastModifiedDateTime;
    }

    public void setLastModifiedDateTime(String lastModifiedDateTime) {
        this.lastModifiedDateTime = lastModifiedDateTime;
    }

    public MessageCentreMessage getMessage() {
        return this.message;
    }

    public void setMessage(MessageCentreMessage message) {
        this.message = message;
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Geofenced requires a centre with a strictly positive latitude. A centre at latitude 0.0, or
     * at any southern latitude such as -33.9, reports false.
     */
    public boolean isGeofenced() {
        return this.center != null && this.center.getLatitude() > 0.0d;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass() rather than using instanceof means a subclass instance never equals
        // a plain JalmeRiaBroadcast.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        JalmeRiaBroadcast that = (JalmeRiaBroadcast) o;
        // Two broadcasts that both lack an _id compare equal, so such records collapse into one
        // entry in a hash set.
        if (this._id != null) {
            return this._id.equals(that._id);
        }
        return that._id == null;
    }

    @Override
    public int hashCode() {
        // Matches equals: a null _id hashes to 0, the same value every other null-id instance
        // gets.
        return this._id != null ? this._id.hashCode() : 0;
    }
}
