// Stand-in for Google Play services maps (com.google.android.gms.maps.CameraUpdateFactory).
package com.google.android.gms.maps;

import android.content.res.Resources;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    /**
     * Every clamp uses these fixed limits, whereas the real map's maximum zoom depends on the
     * place and the map type.
     */
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private CameraUpdateFactory() {
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition(latLng, clampZoom(zoom), current.tilt, current.bearing);
            }
        });
    }

    public static CameraUpdate zoomTo(final float zoom) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition(current.target, clampZoom(zoom), current.tilt, current.bearing);
            }
        });
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height) {
                return new CameraPosition(cameraPosition.target, clampZoom(cameraPosition.zoom), cameraPosition.tilt, cameraPosition.bearing);
            }
        });
    }

    /**
     * Centres the bounds and picks the largest zoom at which they fit inside the map less the
     * padding. Before the map view has a size, a 256 dp square is assumed.
     */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(CameraPosition current, int width, int height) {
                // The real update fails with IllegalStateException when the map has no size yet;
                // this stub instead fits the bounds into a 256 dp square.
                if (width == 0 || height == 0) {
                    width = height = (int) (256 * Resources.getSystem().getDisplayMetrics().density);
                }
                double west = Projection.worldX(bounds.southwest.longitude);
                double east = Projection.worldX(bounds.northeast.longitude);
                double north = Projection.worldY(bounds.northeast.latitude);
                double south = Projection.worldY(bounds.southwest.latitude);
                LatLng center = new LatLng(Projection.latitudeOf((north + south) / 2),
                        Projection.longitudeOf((west + east) / 2));
                double base = Projection.worldSize(0f);
                double spanX = Math.max((east - west) * base, 1e-9);
                double spanY = Math.max((south - north) * base, 1e-9);
                double fitX = Math.max(width - 2 * padding, 1) / spanX;
                double fitY = Math.max(height - 2 * padding, 1) / spanY;
                float zoom = (float) (Math.log(Math.min(fitX, fitY)) / Math.log(2));
                return new CameraPosition(center, clampZoom(zoom), current.tilt, current.bearing);
            }
        });
    }
}
