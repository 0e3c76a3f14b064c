// Stand-in for Google Play services maps (com.google.android.gms.maps.model.TileProvider).
package com.google.android.gms.maps.model;

public interface TileProvider {

    /**
     * Returned when there is no tile for a place.
     */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
