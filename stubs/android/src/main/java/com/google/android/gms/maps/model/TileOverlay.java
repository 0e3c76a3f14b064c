// Stand-in for Google Play services maps (com.google.android.gms.maps.model.TileOverlay): kept by the
// stand-in GoogleMap with its TileProvider, whose tiles the stand-in map view draws while it is visible.
package com.google.android.gms.maps.model;

import java.util.Collection;

public final class TileOverlay {

    private final Collection<TileOverlay> owner;
    private final TileProvider tileProvider;
    private boolean visible = true;

    /**
     * Made by GoogleMap.addTileOverlay: owner is the map's overlay list.
     */
    public TileOverlay(TileOverlayOptions options, Collection<TileOverlay> owner) {
        this.owner = owner;
        this.tileProvider = options.getTileProvider();
    }

    public TileProvider getTileProvider() {
        return tileProvider;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void remove() {
        owner.remove(this);
    }
}
