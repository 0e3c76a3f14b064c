// Stand-in for Google Play services maps (com.google.android.gms.maps.model.BitmapDescriptor): an icon
// given as a drawable resource or a bitmap.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

    private final int resourceId;
    private final Bitmap bitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        this.resourceId = resourceId;
        this.bitmap = bitmap;
    }

    /**
     * The resource id, or 0 for a bitmap icon (lets tests see which pin a marker got).
     */
    public int getResourceId() {
        return resourceId;
    }

    /**
     * The bitmap icon, or null for a resource icon.
     */
    public Bitmap getBitmap() {
        return bitmap;
    }
}
