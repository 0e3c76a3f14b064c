package ie.velvinor.jalmeria.mapbox;

/**
 * Metadata of the chart tileset, as the tile server sends it (Gson).
 */
public class TilesetMetadata {

    /**
     * When the tileset last changed, in milliseconds since the epoch.
     */
    private long modified;

    public long getModified() {
        return modified;
    }
}
