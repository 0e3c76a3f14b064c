/*
 * Keeps a Google map in step with the pings of the active trip. Each renderTrip call loads the
 * trip and its pings off the UI thread, then the result callback draws or extends the route. The
 * presenter remembers how many pings it has already plotted, so later calls append only the new
 * tail to two stacked polylines, move the current-position marker and add accuracy markers for the
 * new points. Accuracy markers are thinned by on-screen pixel distance, and a camera listener
 * reruns that thinning whenever the zoom changes. The map, DAO, trip id and mode must be set
 * before renderTrip, and detach drops the view.
 */
package ie.velvinor.delphinus.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RadioButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.BaseTrip;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.TripPoint;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.jalmeria.widget.JalmeRiaMapLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.springframework.http.HttpStatus;

import jalmeria.R;

public class ActiveTripMapPresenter implements IMapTypePresenter {

	private TripDAO tripDAO;
	private String tripId;
	private IActiveTripMapView activeTripMapView;
	private SinglePing currentPositionPing;
	private GoogleMap googleMap;
	private Marker latestMarker;
	/**
	 * Last zoom seen by the camera listener; a different value triggers re-filtering of the
	 * accuracy markers.
	 */
	private float currentZoom;
	/**
	 * -1 means nothing has been plotted yet; any other value is the size of the ping list last
	 * drawn, used to split off only the new pings.
	 */
	private int lastPingCount = -1;

	/**
	 * Pings drawn by the latest render, oldest first; in incremental renders this holds only the
	 * new ones, and addAccuracyMarkers walks it.
	 */
	List<SinglePing> pingsToRender = null;
	/**
	 * Positions parallel to pingsToRender, index for index.
	 */
	LatLng[] pingsToRenderLng = null;

	/**
	 * These options accumulate every plotted point across renders, because each render removes the
	 * old polylines and re-adds them from the options.
	 */
	private PolylineOptions mainPolyLineOptions;
	private PolylineOptions dropshadowPolyLineOptions;

	private Polyline dropShadowPolyLine;
	private Polyline tripPolyLine;
	/**
	 * Loaded once by the background task and reused; outside tracking mode it is cast to Trip for
	 * the static markers.
	 */
	private BaseTrip trip;

	private View encWarningContainer;
	private TileOverlay tileOverlay;
	private boolean isTrackingMode;
	private int inAppZoomLevel;
	private RadioButton rightMostTypeBtn;
	/**
	 * Every accuracy marker added so far, in plotting order, so filtering walks the track from
	 * oldest to newest.
	 */
	private LinkedList<Marker> accuracyMarkers = new LinkedList<Marker>();
	float markerWidth;

	public ActiveTripMapPresenter(IActiveTripMapView activeTripMapView) {
		this.activeTripMapView = activeTripMapView;
		// accuracy markers closer than one marker width are hidden
		Drawable markerDrawable = DelphinusApplication.getContext().getResources().getDrawable(R.drawable.signal_ok);
		markerWidth = markerDrawable.getIntrinsicWidth();
	}
	
	/**
	 * Loads the trip pings in the background and renders them on the map.
	 */
	public void renderTrip() {

		// no map defined, nothing to render.
		if (googleMap != null) {
			// Stays null after the first render, so refreshes happen without a dialog.
			ProgressDialog pd = null;
			// Only show the progress dialog when it is the first time getting the data.
			if (latestMarker == null) {
				pd = activeTripMapView.getProgressDialog(R.string.simpleOneMomentPlease);
			}
			new DelphinusRoboAsyncTask<List<SinglePing>>((Context) activeTripMapView,
					new PostActionCommand<List<SinglePing>>() {

						@Override
						public void executeAction(List<SinglePing> pings) {
							// detach may have run while the task was loading, in which case the
							// result is dropped.
							if (activeTripMapView == null) {
								return;
							}
							if (pings == null || pings.isEmpty()) {
								activeTripMapView.showNoPingsMessage();
							} else {
								renderTripDataOnMap(pings);
							}
						}

						@Override
						public void onError(String message) {
							activeTripMapView.handleError();
						}

						@Override
						public void onError(HttpStatus statusCode, String responseBody) {
						}

					}, pd) {
				@Override
				public List<SinglePing> doCall() {
					// The trip is fetched only on the first call; tracking mode reads the
					// performance trip and alert pings, otherwise the active or pending trip and
					// its trip pings.
					if (trip == null) {
						if (isTrackingMode) {
							trip = tripDAO.getActivePerformanceTrip();
						} else {
							trip = tripDAO.getActiveOrPendingTrip();
						}
					}
					List<SinglePing> pings;
					if (isTrackingMode) {
						pings = tripDAO.getAllPerfAlertPings(tripId);
					} else {
						pings = tripDAO.getAllTripPings(tripId, true);
					}

					return pings;
				};
			}.execute();

		}
	}

