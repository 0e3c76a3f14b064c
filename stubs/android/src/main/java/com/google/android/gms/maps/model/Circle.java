// Stand-in for Google Play services maps (com.google.android.gms.maps.model.Circle): a circle kept by the
// stand-in GoogleMap, which draws it.
package com.google.android.gms.maps.model;

public final class Circle {

    private final LatLng center;
    private final double radius;
    private final float strokeWidth;
    private final int strokeColor;
    private final int fillColor;

    /**
     * Made by GoogleMap.addCircle; the app never changes or removes one (GoogleMap.clear does).
     */
    public Circle(CircleOptions options) {
        this.center = options.getCenter();
        this.radius = options.getRadius();
        this.strokeWidth = options.getStrokeWidth();
        this.strokeColor = options.getStrokeColor();
        this.fillColor = options.getFillColor();
    }

    public LatLng getCenter() {
        return center;
    }

    /**
     * In metres.
     */
    public double getRadius() {
        return radius;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
    }
}
