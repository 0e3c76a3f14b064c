/*
 * Supplies Google Maps tiles fetched over HTTP with OkHttp, optionally through a disk cache in a
 * private app directory. The constructor reads the tile URL pattern, zoom bounds and cache flag
 * from resources, replaces the shared static client while keeping any earlier cache, then decides
 * whether to clear that cache. When a Mapbox metadata URL is set, that choice rests on the
 * tileset's modified value, checked in the background; otherwise it rests on a yearly refresh day.
 * getTile skips zooms outside the bounds, builds the URL with getTileUrl and returns NO_TILE on
 * any failure.
 */
package ie.velvinor.delphinus.tiles;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;
import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.jalmeria.mapbox.TilesetMetadata;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.springframework.http.HttpStatus;

import jalmeria.R;

/**
 * TileProvider that uses OkHttp caching for map tiles
 */
public class JalmeRiaMapTileProvider implements TileProvider {

    /**
     * Cache size in bytes: 10 x 1024 x 1024 = 10,485,760.
     */
    private static final int CACHE_SIZE = 10*1024*1024; // 10MB
    private static final String JALMERIA_TILE_RESPONSE_CACHE = "JalmeriaTileResponseCache";
    /**
     * Static and replaced by each new instance, so getTile on any instance uses the client built
     * by the newest constructor.
     */
    private static OkHttpClient okHttpClient;

    private int width;
    private int height;
    /**
     * A format pattern that getTileUrl fills with zoom, x and y.
     */
    private String tileServerUrl;
    /**
     * Inclusive bounds; getTile returns NO_TILE outside them.
     */
    private int minZoomLevelTileActivation;
    private int maxZoomLevelTileActivation;

