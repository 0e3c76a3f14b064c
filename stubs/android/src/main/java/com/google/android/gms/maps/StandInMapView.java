// Part of the Google Play services maps stand-in (no such class in the real library): the view of
// SupportMapFragment. It draws a GoogleMap plainly (a coloured background with a tile grid, polygons,
// polylines, circles, markers and the open info window; the tiles of visible tile overlays are
// asked of their TileProvider on a background thread and drawn once they have come) and turns taps,
// long presses, drags and pinches into the map's listeners and camera moves.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

final class StandInMapView extends View {

    private final GoogleMap map;
    private final float density;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Map<Integer, Bitmap> resourceIcons = new HashMap<Integer, Bitmap>();
    private static final ExecutorService TILE_LOADER = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "stand-in map tiles");
            thread.setDaemon(true);
            return thread;
        }
    });
    /** "provider/zoom/x/y" to the tile's image; null while it is coming or when there is none. */
    private final Map<String, Bitmap> tiles = new HashMap<String, Bitmap>();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleGestureDetector;

    private Marker infoWindowMarker;
    private View infoWindowView;
    private final RectF infoWindowRect = new RectF();

    StandInMapView(Context context, GoogleMap map) {
        super(context);
        this.map = map;
        this.density = context.getResources().getDisplayMetrics().density;
        map.setView(this);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onTap(e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (StandInMapView.this.map.getOnMapLongClickListener() != null) {
                    StandInMapView.this.map.getOnMapLongClickListener().onMapLongClick(latLngAt(e.getX(), e.getY()));
                }
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                CameraPosition camera = StandInMapView.this.map.getCameraPosition();
                LatLng target = latLngAt(getWidth() / 2f + distanceX, getHeight() / 2f + distanceY);
                StandInMapView.this.map.moveCameraByUser(new CameraPosition(target, camera.zoom, camera.tilt, camera.bearing));
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoomBy(1f);
                return true;
            }
        });
        scaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy((float) (Math.log(detector.getScaleFactor()) / Math.log(2)));
                return true;
            }
        });
    }

    private void zoomBy(float amount) {
        CameraPosition camera = map.getCameraPosition();
        map.moveCameraByUser(new CameraPosition(camera.target, CameraUpdateFactory.clampZoom(camera.zoom + amount), camera.tilt, camera.bearing));
    }

    private LatLng latLngAt(float x, float y) {
        return map.getProjection().fromScreenLocation(new Point(Math.round(x), Math.round(y)));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Neither detector consults the map's UiSettings, so scrolling, pinching and double-tap
        // zoom work even where the real map would have those gestures turned off. Rotate and tilt
        // gestures are not recognised at all.
        boolean handled = scaleGestureDetector.onTouchEvent(event);
        handled = gestureDetector.onTouchEvent(event) || handled;
        return handled || super.onTouchEvent(event);
    }

    /**
     * As the real map: the info window first, then the topmost marker (its listener, else it opens
     * the info window and centres the camera), else a click on the map, which closes info windows.
     */
    private void onTap(float x, float y) {
        if (infoWindowMarker != null && infoWindowRect.contains(x, y)) {
            if (map.getOnInfoWindowClickListener() != null) {
                map.getOnInfoWindowClickListener().onInfoWindowClick(infoWindowMarker);
            }
            return;
        }
        List<Marker> markers = sortedMarkers();
        Collections.reverse(markers);
        for (Marker marker : markers) {
            if (marker.isVisible() && markerRect(marker).contains(x, y)) {
                boolean handled = map.getOnMarkerClickListener() != null && map.getOnMarkerClickListener().onMarkerClick(marker);
                if (!handled) {
                    marker.showInfoWindow();
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), map.getCameraPosition().zoom));
                }
                return;
            }
        }
        for (Marker marker : map.getMarkers()) {
            if (marker.isInfoWindowShown()) {
                marker.hideInfoWindow();
            }
        }
        if (map.getOnMapClickListener() != null) {
            map.getOnMapClickListener().onMapClick(latLngAt(x, y));
        }
    }

    private List<Marker> sortedMarkers() {
        List<Marker> markers = map.getMarkers();
        Collections.sort(markers, new Comparator<Marker>() {
            @Override
            public int compare(Marker a, Marker b) {
                return Float.compare(a.getZIndex(), b.getZIndex());
            }
        });
        return markers;
    }

    private Bitmap iconOf(Marker marker) {
        BitmapDescriptor icon = marker.getIcon();
        if (icon == null) {
            return null;
        }
        if (icon.getBitmap() != null) {
            return icon.getBitmap();
        }
        Bitmap bitmap = resourceIcons.get(icon.getResourceId());
        if (bitmap == null && !resourceIcons.containsKey(icon.getResourceId())) {
            try {
                Drawable drawable = getResources().getDrawable(icon.getResourceId());
                int w = Math.max(drawable.getIntrinsicWidth(), 1);
                int h = Math.max(drawable.getIntrinsicHeight(), 1);
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                drawable.setBounds(0, 0, w, h);
                drawable.draw(canvas);
            } catch (RuntimeException e) {
                bitmap = null;
            }
            resourceIcons.put(icon.getResourceId(), bitmap);
        }
        return bitmap;
    }

    private RectF markerRect(Marker marker) {
        Point point = map.getProjection().toScreenLocation(marker.getPosition());
        Bitmap icon = iconOf(marker);
        float w = icon != null ? icon.getWidth() : 24 * density;
        float h = icon != null ? icon.getHeight() : 38 * density;
        float left = point.x - marker.getAnchorU() * w;
        float top = point.y - marker.getAnchorV() * h;
        return new RectF(left, top, left + w, top + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Projection projection = map.getProjection();
        drawBackground(canvas, projection);
        drawTileOverlays(canvas, projection);
        // Shapes are drawn by kind: polygons, then polylines, then circles, each in the order
        // added. The real map orders these shapes by their z-index, which is not read here.
        for (Polygon polygon : map.getPolygons()) {
            if (polygon.isVisible()) {
                Path path = pathOf(polygon.getPoints(), projection, true);
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(polygon.getFillColor());
                canvas.drawPath(path, paint);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(polygon.getStrokeWidth());
                paint.setColor(polygon.getStrokeColor());
                canvas.drawPath(path, paint);
            }
        }
        for (Polyline polyline : map.getPolylines()) {
            if (polyline.isVisible()) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(polyline.getWidth());
                paint.setColor(polyline.getColor());
                canvas.drawPath(pathOf(polyline.getPoints(), projection, false), paint);
            }
        }
        for (Circle circle : map.getCircles()) {
            Point center = projection.toScreenLocation(circle.getCenter());
            float radius = (float) (circle.getRadius() * projection.pixelsPerMetre(circle.getCenter().latitude));
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(circle.getFillColor());
            canvas.drawCircle(center.x, center.y, radius, paint);
            if (circle.getStrokeWidth() > 0) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(circle.getStrokeWidth());
                paint.setColor(circle.getStrokeColor());
                canvas.drawCircle(center.x, center.y, radius, paint);
            }
        }
        Marker shown = null;
        for (Marker marker : sortedMarkers()) {
            if (!marker.isVisible()) {
                continue;
            }
            if (marker.isInfoWindowShown()) {
                shown = marker;
            }
            RectF rect = markerRect(marker);
            Bitmap icon = iconOf(marker);
            if (icon != null) {
                canvas.drawBitmap(icon, rect.left, rect.top, null);
            } else {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(0xffd93025);
                float r = rect.width() / 2;
                canvas.drawCircle(rect.centerX(), rect.top + r, r, paint);
                Path tip = new Path();
                tip.moveTo(rect.left + r * 0.3f, rect.top + r * 1.6f);
                tip.lineTo(rect.right - r * 0.3f, rect.top + r * 1.6f);
                tip.lineTo(rect.centerX(), rect.bottom);
                tip.close();
                canvas.drawPath(tip, paint);
            }
        }
        drawInfoWindow(canvas, shown);
    }

    private void drawBackground(Canvas canvas, Projection projection) {
        int type = map.getMapType();
        int colour;
        int lines;
        if (type == GoogleMap.MAP_TYPE_SATELLITE || type == GoogleMap.MAP_TYPE_HYBRID) {
            colour = 0xff1f3b4d;
            lines = 0x33ffffff;
        } else if (type == GoogleMap.MAP_TYPE_NONE) {
            colour = Color.WHITE;
            lines = 0x11000000;
        } else {
            colour = 0xffaadaff;
            lines = 0x22000000;
        }
        canvas.drawColor(colour);
        CameraPosition camera = map.getCameraPosition();
        double tileSize = Projection.worldSize(camera.zoom) / Math.pow(2, Math.floor(camera.zoom));
        Point origin = projection.toScreenLocation(new LatLng(Projection.latitudeOf(0), -180));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(lines);
        double startX = origin.x - Math.ceil(origin.x / tileSize) * tileSize;
        for (double x = startX; x < getWidth(); x += tileSize) {
            canvas.drawLine((float) x, 0, (float) x, getHeight(), paint);
        }
        double startY = origin.y - Math.ceil(origin.y / tileSize) * tileSize;
        for (double y = startY; y < getHeight(); y += tileSize) {
            canvas.drawLine(0, (float) y, getWidth(), (float) y, paint);
        }
    }

    /**
     * The tiles at the whole zoom below the camera's that cover the view, over the background.
     */
    private void drawTileOverlays(Canvas canvas, Projection projection) {
        CameraPosition camera = map.getCameraPosition();
        int zoom = (int) Math.floor(camera.zoom);
        int count = 1 << zoom;
        double tileSize = Projection.worldSize(camera.zoom) / count;
        Point origin = projection.toScreenLocation(new LatLng(Projection.latitudeOf(0), -180));
        int firstX = (int) Math.floor(-origin.x / tileSize);
        int firstY = Math.max(0, (int) Math.floor(-origin.y / tileSize));
        for (TileOverlay overlay : map.getTileOverlays()) {
            for (int y = firstY; overlay.isVisible() && y < count && origin.y + y * tileSize < getHeight(); y++) {
                for (int x = firstX; origin.x + x * tileSize < getWidth(); x++) {
                    Bitmap tile = tile(overlay.getTileProvider(), Math.floorMod(x, count), y, zoom);
                    if (tile != null) {
                        float left = (float) (origin.x + x * tileSize);
                        float top = (float) (origin.y + y * tileSize);
                        canvas.drawBitmap(tile, null, new RectF(left, top, left + (float) tileSize, top + (float) tileSize), null);
                    }
                }
            }
        }
    }

    private Bitmap tile(final TileProvider provider, final int x, final int y, final int zoom) {
        final String key = System.identityHashCode(provider) + "/" + zoom + "/" + x + "/" + y;
        if (!tiles.containsKey(key)) {
            tiles.put(key, null);
            TILE_LOADER.execute(new Runnable() {
                @Override
                public void run() {
                    Tile tile = provider.getTile(x, y, zoom);
                    final Bitmap bitmap = tile != null && tile.data != null ? BitmapFactory.decodeByteArray(tile.data, 0, tile.data.length) : null;
                    // A tile that comes back null, without data or undecodable leaves its key
                    // mapped to null, so it is never asked for again while this view lives. The
                    // real map treats a null tile as not yet available and asks for it again
                    // later.
                    if (bitmap != null) {
                        post(new Runnable() {
                            @Override
                            public void run() {
                                tiles.put(key, bitmap);
                                invalidate();
                            }
                        });
                    }
                }
            });
        }
        return tiles.get(key);
    }

    private static Path pathOf(List<LatLng> points, Projection projection, boolean close) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            Point point = projection.toScreenLocation(points.get(i));
            if (i == 0) {
                path.moveTo(point.x, point.y);
            } else {
                path.lineTo(point.x, point.y);
            }
        }
        if (close) {
            path.close();
        }
        return path;
    }

    /**
     * The adapter's window, else its contents on a white box, else title and snippet; the view is
     * made once per opening, like the real map's snapshot.
     */
    private void drawInfoWindow(Canvas canvas, Marker marker) {
        if (marker != infoWindowMarker) {
            infoWindowMarker = marker;
            infoWindowView = null;
            boolean framed = true;
            if (marker != null) {
                GoogleMap.InfoWindowAdapter adapter = map.getInfoWindowAdapter();
                View view = adapter != null ? adapter.getInfoWindow(marker) : null;
                if (view != null) {
                    framed = false;
                } else {
                    view = adapter != null ? adapter.getInfoContents(marker) : null;
                }
                if (view == null && (marker.getTitle() != null || marker.getSnippet() != null)) {
                    TextView text = new TextView(getContext());
                    text.setTextColor(Color.BLACK);
                    text.setText(marker.getTitle() != null ? marker.getTitle() + (marker.getSnippet() != null ? "\n" + marker.getSnippet() : "") : marker.getSnippet());
                    view = text;
                }
                if (view != null) {
                    view.measure(MeasureSpec.makeMeasureSpec(Math.max(getWidth(), 1), MeasureSpec.AT_MOST),
                            MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                    view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
                    view.setTag(framed ? Boolean.TRUE : null);
                }
                infoWindowView = view;
            }
        }
        if (infoWindowView == null) {
            return;
        }
        RectF markerRect = markerRect(marker);
        float pad = infoWindowView.getTag() == Boolean.TRUE ? 8 * density : 0;
        float w = infoWindowView.getWidth() + 2 * pad;
        float h = infoWindowView.getHeight() + 2 * pad;
        infoWindowRect.set(markerRect.centerX() - w / 2, markerRect.top - h, markerRect.centerX() + w / 2, markerRect.top);
        if (pad > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawRoundRect(infoWindowRect, pad, pad, paint);
        }
        canvas.save();
        canvas.translate(infoWindowRect.left + pad, infoWindowRect.top + pad);
        infoWindowView.draw(canvas);
        canvas.restore();
    }
}
