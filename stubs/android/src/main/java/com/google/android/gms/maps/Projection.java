// Stand-in for Google Play services maps (com.google.android.gms.maps.Projection): turns lat/lng into
// screen pixels of the stand-in map view with a plain Web Mercator projection (256 dp per tile, bearing
// and tilt ignored).
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {

    private final double centerX;
    private final double centerY;
    private final double worldSize;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height) {
        this.worldSize = worldSize(camera.zoom);
        this.centerX = worldX(camera.target.longitude) * worldSize;
        this.centerY = worldY(camera.target.latitude) * worldSize;
        this.width = width;
        this.height = height;
    }

    public Point toScreenLocation(LatLng location) {
        double x = worldX(location.longitude) * worldSize - centerX + width / 2.0;
        double y = worldY(location.latitude) * worldSize - centerY + height / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = (point.x - width / 2.0 + centerX) / worldSize;
        double y = (point.y - height / 2.0 + centerY) / worldSize;
        return new LatLng(latitudeOf(y), longitudeOf(x));
    }

    /**
     * Pixels across the whole world at this zoom.
     */
    static double worldSize(float zoom) {
        return 256.0 * Resources.getSystem().getDisplayMetrics().density * Math.pow(2.0, zoom);
    }

    /**
     * 0 at longitude -180, 1 at +180.
     */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /**
     * 0 at the top (north), 1 at the bottom (south).
     */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitudeOf(double worldX) {
        return worldX * 360.0 - 180.0;
    }

    static double latitudeOf(double worldY) {
        double n = Math.PI * (1 - 2 * worldY);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    /**
     * Screen pixels per metre at a latitude.
     */
    double pixelsPerMetre(double latitude) {
        return worldSize / (40075016.686 * Math.cos(Math.toRadians(latitude)));
    }
}