    public JalmeRiaMapTileProvider(int width, int height) {
        this.width = width;
        this.height = height;
        tileServerUrl = DelphinusApplication.getContext().getString(R.string.altMapTileServerUrl);
        minZoomLevelTileActivation = DelphinusApplication.getContext().getResources().getInteger(R.integer.minZoomLevelTileActivation);
        maxZoomLevelTileActivation = DelphinusApplication.getContext().getResources().getInteger(R.integer.maxZoomLevelTileActivation);

        // empty when Mapbox is not in use
        final String mapboxTilesetMetaDataUrl = DelphinusApplication.getContext().getString(R.string.mapboxTilesetMetaDataUrl);

        // Read before the client is replaced, so a new instance keeps the earlier Cache object
        // instead of opening another one on the same directory.
        final Cache existingCache = okHttpClient != null ? okHttpClient.getCache() : null;
        okHttpClient = new OkHttpClient();

        // don't use the cache if not enabled in resources
        boolean mapCacheEnabled = DelphinusApplication.getContext().getResources().getBoolean(R.bool.mapCacheEnabled);

        // With caching off, the new client has no cache and neither eviction check runs.
        if (mapCacheEnabled) {
            // create the cache
            final Cache cache = existingCache != null ? existingCache : new Cache(DelphinusApplication.getContext().getDir(
                    JALMERIA_TILE_RESPONSE_CACHE, Context.MODE_PRIVATE), JalmeRiaMapTileProvider.CACHE_SIZE);

            okHttpClient.setCache(cache);

            // If we are using mapbox, perform a check for modified date on first instantiation of this provider.
            if (!TextUtils.isEmpty(mapboxTilesetMetaDataUrl)) {
                // Runs in the background and delivers its result to executeAction; both error
                // callbacks do nothing, so a failed metadata fetch leaves the cache as it is.
                new DelphinusRoboAsyncTask<TilesetMetadata>(DelphinusApplication.getContext(), new PostActionCommand<TilesetMetadata>() {
                    @Override
                    public void onError(String message) {

                    }

                    @Override
                    public void onError(HttpStatus statusCode, String responseBody) {

                    }

                    @Override
                    public void executeAction(TilesetMetadata theResponse) {
                        if (theResponse != null) {
                            AppPreferences appPreferences = AppPreferences.getInstance();
                            // Evicts only when the tileset's modified value is greater than the
                            // stored one, then stores it, so a later check with the same value
                            // does nothing; the value is stored even if eviction throws.
                            if (theResponse.getModified() > appPreferences.getTilesetModified()) {
                                try {
                                    cache.evictAll();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                appPreferences.setTilesetModified(theResponse.getModified());
                            }
                        }
                    }
                }) {

                    @Override
                    public TilesetMetadata doCall() {
                        // serviceClient comes from the DelphinusRoboAsyncTask base.
                        return serviceClient.getTilesetMetadata(mapboxTilesetMetaDataUrl);
                    }
                }.execute();
            } else { // If we are using a simple tile server, just evict the cache when it comes to the configured date
                // the cache refresh date set in resources, in the format "dd-MM"
                final String mapCacheRefreshDate = DelphinusApplication.getContext().getString(R.string.mapCacheRefreshDate);

                // the MAP_CACHE_REFRESH_DATE preference value is in "dd-MM-yyyy" format
                AppPreferences appPreferences = AppPreferences.getInstance();

                // An empty refresh date turns off this date-based eviction.
                if (!TextUtils.isEmpty(mapCacheRefreshDate)) {
                    SimpleDateFormat simpleDateFormat1 = new SimpleDateFormat("dd-MM");
                    SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("dd-MM-yyyy");

                    try {
                        // parse the refresh day/month
                        Date refreshDate = simpleDateFormat1.parse(mapCacheRefreshDate);
                        Calendar refreshCal = Calendar.getInstance();
                        refreshCal.setTime(refreshDate);

                        Date now = new Date();
                        Calendar nowCal = Calendar.getInstance();
                        nowCal.setTime(now);

                        // see if we are on the cache refresh date, then purge the cache if it hasn't been purged today
                        if (refreshCal.get(Calendar.DAY_OF_MONTH) == nowCal.get(Calendar.DAY_OF_MONTH) &&
                                refreshCal.get(Calendar.MONTH) == nowCal.get(Calendar.MONTH)) {
                            // if the preferences not been updated since the refresh date then delete cache
                            if (!simpleDateFormat2.format(now).equals(appPreferences.getString("jalmeria.MAP_CACHE_REFRESH_DATE"))) {
                                cache.evictAll();
                                appPreferences.put("jalmeria.MAP_CACHE_REFRESH_DATE", simpleDateFormat2.format(now));
                            }
                        }
                    } catch (Exception ex) {
                        // An unparseable refresh date, or any error while evicting, is printed and
                        // the cache is kept.
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    public URL getTileUrl(int x, int y, int zoom) {
        String tileImageUrlPattern = null;
        try {
            // Arguments go in zoom, x, y order, so the pattern's placeholders must follow that
            // order.
            tileImageUrlPattern = String.format(tileServerUrl, zoom, x, y);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            return new URL(tileImageUrlPattern);
        } catch (MalformedURLException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Gets the tile image from the URL returned by {@link #getTileUrl(int, int, int)}.
     */
    public final Tile getTile(int x, int y, int zoom) {
        // only fetch tiles within the zoom levels configured in resources
        Tile tile = NO_TILE;
        // Outside the bounds no request is made.
        if (zoom < minZoomLevelTileActivation || zoom > maxZoomLevelTileActivation) {
            return tile;
        } else {
            URL url = getTileUrl(x, y, zoom);
            if (url == null) {
                return tile;
            }
            try {
                Request request = new Request.Builder().url(url).build();
                Response response = okHttpClient.newCall(request).execute();
                try {
                    // A response that is not successful, such as a 404, gives NO_TILE; the finally
                    // block still closes the body.
                    if (!response.isSuccessful()) {
                        return tile;
                    }
                    // Reads the whole body into memory; width and height are the tile's pixel size
                    // given at construction.
                    tile = new Tile(width, height, toByteArray(response.body().byteStream()));
                } finally {
                    response.body().close();
                }
            } catch (Exception ex) {
                // A network or read failure gives NO_TILE instead of reaching the map.
                return tile;
            }
        }

        return tile;
    }

    private static byte[] toByteArray(InputStream tileInputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        writeOutTileStream(tileInputStream, byteArrayOutputStream);
        return byteArrayOutputStream.toByteArray();
    }

    private static long writeOutTileStream(InputStream in, OutputStream out) throws IOException {
        // Copies in 4096-byte chunks until read returns -1; toByteArray does not use the returned
        // count.
        final byte buffer[] = new byte[4096];
        long count = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
            count += n;
        }
        return count;
    }
}
