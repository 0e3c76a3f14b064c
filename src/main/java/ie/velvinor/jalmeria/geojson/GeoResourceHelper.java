/*
 * Decides which regional raw resource applies to a location and can parse such a resource into
 * GeoJSON features. The zones file is parsed once into polygons. A location is then tested against
 * each polygon in order, and the first match names the regional prefix used to find
 * "<prefix>_<resource>" among raw resources. If no polygon matches, the app's own client acronym
 * is used as the prefix instead. The matched prefix is kept in zoneInScope, so zoneInScopeIsClient
 * reflects the most recent lookup.
 */
package ie.velvinor.jalmeria.geojson;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.geojson.GeoJsonFeature;
import com.google.maps.android.geojson.GeoJsonPolygon;

import ie.velvinor.delphinus.DelphinusApplication;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import jalmeria.R;

public class GeoResourceHelper
{

    /**
     * Position matters: the feature at index i in the zones file is taken to be the region of
     * CLIENTS[i].
     */
    private static final String[] CLIENTS =
            {
                    "ISA",
                    "RYA",
                    "KNRM",
                    "RS",
                    "DGZRS",
                    "SASEMAR",
                    "FLBI",
            };

    /**
     * Parsed lazily on the first lookup and reused for later ones.
     */
    private List<GeoJsonFeature> zones;
    private final String clientAcronym;
    /**
     * Lowercase prefix chosen by the latest getGeoResource call; null until one runs.
     */
    private String zoneInScope;

    public GeoResourceHelper()
    {
        this.clientAcronym = DelphinusApplication.getContext().getResources().getString(R.string.clientNameAcronym).toLowerCase();
    }

    public interface IOnGeoResourceLoadedCallback
    {
        void onResourceLoaded(List<GeoJsonFeature> resource);
    }

    public void geoResourceFromLocation(final Location locationToMatch, final String resource, IOnGeoResourceLoadedCallback onGeoResourceLoadedCallback)
    {
        // The callback is invoked on the calling thread, and it gets null if the resource could
        // not be read or parsed.
        int geoResource = getGeoResource(locationToMatch, resource);

        onGeoResourceLoadedCallback.onResourceLoaded(getFeatures(geoResource));
    }

    public int getGeoResource(final LatLng locationToMatch, final String resource)
    {
        // Wraps the LatLng in a Location so both overloads share one matching path.
        Location location = new Location("Tmp JalmeRia Location");
        location.setLatitude(locationToMatch.latitude);
        location.setLongitude(locationToMatch.longitude);

        return getGeoResource(location, resource);
    }

    private List<GeoJsonFeature> getFeatures(final int geoJsonResource)
    {
        GeoJsonParser geoJsonParser;
        // Stays null when reading or parsing fails, and that null goes back to the caller.
        List<GeoJsonFeature> zones = null;

        try
        {
            geoJsonParser = new GeoJsonParser(new JSONObject(resourceToString(geoJsonResource)));
            zones = geoJsonParser.getFeatures();
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return zones;
    }

    private String resourceToString(final int resource)
    {
        String RawString = null;
        try (InputStream inputStream = DelphinusApplication.getContext().getResources().openRawResource(resource))
        {
            // Sizes the buffer from available() and fills it with one read call.
            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            // Bytes are decoded with the platform default charset.
            RawString = new String(buffer);
        } catch (Exception e)
        {
            e.printStackTrace();
        }

        return RawString;
    }

    public int getGeoResource(Location locationToMatch, String resource)
    {
        // Sentinel meaning no zone matched yet; it decides whether the fallback below runs.
        int resourceId = -9999;
        if (zones == null)
        {
            String zonesRaw = resourceToString(R.raw.zones);

            GeoJsonParser geoJsonParser;

            try
            {
                geoJsonParser = new GeoJsonParser(new JSONObject(zonesRaw));
                zones = geoJsonParser.getFeatures();
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        // The first containing polygon wins, so overlapping zones resolve to the earlier index.
        for (int i = 0; i < zones.size(); i++)
        {
            GeoJsonFeature geoJsonFeature = zones.get(i);
            GeoJsonPolygon geoJsonPolygon = (GeoJsonPolygon) geoJsonFeature.getGeometry();
            // Only the outer ring is tested, with geodesic edges, so holes in a polygon are
            // ignored.
            boolean contains = PolyUtil.containsLocation(new LatLng(locationToMatch.getLatitude(), locationToMatch.getLongitude()), (List<LatLng>) geoJsonPolygon.getCoordinates().get(0), true);
            if (contains)
            {
                zoneInScope = CLIENTS[i].toLowerCase();
                // For example, a match on index 1 with resource "contacts" looks up the raw name
                // rya_contacts.
                resourceId = DelphinusApplication.getResourceIdentifier(CLIENTS[i].toLowerCase() + "_" + resource, "raw");
                break;
            }
        }

        // Falling back to the app's acronym means a location outside every zone still gets a
        // resource name.
        if (resourceId == -9999)
        {
            zoneInScope = this.clientAcronym.toLowerCase();
            resourceId = DelphinusApplication.getResourceIdentifier(this.clientAcronym.toLowerCase() + "_" + resource, "raw");
        }

        return resourceId;
    }

    public boolean zoneInScopeIsClient() {
        // True when no zone matched, or when the matched zone's prefix equals the app's own
        // acronym.
        return this.clientAcronym.toLowerCase().equals(zoneInScope);
    }
}
