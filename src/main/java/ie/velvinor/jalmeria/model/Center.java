/*
 * A mutable bean holding the centre latitude, longitude and radius of a broadcast area, with one
 * getter and setter per field; implementing Serializable lets instances be written with Java
 * serialization.
 */
package ie.velvinor.jalmeria.model;

import java.io.Serializable;

/**
 * The middle and radius of the area a broadcast is meant for.
 */
public class Center implements Serializable {

    private double latitude;
    private double longitude;
    private double radius;

    public double getLatitude() {
        return this.latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return this.longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public double getRadius() {
        return this.radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }
}
