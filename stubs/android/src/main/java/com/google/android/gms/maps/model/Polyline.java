// Stand-in for Google Play services maps (com.google.android.gms.maps.model.Polyline): a line kept by the
// stand-in GoogleMap, which draws it.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Polyline {

    private final Collection<Polyline> owner;
    private final Runnable onChange;
    private final List<LatLng> points;
    /**
     * Width and colour are fixed once made; the Maps Polyline can also change them with setWidth
     * and setColor.
     */
    private final float width;
    private final int color;
    private float zIndex;
    private boolean visible;
    private boolean clickable;

    /**
     * Made by GoogleMap.addPolyline: owner is the map's polyline list, onChange redraws the map.
     */
    public Polyline(PolylineOptions options, Collection<Polyline> owner, Runnable onChange) {
        // The options' geodesic flag is dropped here, though the Maps Polyline keeps it.
        this.owner = owner;
        this.onChange = onChange;
        this.points = new ArrayList<LatLng>(options.getPoints());
        this.width = options.getWidth();
        this.color = options.getColor();
        this.zIndex = options.getZIndex();
        this.visible = options.isVisible();
        this.clickable = options.isClickable();
    }

    public List<LatLng> getPoints() {
        return new ArrayList<LatLng>(points);
    }

    public float getWidth() {
        return width;
    }

    public int getColor() {
        return color;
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
