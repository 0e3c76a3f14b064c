/*
 * A latitude and longitude pair set only in the constructor, e.g. new Loc(53.29, -6.13).
 */
package ie.velvinor.jalmeria.model;

public class Loc {

    private double lat;
    private double lng;

    public Loc(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }
}
