// Stand-in for Google Play services maps (com.google.android.gms.maps.model.Polygon): an area kept by the
// stand-in GoogleMap, which draws it.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polygon {

    private final Collection<Polygon> owner;
    private final Runnable onChange;
    private final List<LatLng> points;
    private final List<List<LatLng>> holes;
    private final float strokeWidth;
    private final int strokeColor;
    private final int fillColor;
    private float zIndex;
    private boolean visible;
    private boolean clickable;

    /**
     * Made by GoogleMap.addPolygon: owner is the map's polygon list, onChange redraws the map.
     */
    public Polygon(PolygonOptions options, Collection<Polygon> owner, Runnable onChange) {
        this.owner = owner;
        this.onChange = onChange;
        // Geodesic from the options is dropped, and stroke width, colours, points and holes cannot
        // change after construction, though the real Polygon has setters for each; clickable is
        // stored but has no getter.
        this.points = new ArrayList<LatLng>(options.getPoints());
        this.holes = new ArrayList<List<LatLng>>(options.getHoles());
        this.strokeWidth = options.getStrokeWidth();
        this.strokeColor = options.getStrokeColor();
        this.fillColor = options.getFillColor();
        this.zIndex = options.getZIndex();
        this.visible = options.isVisible();
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public List<List<LatLng>> getHoles() {
        return new ArrayList<List<LatLng>>(holes);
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

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
        onChange.run();
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        onChange.run();
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    public void remove() {
        owner.remove(this);
        onChange.run();
    }
}