	private void renderTripDataOnMap(List<SinglePing> pings) {
		// An unchanged count means no new pings, so nothing on the map is touched, not even the
		// camera.
		if (lastPingCount != pings.size()) {// we have new pins, replot
			// incremental updates: draw only the difference.
			if (lastPingCount != -1) {
				// The ping list comes newest first, so the leading size - lastPingCount entries
				// are the ones not yet plotted; with 10 plotted and 13 now loaded, this takes the
				// 3 newest, reversed to plot from oldest to newest. It relies on the list never
				// shrinking between calls.
				pingsToRender = new ArrayList<SinglePing>(pings.subList(0, pings.size() - lastPingCount));
				Collections.reverse(pingsToRender);
				pingsToRenderLng = MapHelper.singlePingsToLatLngs(pingsToRender);

				dropshadowPolyLineOptions = dropshadowPolyLineOptions.add(pingsToRenderLng);
				mainPolyLineOptions = mainPolyLineOptions.add(pingsToRenderLng);
			} else {
				// Start, end and way markers are added only on the first render, since they do not
				// move.
				if (!isTrackingMode) {
					addStaticTripMarkers();
				}
				pingsToRender = new ArrayList<SinglePing>(pings);

				// reverse to plot from oldest to newest
				Collections.reverse(pingsToRender);
				pingsToRenderLng = MapHelper.singlePingsToLatLngs(pingsToRender);
				// The drop shadow uses its own width resource and is added to the map before the
				// main line, so the main line is drawn above it.
				dropshadowPolyLineOptions = new PolylineOptions().add(pingsToRenderLng)
						.width(MapHelper.getPolyLineWidthInPixels(R.integer.dropShadowPolyLineWidth))
						.color(Color.WHITE).geodesic(true);
				mainPolyLineOptions = new PolylineOptions().add(pingsToRenderLng)
						.width(MapHelper.getPolyLineWidthInPixels(R.integer.polyLineWidth)).color(Color.WHITE)
						.geodesic(true);
			}

			// The two polylines are always created together, so checking one covers both; removing
			// them keeps refreshes from stacking duplicate lines.
			if (tripPolyLine != null) {
				dropShadowPolyLine.remove();
				tripPolyLine.remove();
			}
			dropShadowPolyLine = googleMap.addPolyline(dropshadowPolyLineOptions);
			tripPolyLine = googleMap.addPolyline(mainPolyLineOptions);

			// keep track of the pings we plot for future updates
			lastPingCount = pings.size();

			// get last point. tricky. Be wary.
			currentPositionPing = pingsToRender.get(pingsToRender.size() - 1);

			// Ping coordinates are strings and are parsed here; a non-numeric value would throw
			// NumberFormatException.
			LatLng latestLatLng = new LatLng(Double.parseDouble(currentPositionPing.getLatitude()),
					Double.parseDouble(currentPositionPing.getLongitude()));

			// Zoom current UI if this is the first time. Use default zoom
			// level.
			float currentZoomLevel = -1;
			// The first render creates the marker and zooms to inAppZoomLevel; later renders move
			// the marker and keep the user's current zoom.
			if (latestMarker == null) {
				latestMarker = googleMap.addMarker(new MarkerOptions()
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.current_point)).position(latestLatLng)
						.anchor(0.55f, 0.77f));
				latestMarker.setTitle("CURRENT_POSITION");
				// otherwise, remember the same zoom level that the user has.
			} else {
				currentZoomLevel = googleMap.getCameraPosition().zoom;
				// remember whether the info window was shown
				boolean previouslyShown = false;
				if (latestMarker.isInfoWindowShown()) {
					previouslyShown = true;
					// if you don't hide it, it will stay on
					// the map but it won't follow.
					latestMarker.hideInfoWindow();
				}
				latestMarker.setPosition(latestLatLng);
				// Re-shown after the move so the info window appears at the new position.
				if (previouslyShown) {
					latestMarker.showInfoWindow();
				}
			}

			// Filtering here uses the projection from before the camera move below; the camera
			// listener filters again if that move changes the zoom.
			addAccuracyMarkers();

			// finally, move the location and set the current zoom.
			googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latestLatLng,
					currentZoomLevel == -1 ? inAppZoomLevel : currentZoomLevel));

			// The header gets the newest position after every render that found new pings.
			activeTripMapView.updateMapHeader(latestLatLng);

		}

	}

	private synchronized void addAccuracyMarkers() {
		// One marker per newly rendered ping, with an icon chosen from that ping's horizontal
		// accuracy.
		for (int iter = 0; iter < pingsToRender.size(); iter++) {
			SinglePing singlePing = pingsToRender.get(iter);

			Marker accuracyMarker = googleMap.addMarker(new MarkerOptions().position(
					pingsToRenderLng[iter]).icon(
					BitmapDescriptorFactory.fromResource(MapHelper.getAccuracyIndicatorRes(singlePing.getHorizontalAccuracy())))
					.anchor(0.55f, 0.77f));
			accuracyMarkers.add(accuracyMarker);
		}
		// Filtering covers all markers, old and new, since a new marker can fall close to an older
		// one.
		filterAccuracyMarkers();
		
	}

	private void filterAccuracyMarkers() {
		// With zero or one marker there is nothing to thin.
		if(accuracyMarkers.size() > 1) {
			Projection projection = googleMap.getProjection();
			// start by showing the first marker
			Marker lastShownMarker = accuracyMarkers.get(0);
			// Greedy pass: each marker is compared with the last visible one, not with its
			// neighbour. With a marker width of 40 px and markers 15, 30 and 50 px along a
			// straight line from the first, the 15 and 30 px ones are hidden, and the 50 px one is
			// shown and becomes the new reference.
			for(int iter=1; iter < accuracyMarkers.size(); iter++) {
				Marker toMarker = accuracyMarkers.get(iter); 
				// Hidden markers are made visible again when a zoom-in spreads them apart.
				if(MapHelper.getPixelDistanceBetween(lastShownMarker, toMarker, projection) < markerWidth ) {
					toMarker.setVisible(false);
				} else {
					toMarker.setVisible(true);
					lastShownMarker = toMarker;
				}
			}
		}
	}


	private void addStaticTripMarkers() {

		// Only reached outside tracking mode; the start and end points must be non-null.
		TripPoint startPoint = ((Trip) trip).getStartPoint();
		TripPoint endPoint = ((Trip) trip).getEndpoint();
		TripPoint wayPoint = ((Trip) trip).getWaypoint();

		int startPointDrawableId = R.drawable.start_point;
		int endPointDrawableId = R.drawable.end_point;
		int wayPointDrawableId = R.drawable.way_point;

		// Coordinates are compared as strings, so the same place written in two forms counts as
		// two points.
		if (startPoint.getLatitude().equals(endPoint.getLatitude())
				&& startPoint.getLongitude().equals(endPoint.getLongitude())) {
			// same marker.
			startPointDrawableId = R.drawable.start_end_point;
			endPointDrawableId = R.drawable.start_end_point;
		}

		googleMap.addMarker(new MarkerOptions()
				.icon(BitmapDescriptorFactory.fromResource(startPointDrawableId)).position(
						new LatLng(Double.parseDouble(startPoint.getLatitude()), Double
								.parseDouble(startPoint.getLongitude()))));

		googleMap.addMarker(new MarkerOptions()
				.icon(BitmapDescriptorFactory.fromResource(endPointDrawableId)).position(
						new LatLng(Double.parseDouble(endPoint.getLatitude()), Double
								.parseDouble(endPoint.getLongitude()))));

		// The way point is optional and drawn only when present.
		if (wayPoint != null) {
			googleMap.addMarker(new MarkerOptions().icon(
					BitmapDescriptorFactory.fromResource(wayPointDrawableId)).position(
					new LatLng(Double.parseDouble(wayPoint.getLatitude()), Double.parseDouble(wayPoint
							.getLongitude()))));
		}

	}

	// /////////////////////////////////////////////////////////////////////////
	// accessors
	// /////////////////////////////////////////////////////////////////////////

	public void setTripDAO(TripDAO tripDAO) {
		this.tripDAO = tripDAO;
	}

	public void setTripId(String tripId) {
		this.tripId = tripId;
	}

	/**
	 * Must be called before renderTrip, which does nothing while the map is null.
	 */
	public void setJalmeriaMap(JalmeRiaMapLayout jalmeriaMap) {
		this.googleMap = jalmeriaMap.getGoogleMap();
		jalmeriaMap.setOnCameraChangeListener(new ActiveMapOnCameraChangeListener(this));
	}

	public void setInAppZoomLevel(int inAppZoomLevel) {
		this.inAppZoomLevel = inAppZoomLevel;
	}

	public SinglePing getCurrentPositionPing() {
		return currentPositionPing;
	}

	@Override
	public void switchMapType(int resId) {
		// The value goes straight to GoogleMap.setMapType, so callers must pass one of its map
		// type constants.
		googleMap.setMapType(resId);
	}

	@Override
    public void setMapTypeButtons(RadioButton satTypeBtn, RadioButton thirdTypeBtn) {
		// Only the third button is kept; the satellite button is ignored.
		this.rightMostTypeBtn = thirdTypeBtn;
    }

	public void setEncWarningContainer(View encWarningContainer) {
		this.encWarningContainer = encWarningContainer;
	}

	/**
	 * Set before the first renderTrip, as it picks the trip, the ping source and whether static
	 * markers are drawn.
	 */
	public void setIsTrackingMode(boolean isTrackingMode) {
		this.isTrackingMode = isTrackingMode;
	}

	/**
	 * Nulling the view makes pending task results return early; the markers are only forgotten
	 * here, not removed from the map.
	 */
	public void detach() {
		activeTripMapView = null;
		latestMarker = null;
		accuracyMarkers.clear();
	}
	/**
	 * Holds the presenter weakly so the map layout does not keep it alive; once it is collected,
	 * camera changes are ignored.
	 */
	private static class ActiveMapOnCameraChangeListener implements JalmeRiaMapLayout.JalmeriaMapOnCameraChangeListener {
		private WeakReference<ActiveTripMapPresenter> activeTripMapPresenterWeakReference;
		public ActiveMapOnCameraChangeListener(ActiveTripMapPresenter activeTripMapPresenter) {
			this.activeTripMapPresenterWeakReference = new WeakReference<ActiveTripMapPresenter>(activeTripMapPresenter);
		}
		@Override
		public void onCameraChange(CameraPosition cameraPosition) {
			// Only a zoom change re-filters, since panning alone keeps the pixel distances between
			// markers the same.
			if(activeTripMapPresenterWeakReference.get() != null && cameraPosition.zoom != activeTripMapPresenterWeakReference.get().currentZoom) {
				activeTripMapPresenterWeakReference.get().currentZoom = cameraPosition.zoom;
				activeTripMapPresenterWeakReference.get().filterAccuracyMarkers();
			}
		}
	}
}
