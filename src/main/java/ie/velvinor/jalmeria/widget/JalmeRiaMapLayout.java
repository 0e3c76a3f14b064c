/*
 * Wraps a Google Maps fragment in a LinearLayout that draws toggleable GeoJSON point layers, one
 * user-dropped pin and two server layers that refresh on a timer, and opens detail panels when an
 * info window is tapped. Construction inflates the layout and asks the fragment for the map, but
 * nearly all wiring waits for onMapReady. That method builds the boathouse and optional layers,
 * restores the saved map type, installs the map listeners and finally starts polling through
 * resume. Each marker's snippet carries an id token built in prepareDataLayer; the info window
 * adapter strips it for display, and the info window click handler parses it back into a layout
 * type, layer and feature index. Layers are shown only from zoom 5 upward, which both the toggle
 * listeners and the camera listener enforce. The host activity calls resume and pause with its
 * lifecycle and can plug in its own camera, info window and click callbacks through the setters
 * and nested interfaces.
 */
package ie.velvinor.jalmeria.widget;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.maps.android.geojson.GeoJsonFeature;
import com.google.maps.android.geojson.GeoJsonLayer;
import com.google.maps.android.geojson.GeoJsonPoint;
import com.google.maps.android.geojson.GeoJsonPointStyle;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.DelphinusActivity;
import ie.velvinor.delphinus.activity.DelphinusRoboSherlockMapActivity;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.GeneralException;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.delphinus.tiles.JalmeRiaMapTileProvider;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.delphinus.util.JSONUtils;
import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.delphinus.weather.IWeatherView;
import ie.velvinor.jalmeria.activities.NearbyInformationActivity;
import ie.velvinor.jalmeria.flurry.FlurryAgentUtils;
import ie.velvinor.jalmeria.geojson.GeoResourceHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.roboguice.shaded.goole.common.collect.ImmutableMap;
import org.roboguice.shaded.goole.common.collect.Lists;
import org.springframework.http.HttpStatus;

import jalmeria.R;

public class JalmeRiaMapLayout extends LinearLayout implements OnMapReadyCallback {

	/**
	 * Each name serves as a naming key in several places: the raw GeoJSON resource, the
	 * "<name>_pin" drawable, and the "<name>ToggleBtn" and "<name>ToggleBtnDivider" view ids
	 * looked up in initialiseLayers. None of the names contains an underscore, so a port snippet
	 * token splits into exactly three parts.
	 */
	private static final String[] OPTIONAL_LAYERS = {"ports", "divinglocations", "fuel", "watersportsshops", "shipyards", "yachtrental", "doctor", "vet", "marina"};
	/**
	 * Both intervals are in milliseconds: 600*1000 = 600000 ms, so each feed is fetched again
	 * every ten minutes.
	 */
	private static final int SAR_AIS_POLLING_INTERVAL = 600*1000;
	private static final int FLAG_ALPHA_POLLING_INTERVAL = 600*1000;
	/**
	 * Snippet given to the dropped pin; isUserSelectedPoint matches on this prefix to tell the pin
	 * apart from data markers.
	 */
	private static final String USER_SELECTED_LOCATION = "USER_SELECTED_LOCATION";

	/**
	 * View tags of the detail panels; the info window click handler finds the panel to show with
	 * findViewWithTag.
	 */
	private static final String STATION = "station";
	private static final String PORT = "port";
	private static final String SARAIS = "sarais";
	/**
	 * A feature whose title property equals this value gets a shaded circle and flag alpha text. A
	 * marker snippet starting with it has no details panel.
	 */
	private static final String FLAGALPHA = "flagAlpha";

	/**
	 * Highest zoom the camera may rest at; the camera listener animates back to this level
	 * whenever the user zooms past it.
	 */
	private int maxZoomLevelTileActivation;
	private GoogleMap googleMap;
	private TileOverlay tileOverlay;
	private JalmeRiaMapTileProvider jalmeriaMapTileProvider;
	private JalmeriaMapOnCameraChangeListener jalmeriaMapOnCameraChangeListener;
	private JalmeriaMapInfoWindowAdapter jalmeriaInfoWindowAdapter;
	private JalmeriaMapInfoWindowClickListener jalmeriaInfoWindowClickListener;
	
	private TextView mapAttribution;
	
	/**
	 * The single dropped pin, or null when none is shown; a map click replaces it and any marker
	 * click removes it.
	 */
	private Marker selectedLocationMarker;

	/**
	 * Becomes true only at the end of onMapReady; pause checks it before removing the polling
	 * tasks.
	 */
	private boolean googleMapReady;
	private final Handler mHandler = new Handler();
	private FlagAlphaHandlerTask flagAlphaHandlerTask;
	private SARAisHandlerTask sarAisHandlerTask;

	private GeoJsonLayer sarAisLayer;
	private GeoJsonLayer flagAlphaLayer;
	private GeoJsonLayer flagAlphaCircleLayer;
	private GeoResourceHelper geoResourceHelper;

	private RadioButton satTypeBtn;
	private RadioButton rightMostTypeBtn;

	private int positionIconHeight;
	private int positionIconWidth;
	
	/**
	 * Copy of the last touch that passed through onInterceptTouchEvent, used to work out which
	 * button in the dropped-pin info window was tapped.
	 */
	private MotionEvent copyEv;

	private View selectedLocationInfoWindow;
	/**
	 * Set when the signed-in user has no weather feature; the pin's info window then shows only
	 * the nearby section, and any tap on it opens nearby information.
	 */
	private boolean weatherOnly;

	private LinearLayout categorySelectorContainer;
	private ToggleButton boathouseToggleBtn;
	private ToggleButton layersToggleBtn;
	private LinearLayout categoryBtnsContainer;
	/**
	 * Detail panel currently opened from an info window; doOnBackPressed hides it.
	 */
	private View visibleDataLayer;
	private SupportMapFragment supportMapFragment;

	/**
	 * Holders for the optional layers that have a raw resource, filled in initialiseLayers; the
	 * camera listener and setCheckedAllDataLayers walk this list.
	 */
	private List<GeoToggleHolder> layersHolders = new ArrayList<GeoToggleHolder>();

	public JalmeRiaMapLayout(Context context) {
		super(context);
		init();
	}

	public JalmeRiaMapLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public JalmeRiaMapLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	/**
	 * Runs from every constructor. The casts assume the context unwraps to a DelphinusActivity
	 * that hosts a SupportMapFragment with id mapFragment; getMapAsync only queues onMapReady, so
	 * googleMap is still null when init returns.
	 */
	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.jalmeria_map_layout, this, true);
		geoResourceHelper = new GeoResourceHelper();

		supportMapFragment = (SupportMapFragment) ((DelphinusActivity) getActivity()).getSupportFragmentManager().findFragmentById(R.id.mapFragment);
		// Everything that needs the map is deferred to onMapReady.
		supportMapFragment.getMapAsync(this);

		categorySelectorContainer = (LinearLayout) findViewById(R.id.categorySelectorContainer);
		layersToggleBtn = (ToggleButton) findViewById(R.id.layersToggleBtn);
		categoryBtnsContainer = (LinearLayout) findViewById(R.id.categoriesBtnContainer);
		boathouseToggleBtn = (ToggleButton) findViewById(R.id.boathouseToggleBtn);
		layersToggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				FlurryAgentUtils.logEvent("MapFilterButton", ImmutableMap.builder().put("Action", "Pressed").put ("CurrentScreen", ((DelphinusActivity)getActivity()).getFlurryEvent()).build());
				if (isChecked) {
					categoryBtnsContainer.setVisibility(View.VISIBLE);
				} else {
					categoryBtnsContainer.setVisibility(View.GONE);
				}
			}
		});

		maxZoomLevelTileActivation = getResources().getInteger(R.integer.maxZoomLevelTileActivation);
		
		mapAttribution = (TextView) findViewById(R.id.mapAttributionText);
		// The attribution link is wired only when the layout leaves the attribution text visible.
		if (mapAttribution.getVisibility() == View.VISIBLE) {
			mapAttribution.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Uri uri = Uri.parse(getResources().getString(R.string.mapAttributionLink));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					getContext().startActivity(intent);
				}
			});
		}
		// The pin icon's size defines the tap rectangle in previousPositionClicked.
		Drawable icon = getResources().getDrawable(R.drawable.location_icon);
		positionIconHeight = icon.getIntrinsicHeight();
		positionIconWidth = icon.getIntrinsicWidth();
	}

	/**
	 * Builds a layer holder whose GeoJSON layer is parsed from a raw resource right away. Its
	 * listener logs an analytics event, adds the layer only at zoom 5 or more, and removes it when
	 * unchecked. A layer checked while zoomed out is added later by the camera listener.
	 */
	private GeoToggleHolder createGeoToggleForResource(final int layoutResource, final String geoResourceName, final int pinResource, final int geoResource, final String titleKey, final String snippetKey) {
		final GeoToggleHolder geoToggleHolder = new GeoToggleHolder();
		// Can be null if parsing fails; the listener created below would then fail when toggled.
		geoToggleHolder.geoJsonLayer = prepareDataLayerFromRes(layoutResource, pinResource, geoResource, titleKey, snippetKey, geoResourceName);
		
		geoToggleHolder.onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				FlurryAgentUtils.logEvent("MapFilterOptionButton", ImmutableMap.builder().put("Action", "Pressed").put ("CurrentScreen", ((DelphinusActivity)getActivity()).getFlurryEvent()).put ("ListItemName", geoResourceName).build());
				if (isChecked) {
					if (googleMap.getCameraPosition().zoom >= 5) {
						geoToggleHolder.geoJsonLayer.addLayerToMap();
					}
				} else {
					geoToggleHolder.geoJsonLayer.removeLayerFromMap();
				}
			}
		};
		
		return geoToggleHolder;
	}
	
	/**
	 * Builds the boathouse layer holder. The GeoJSON resource is chosen by GeoResourceHelper from
	 * the current camera target, so it must run after googleMap is set.
	 */
	private GeoToggleHolder createGeoToggleForGeoResource(final int layoutResource, final String geoResourceName, final String titleKey, final String snippetKey) {
		final GeoToggleHolder geoToggleHolder = new GeoToggleHolder();
		// The chosen resource id is stored so the listener can tell whether a later check needs a
		// different resource.
		geoToggleHolder.geoResourceIdentifier = geoResourceHelper.getGeoResource(googleMap.getCameraPosition().target, geoResourceName);
		
		final int pinResource;
		// The pin is fixed when the holder is built: the client's own boathouse pin when the zone
		// in scope belongs to the client, otherwise the default pin.
		if (geoResourceHelper.zoneInScopeIsClient()) {
			pinResource = getClientBoathousePin();
		} else {
			pinResource = R.drawable.default_boathouse_pin;
		}
		
		geoToggleHolder.geoJsonLayer = prepareDataLayerFromRes(layoutResource, pinResource, geoToggleHolder.geoResourceIdentifier, titleKey, snippetKey, geoResourceName);
		
		// With no layer, no listener is made; the holder's listener stays null, so the boathouse
		// toggle does nothing.
		if (geoToggleHolder.geoJsonLayer != null) {
			geoToggleHolder.onCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					if (isChecked) {
						//Just need to check that the new geo-resource would be different to whatever is chosen currently
						int possNewGeoID = geoResourceHelper.getGeoResource(googleMap.getCameraPosition().target, geoResourceName);
						
						// Example: the layer was built for the zone at the initial camera target.
						// After panning to another zone, checking the toggle returns a different
						// id, so the old layer is removed and the new zone's layer is built in its
						// place.
						if (possNewGeoID != geoToggleHolder.geoResourceIdentifier) {
							if (geoToggleHolder.geoJsonLayer != null) {
								geoToggleHolder.geoJsonLayer.removeLayerFromMap();
							}
							geoToggleHolder.geoJsonLayer = prepareDataLayerFromRes(layoutResource, pinResource, possNewGeoID, titleKey, snippetKey, geoResourceName);
							geoToggleHolder.geoResourceIdentifier = possNewGeoID;
						}
						
						// The rebuilt layer can be null if parsing failed, so it is checked again
						// before it is added.
						if (geoToggleHolder.geoJsonLayer != null && googleMap.getCameraPosition().zoom >= 5) {
							geoToggleHolder.geoJsonLayer.addLayerToMap();
						}
					} else if (geoToggleHolder.geoJsonLayer != null) {
						geoToggleHolder.geoJsonLayer.removeLayerFromMap();
					}
				}
			};
		}
		return geoToggleHolder;
	}

	/**
	 * The drawable is looked up by name, so an app build can supply its own boathouse pin. An
	 * identifier of 0 means none exists and the default pin is used.
	 */
	private int getClientBoathousePin() {
		int resource = DelphinusApplication.getResourceIdentifier("boathouse_pin", "drawable");
		if (resource == 0) {
			resource = R.drawable.default_boathouse_pin;
		}
		return resource;
	}

	/**
	 * Any exception from parsing the resource or styling the features is printed and turned into a
	 * null layer, so callers must handle null.
	 */
	private GeoJsonLayer prepareDataLayerFromRes(int layerDataLayoutRes, int pinRes, int rawRes, String titleKey, String snippetKey, String layerName) {

		GeoJsonLayer geoJsonLayer = null;
		try {
			geoJsonLayer = new GeoJsonLayer(googleMap, rawRes, getContext());
			geoJsonLayer = prepareDataLayer(layerDataLayoutRes, pinRes, geoJsonLayer, titleKey, snippetKey, layerName);
		} catch (Exception e) {
			e.printStackTrace();
			geoJsonLayer = null;
		}
		return geoJsonLayer;
	}

	/**
	 * Used for the polled server data. Unlike the resource path, exceptions here are not caught.
	 */
	private GeoJsonLayer prepareDataLayerFromJSONObject(int layerDataLayoutRes, int pinRes, JSONObject jsonObject, String titleKey, String snippetKey) {

		GeoJsonLayer geoJsonLayer = new GeoJsonLayer(googleMap, jsonObject);
		geoJsonLayer = prepareDataLayer(layerDataLayoutRes, pinRes, geoJsonLayer, titleKey, snippetKey, null);
		return geoJsonLayer;
	}

	/**
	 * Gives every feature the same pin, a title taken from titleKey, and a snippet that starts
	 * with the id token the info window code parses. Every feature's geometry is cast to
	 * GeoJsonPoint.
	 */
	private GeoJsonLayer prepareDataLayer(int layerDataLayoutRes, int pinRes, GeoJsonLayer geoJsonLayer, String titleKey, String snippetKey, String layerName) {

		int i = 0;
		// The counter i follows iteration order, and the click handler later picks the feature by
		// the same position from getFeatures().
		for (GeoJsonFeature geoJsonFeature : geoJsonLayer.getFeatures()) {
			GeoJsonPointStyle pointStyle = new GeoJsonPointStyle();
			pointStyle.setIcon(BitmapDescriptorFactory.fromResource(pinRes));
			pointStyle.setTitle(geoJsonFeature.getProperty(titleKey));
			GeoJsonPoint geoJsonPoint = (GeoJsonPoint) geoJsonFeature.getGeometry();
			// With no snippetKey, the snippet text is empty, so only the coordinates follow the
			// token.
			String snippetText = snippetKey != null ? geoJsonFeature.getProperty(snippetKey) : "";
			// Snippet format is "<layout id>_<index>[_<layerName>] <text>\n<lat>, <lon>", with the
			// coordinates in degrees, minutes and seconds. Example: the third fuel feature starts
			// with "<port layout id>_2_fuel ". Snippet text that is empty or the literal "null" is
			// dropped.
			pointStyle.setSnippet(layerDataLayoutRes + "_" + i + (layerName != null? "_" + layerName : "") + " " + (!TextUtils.isEmpty(snippetText) && !"null".equals(snippetText) ? snippetText + "\n" : "") + MapHelper.decimalToDMS(geoJsonPoint.getCoordinates().latitude, true ) + ", " + MapHelper.decimalToDMS(geoJsonPoint.getCoordinates().longitude, false));
			geoJsonFeature.setPointStyle(pointStyle);

			// Flag alpha features get a shaded circle and their own title and snippet
			if (FLAGALPHA.equals(geoJsonFeature.getProperty(titleKey))) {
				// The circle is added to the map itself, not to the GeoJSON layer, with a 1000 m
				// radius.
				geoJsonLayer.getMap().addCircle(new CircleOptions()
				.center(((GeoJsonPoint) geoJsonFeature.getGeometry()).getCoordinates())
				.radius(1000) // radius in metres
				.strokeWidth(0f) // no stroke
				.fillColor(0x2200299c)); // color argb
				
				// Replacing the snippet drops the id token, so the snippet starts with FLAGALPHA;
				// the info window and click code test for exactly that.
				pointStyle.setTitle(getActivity().getString(R.string.divingActiveInArea));
				String flagAlphaDisplayText = FLAGALPHA + " " + getActivity().getString(R.string.activated) + " " + DateTimeFormatter.formatForFlagAlpha(geoJsonFeature.getProperty(snippetKey));
				pointStyle.setSnippet(flagAlphaDisplayText);
			}

			i++;
		}

		return geoJsonLayer;
	}

	/**
	 * Unwraps the chain of ContextWrappers until it finds an Activity, and returns null if there
	 * is none. Callers cast the result without checking it.
	 */
	private Activity getActivity() {
		Context context = getContext();
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity) {
				return (Activity)context;
			}
			context = ((ContextWrapper)context).getBaseContext();
		}
		return null;
	}

	/**
	 * Click handler for both map type radio buttons. The satellite button and the normal choice
	 * store the type in preferences. The rightmost button sets type 10001 instead when its label
	 * equals the mapTypeNav string, and that type is not stored.
	 */
	public void switchMapType(View view) {
		FlurryAgentUtils.logEvent("MapSatelliteToggleButton", ImmutableMap.builder().put("Action", "Pressed").put ("CurrentScreen", ((DelphinusActivity)getActivity()).getFlurryEvent()).build());
		final boolean checked = ((RadioButton) view).isChecked();
		final AppPreferences appPreferences = AppPreferences.getInstance();

		final int viewId = view.getId();
		if (viewId == R.id.satTypeBtn) {
			if (checked) {
				googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
				appPreferences.put("jalmeria.PREFS_SELECTED_MAP_TYPE", GoogleMap.MAP_TYPE_SATELLITE);
				// When tiles are configured for the normal map only, the custom tile overlay is
				// hidden on satellite and shown again by the rightmost button.
				if (tileOverlay != null && DelphinusApplication.getContext().getResources().getBoolean(R.bool.tileOnNormalMapOnly)) {
					tileOverlay.setVisible(false);
				}
			}
		} else if (viewId == R.id.rightMostTypeBtn) {
			if (checked) {
				//NAV MODE
				final CharSequence navModeText = ((RadioButton)view).getText();
				if (navModeText.equals(getResources().getString(R.string.mapTypeNav))) {
					googleMap.setMapType(10001);
				} else {
					googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					appPreferences.put("jalmeria.PREFS_SELECTED_MAP_TYPE", GoogleMap.MAP_TYPE_NORMAL);
				}

				if (tileOverlay != null && !tileOverlay.isVisible() && DelphinusApplication.getContext().getResources().getBoolean(R.bool.tileOnNormalMapOnly)) {
					tileOverlay.setVisible(true);
				}
			}
		}
	}

	/**
	 * A stored value of -1 means no type was ever saved, so the satBool resource satMapDefaultView
	 * picks the default. It checks the matching radio button, so it must run after the tile
	 * overlay exists so that satellite can hide it.
	 */
	protected void setMapType() {
		final AppPreferences appPreferences = AppPreferences.getInstance();
		int mapType = appPreferences.getSelectedMapType("jalmeria.PREFS_SELECTED_MAP_TYPE");
		if (mapType == -1) {
			mapType = getResources().getBoolean(R.bool.satMapDefaultView) ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL;
		}
		
		googleMap.setMapType(mapType);
		// The overlay is hidden on satellite here whatever tileOnNormalMapOnly says, unlike in
		// switchMapType.
		if (mapType == GoogleMap.MAP_TYPE_SATELLITE) {
			((RadioButton) findViewById(R.id.satTypeBtn)).setChecked(true);
			if (tileOverlay != null) {
				tileOverlay.setVisible(false);
			}
		} else {
			((RadioButton) findViewById(R.id.rightMostTypeBtn)).setChecked(true);
		}
	}

	/**
	 * Wires the map once it exists, in this order: location layer or a permission request,
	 * boathouse layer, optional layers, host callback, tile overlay, saved map type, info window
	 * and click listeners, the pin's info window, the type buttons, and then polling starts.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		this.googleMap = googleMap;
		
		// Without the fine location permission, the host, which must be a
		// DelphinusRoboSherlockMapActivity, is asked to request it.
		if (ContextCompat.checkSelfPermission(DelphinusApplication.getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) googleMap.setMyLocationEnabled(true);
		else ((DelphinusRoboSherlockMapActivity)getActivity()).requestFineLocationPermission();

		//LifeboatStations is the default for boathouses
		GeoToggleHolder stationGeoToggleHolder = createGeoToggleForGeoResource(R.layout.station_map_data_layout, "lifeboat_stations", "stationName", "stationDescription");
		// The boathouse toggle drives the boathouse layer through the holder's listener, which may
		// be null.
		boathouseToggleBtn.setOnCheckedChangeListener(stationGeoToggleHolder.onCheckedChangeListener);
		
		// initialiseLayers fills layersHolders before the camera listener that walks it is
		// installed.
		initialiseLayers();
		
		// A host that implements JalmeriaOnMapReadyListener gets the map and can turn off dropping
		// pins on map taps.
		boolean disableDropPin = false;
		Activity parentActivity = getActivity();
		if (parentActivity instanceof JalmeriaOnMapReadyListener) {
			((JalmeriaOnMapReadyListener)parentActivity).onMapReady(googleMap);
			disableDropPin = ((JalmeriaOnMapReadyListener) parentActivity).disableDropPinOnLocation();
		}

		// A tile overlay is added only when an alternate tile server URL is configured. The
		// provider's tiles are 256 by 256.
		final String altTileServer = DelphinusApplication.getContext().getString(R.string.altMapTileServerUrl);
		if (null != altTileServer && altTileServer.length() > 0) {
			jalmeriaMapTileProvider = new JalmeRiaMapTileProvider(256, 256);
			tileOverlay = googleMap.addTileOverlay(new TileOverlayOptions()
			.tileProvider(jalmeriaMapTileProvider));
		}

		// Runs after the tile overlay is added so the saved satellite type can hide it.
		setMapType();

		final LayoutInflater layoutInflater = LayoutInflater.from(getContext());
		setInfoWindowAdaptor(layoutInflater);

		// When the host disables dropping pins, no map click listener is set.
		if (!disableDropPin) {
			setOnMapClickListener();
		}
		setOnMarkerClickListerer();
		setOnInfoWindowClickListener(stationGeoToggleHolder);
		setOnCameraChangeListener(stationGeoToggleHolder);

		// Inflated once and reused as the contents of every dropped-pin and sail plan info window.
		selectedLocationInfoWindow = layoutInflater.inflate(R.layout.jalmeria_map_selected_location_info_window, null);
		// Users without the weather feature get the nearby-only variant of that window.
		if (DelphinusApplication.getSignedInUser().getFeatures().getWeather() == null) {
			selectedLocationInfoWindow.findViewById(R.id.weatherAndNearbyLayout).setVisibility(View.GONE);
			selectedLocationInfoWindow.findViewById(R.id.nearbyOnlyLayout).setVisibility(View.VISIBLE);
			weatherOnly = true;
		}
		
		satTypeBtn = (RadioButton) findViewById(R.id.satTypeBtn);
		satTypeBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				switchMapType(v);
			}});
		rightMostTypeBtn = (RadioButton) findViewById(R.id.rightMostTypeBtn);
		rightMostTypeBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				switchMapType(v);
			}});

		// resume posts both polling tasks, which refresh the flag alpha and SAR layers right away.
		googleMapReady = true;
		resume();
	}

	/**
	 * Gives the host adapter the first chance at both views; a null result falls through to the
	 * built-in behaviour below, and a final null lets the map draw its default window.
	 */
	private void setInfoWindowAdaptor(final LayoutInflater layoutInflater) {
		googleMap.setInfoWindowAdapter(new GoogleMap.InfoWindowAdapter() {

			@Override
			public View getInfoWindow(Marker marker) {
				View infoWindow = null;
				if (jalmeriaInfoWindowAdapter != null) {
					infoWindow = jalmeriaInfoWindowAdapter.getInfoWindow(marker);
				}
				return infoWindow;
			}

			@Override
			public View getInfoContents(Marker marker) {
				View infoContents = null;
				if (jalmeriaInfoWindowAdapter != null) {
					infoContents = jalmeriaInfoWindowAdapter.getInfoContents(marker);
				}
				// Data markers get the standard window; dropped pins and sail plan points get the
				// shared window inflated in onMapReady; markers with no snippet return null.
				if (infoContents == null) {
					if (marker.getSnippet() != null && !isUserSelectedPoint(marker) && !isSailPlanPoint(marker)) {
						infoContents = layoutInflater.inflate(R.layout.jalmeria_map_info_window, null);
						TextView title = ((TextView) infoContents.findViewById(R.id.title));
						TextView snippet = ((TextView) infoContents.findViewById(R.id.snippet));
						ImageView chevron = (ImageView) infoContents.findViewById(R.id.chevron);
						title.setText(marker.getTitle());
						// The first space-separated token is the id token from prepareDataLayer.
						String layoutType = marker.getSnippet().split(" ")[0];
						// Example: "<id>_2_fuel Diesel\n53°…, 6°…" displays as "Diesel\n53°…,
						// 6°…". For flag alpha markers the removed token is "flagAlpha".
						snippet.setText(marker.getSnippet().substring(layoutType.length()+1, marker.getSnippet().length()));

						// Flag alpha markers have no details to open
						if (marker.getSnippet().startsWith(FLAGALPHA)) {
							chevron.setVisibility(View.GONE);
						}
					} else if (marker.getSnippet() != null && ((isUserSelectedPoint(marker) || isSailPlanPoint(marker)))) {
						infoContents = selectedLocationInfoWindow;
					}
				}
				return infoContents;
			}
		});
	}
	
	/**
	 * A tap always removes the current pin. It drops a new one at the tap point unless the tap
	 * lands on the old pin's icon, so tapping the pin removes it.
	 */
	private void setOnMapClickListener() {
		googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

			@Override
			public void onMapClick(LatLng newPosition) {
				FlurryAgentUtils.logEvent("DroppedPin", ImmutableMap.builder().put ("CurrentScreen", ((DelphinusActivity)getActivity()).getFlurryEvent()).build());
				LatLng previousPosition = null;

				if (selectedLocationMarker != null) {
					previousPosition = selectedLocationMarker.getPosition();
					selectedLocationMarker.remove();
					selectedLocationMarker = null;
				}

				// The old pin's position is read before it is removed so the hit test can use it.
				if (!previousPositionClicked(newPosition, previousPosition, googleMap)) {
					selectedLocationMarker = googleMap.addMarker(new MarkerOptions().position(newPosition)
							.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_icon)).snippet(USER_SELECTED_LOCATION));
					selectedLocationMarker.showInfoWindow();
				}
			}
		});
	}
	
	/**
	 * Keeps the zoom at or below maxZoomLevelTileActivation and shows or hides the layers at the
	 * zoom 5 threshold. For a change past the maximum, only the corrective animation runs; layer
	 * updates and the host listener wait for the change that animation brings.
	 */
	private void setOnCameraChangeListener(final GeoToggleHolder stationGeoToggleHolder) {
		googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {

			@Override
			public void onCameraChange(CameraPosition cameraPosition) {
				float zoomLevel = cameraPosition.zoom;
				if (zoomLevel > maxZoomLevelTileActivation) {
					googleMap.animateCamera(CameraUpdateFactory.zoomTo(maxZoomLevelTileActivation));
				} else {
					// At zoom 5 or more, every checked layer not yet on the map is added, which
					// covers layers checked while zoomed out.
					if (zoomLevel >= 5) {
						if (boathouseToggleBtn.isChecked() && stationGeoToggleHolder.geoJsonLayer != null && !stationGeoToggleHolder.geoJsonLayer.isLayerOnMap()) {
							stationGeoToggleHolder.geoJsonLayer.addLayerToMap();
						}
						for (GeoToggleHolder geoToggleHolder : layersHolders) {
							if (geoToggleHolder.toggleBtn.isChecked() && geoToggleHolder.geoJsonLayer != null && !geoToggleHolder.geoJsonLayer.isLayerOnMap()) {
								geoToggleHolder.geoJsonLayer.addLayerToMap();
							}
						}
					} else {
						// Below zoom 5, every layer on the map is removed whether or not its
						// toggle is checked, so zooming back in can restore it.
						if (stationGeoToggleHolder.geoJsonLayer != null && stationGeoToggleHolder.geoJsonLayer.isLayerOnMap()) {
							stationGeoToggleHolder.geoJsonLayer.removeLayerFromMap();
						}
						for (GeoToggleHolder geoToggleHolder : layersHolders) {
							if (geoToggleHolder.geoJsonLayer != null && geoToggleHolder.geoJsonLayer.isLayerOnMap()) {
								geoToggleHolder.geoJsonLayer.removeLayerFromMap();
							}
						}
					}
					if (null != jalmeriaMapOnCameraChangeListener) {
						jalmeriaMapOnCameraChangeListener.onCameraChange(cameraPosition);
					}
				}
			}
		});
	}

	/**
	 * Returning true consumes the click, so the map's default marker behaviour is skipped whenever
	 * a pin was just removed; otherwise it runs as usual.
	 */
	private void setOnMarkerClickListerer() {
		googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

			@Override
			public boolean onMarkerClick(Marker marker) {
				// A click on any marker removes the dropped pin, if there is one
				boolean handled = false;

				if (selectedLocationMarker != null) {
					handled = true;
					selectedLocationMarker.remove();
					selectedLocationMarker = null;
				}

				return handled;
			}            
		});
	}

	/**
	 * Handles taps on info windows. Flag alpha windows do nothing. Data markers open the matching
	 * detail panel. The dropped-pin and sail plan window is split into weather and nearby buttons
	 * using the last intercepted touch.
	 */
	private void setOnInfoWindowClickListener(final GeoToggleHolder stationGeoToggleHolder) {
		googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {

			@Override
			public void onInfoWindowClick(Marker marker) {
				if (!marker.getSnippet().startsWith(FLAGALPHA)) {
					FlurryAgentUtils.logEvent("PinSelected", ImmutableMap.builder().put ("CurrentScreen", ((DelphinusActivity)getActivity()).getFlurryEvent()).build());
					if (!isUserSelectedPoint(marker) && !isSailPlanPoint(marker)) {

						GeoJsonLayer dataLayerGJL = null;
						// Parses the id token back into its parts: [layout id, feature index,
						// optional layer name].
						String layoutId = marker.getSnippet().split(" ")[0];
						String[] markerIdArray = layoutId.split("_");
						String layoutType = null;

						// The layout id is matched as a prefix of the token, and it selects both
						// the panel tag and the layer that holds the feature.
						if (layoutId.startsWith(String.valueOf(R.layout.station_map_data_layout))) {
							layoutType = STATION;
							dataLayerGJL = stationGeoToggleHolder.geoJsonLayer;
						} else if (layoutId.startsWith(String.valueOf(R.layout.port_map_data_layout))) {
							layoutType = PORT;
							// Port-style layers are told apart by the layer name in the third part
							// of the token.
							if (markerIdArray.length == 3) {
								for (GeoToggleHolder geoToggleHolder : layersHolders) {
									if (geoToggleHolder.name.equals(markerIdArray[2])) {
										dataLayerGJL = geoToggleHolder.geoJsonLayer;
										break;
									}
								}
							}
						} else if (layoutId.startsWith(String.valueOf(R.layout.sarais_map_data_layout))) {
							layoutType = SARAIS;
							dataLayerGJL = sarAisLayer;
						}

						// The feature is picked by the index written in prepareDataLayer, which
						// relies on getFeatures() keeping the same order.
						GeoJsonFeature geoJsonFeature = Lists.newArrayList(dataLayerGJL.getFeatures()).get(Integer.parseInt(markerIdArray[1]));
						// Child views must be tagged "station", "port" or "sarais" and implement
						// IJalmeRiaGeoDataLayout.
						visibleDataLayer = findViewWithTag(layoutType);
						((IJalmeRiaGeoDataLayout) visibleDataLayer).layoutGeoData(geoJsonFeature);
						visibleDataLayer.setVisibility(VISIBLE);

						// The host listener is told about data marker clicks after the panel is
						// shown.
						if (jalmeriaInfoWindowClickListener != null) {
							jalmeriaInfoWindowClickListener.onInfoWindowClick(marker);
						}
					} else {
						// Work out which button of the info window was tapped from the last touch event
						Point screenPoint = googleMap.getProjection().toScreenLocation(marker.getPosition());
						// After offsetting, x is measured from the window's left edge, assuming
						// the window is centred on the marker. y is 0 at height + 32dp above the
						// marker point. Example: marker at screen (500, 800), window 200×120 px,
						// 32dp = 64 px: a touch at (520, 610) becomes (120, -6).
						copyEv.offsetLocation(-screenPoint.x + selectedLocationInfoWindow.getWidth()/2, -screenPoint.y + selectedLocationInfoWindow.getHeight() + DelphinusApplication.getPixelsFromDp(32));
						// A touch with y between -32dp and 0 hits the button row. x from 0 to 32dp
						// selects weather, and x from 46dp to 92dp selects nearby.
						if (copyEv.getY() < 0 && copyEv.getY() > (-1 * DelphinusApplication.getPixelsFromDp(32)) && !weatherOnly) {
							if (copyEv.getX() > 0 && copyEv.getX() < DelphinusApplication.getPixelsFromDp(32)) {
								if (jalmeriaInfoWindowClickListener != null) {
									jalmeriaInfoWindowClickListener.onInfoWindowClick(marker);
								}
								((IWeatherView)getActivity()).showWeatherForLocation(marker.getPosition());
							} else if (copyEv.getX() > (DelphinusApplication.getPixelsFromDp(46)) && copyEv.getX() < (DelphinusApplication.getPixelsFromDp(92))) {
								Intent nearbyActivity = new Intent(DelphinusApplication.getContext(), NearbyInformationActivity.class);
								nearbyActivity.putExtra("jalmeria.EXTRA_LATLNG", marker.getPosition());
								getActivity().startActivity(nearbyActivity);
							}
						} else if (weatherOnly) {
							// In the nearby-only window, any tap opens nearby information for the
							// marker's position.
							Intent nearbyActivity = new Intent(DelphinusApplication.getContext(), NearbyInformationActivity.class);
							nearbyActivity.putExtra("jalmeria.EXTRA_LATLNG", marker.getPosition());
							getActivity().startActivity(nearbyActivity);
						}
					}
				}
			}
		});
	}
	
	/**
	 * Sail plan markers are recognised only by these snippet prefixes; the snippet must not be
	 * null.
	 */
	private static boolean isSailPlanPoint(Marker marker) {
		return marker.getSnippet().startsWith("SAIL_PLAN_START_POINT") || marker.getSnippet().startsWith("SAIL_PLAN_END_POINT") || marker.getSnippet().startsWith("SAIL_PLAN_WAY_POINT");
	}
	
	private static boolean isUserSelectedPoint(Marker marker) {
		return marker.getSnippet().startsWith(USER_SELECTED_LOCATION);
	}
	
	/**
	 * Returns true when the new tap falls inside the old pin's icon, drawn centred horizontally
	 * with its bottom at the pin's point. Example: icon 40×60 px at (200, 300) gives the rectangle
	 * x 180–220, y 240–300, so a tap at (210, 280) counts and one at (230, 280) does not.
	 */
	private boolean previousPositionClicked(LatLng newPosition, LatLng previousPosition, GoogleMap googleMap) {
		boolean handled;
		if (previousPosition == null) {
			handled = false;
		} else {
			Point newPoint = googleMap.getProjection().toScreenLocation(newPosition);
			Point previousPoint = googleMap.getProjection().toScreenLocation(previousPosition);

			Rect pinRect = new Rect(
					previousPoint.x - positionIconWidth/2, previousPoint.y - positionIconHeight, previousPoint.x + positionIconWidth/2, previousPoint.y
					);

			handled = pinRect.contains(newPoint.x, newPoint.y);

		}

		return handled;
	}

	/**
	 * Builds a holder only for optional layers that have a raw resource. An identifier of 0 hides
	 * that layer's toggle and divider instead. All of them use the port panel layout, titles from
	 * "name" and no snippet text.
	 */
	private void initialiseLayers() {
		for (String layerName : OPTIONAL_LAYERS) {
			int resourceFile = DelphinusApplication.getResourceIdentifier(layerName, "raw");
			if (resourceFile != 0) {
				GeoToggleHolder geoToggleHolder = createGeoToggleForResource(R.layout.port_map_data_layout, layerName,
						DelphinusApplication.getResourceIdentifier(layerName+"_pin", "drawable"),
						resourceFile, "name", null);
				
				// Toggle buttons are looked up in the activity by the "<name>ToggleBtn" naming
				// convention.
				geoToggleHolder.toggleBtn = (ToggleButton) getActivity().findViewById(DelphinusApplication.getResourceIdentifier(layerName + "ToggleBtn", "id"));
				geoToggleHolder.toggleBtn.setOnCheckedChangeListener(geoToggleHolder.onCheckedChangeListener);
				geoToggleHolder.name = layerName;
				
				layersHolders.add(geoToggleHolder);
			} else {
				getActivity().findViewById(DelphinusApplication.getResourceIdentifier(layerName + "ToggleBtn", "id")).setVisibility(GONE);
				getActivity().findViewById(DelphinusApplication.getResourceIdentifier(layerName + "ToggleBtnDivider", "id")).setVisibility(GONE);
			}
		}
	}

	/**
	 * Creates each polling task once and posts both for immediate execution; each task then
	 * reposts itself every ten minutes.
	 */
	public void resume() {		
		if (sarAisHandlerTask == null) {
			sarAisHandlerTask = new SARAisHandlerTask(this);
		}

		if (flagAlphaHandlerTask == null) {
			flagAlphaHandlerTask = new FlagAlphaHandlerTask(this);
		}

		mHandler.post(sarAisHandlerTask);
		mHandler.post(flagAlphaHandlerTask);
	}

	/**
	 * removeCallbacks drops the pending post of each task, which stops its polling chain until
	 * resume posts it again.
	 */
	public void pause() {
		if (sarAisHandlerTask != null && googleMapReady && mHandler != null) {
			mHandler.removeCallbacks(sarAisHandlerTask);
		}

		if (flagAlphaHandlerTask != null && googleMapReady && mHandler != null) {
			mHandler.removeCallbacks(flagAlphaHandlerTask);
		}
	}

	/**
	 * Clears everything drawn on the map. The polling tasks are not stopped here.
	 */
	public void destroy() {
		if (googleMap != null) {
			googleMap.clear();
		}
	}
	
	public void enableAllDataLayers() {
		setCheckedAllDataLayers(true);
	}
	
	public void disableAllDataLayers() {
		setCheckedAllDataLayers(false);
	}
	
	/**
	 * setChecked fires each toggle's listener when the state changes, so this adds or removes the
	 * layers through the same code as a user tap.
	 */
	private void setCheckedAllDataLayers(boolean beChecked) {
		boathouseToggleBtn.setChecked(beChecked);
		
		for (GeoToggleHolder geoToggleHolder : layersHolders) {
			geoToggleHolder.toggleBtn.setChecked(beChecked);
		}
	}

	/**
	 * Removes the pending flag alpha post and runs a fetch now, which restarts its ten-minute
	 * cycle.
	 */
	public void reDrawFlagAlpha() {
		if (flagAlphaHandlerTask != null) {
			mHandler.removeCallbacks(flagAlphaHandlerTask);
			mHandler.post(flagAlphaHandlerTask);
		}
	}

	/**
	 * Returns true only when it hid an open detail panel, and then tells the host through
	 * showOnBack.
	 */
	public boolean doOnBackPressed() {
		boolean backPressedHandled = false;
		if (visibleDataLayer != null && visibleDataLayer.getVisibility() == View.VISIBLE) {
			visibleDataLayer.setVisibility(GONE);
			if (jalmeriaInfoWindowClickListener != null) {
				jalmeriaInfoWindowClickListener.showOnBack();
			}
			backPressedHandled = true;
		}
		return backPressedHandled;
	}
	
	/**
	 * Keeps a copy of every touch for the info window click handler and still returns the default
	 * result, so touches reach the map as usual.
	 */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		copyEv = MotionEvent.obtain(ev);
		return super.onInterceptTouchEvent(ev);
	}

	public void setCategorySelectorBottomMarginTo(final int yPos) {
		// Posted so it runs after layout; it assumes the container's parent is a RelativeLayout.
		categorySelectorContainer.post(new Runnable() {
			
			@Override
			public void run() {
				RelativeLayout.LayoutParams categorySelectorParams = (RelativeLayout.LayoutParams) categorySelectorContainer.getLayoutParams();
				categorySelectorParams.setMargins(categorySelectorParams.leftMargin, categorySelectorParams.topMargin, categorySelectorParams.rightMargin, yPos);
				categorySelectorContainer.setLayoutParams(categorySelectorParams);
			}
		});
	}
	
	public GoogleMap getGoogleMap() {
		return googleMap;
	}
	
	public void setOnCameraChangeListener(JalmeriaMapOnCameraChangeListener onCameraChangeListener) {
		jalmeriaMapOnCameraChangeListener = onCameraChangeListener;
	}
	
	public void setInfoWindowAdapter(JalmeriaMapInfoWindowAdapter infoWindowAdapter) {
		jalmeriaInfoWindowAdapter = infoWindowAdapter;
	}
	
	public void setInfoWindowClickListener(JalmeriaMapInfoWindowClickListener infoWindowClickListener) {
		jalmeriaInfoWindowClickListener = infoWindowClickListener;
	}

	/**
	 * Ties a toggle button to its GeoJSON layer and listener. For the boathouse layer,
	 * geoResourceIdentifier records which resource the layer was built from; name is the optional
	 * layer key parsed from snippets.
	 */
	private class GeoToggleHolder {
		GeoJsonLayer geoJsonLayer;
		ToggleButton toggleBtn;
		String name;
		android.widget.CompoundButton.OnCheckedChangeListener onCheckedChangeListener;
		int geoResourceIdentifier;
	}
	
	/**
	 * Fetches flag alpha data off the main thread, converts it to GeoJSON and swaps it in as a new
	 * layer. The WeakReference keeps the pending handler post from holding the layout alive.
	 */
	private static class FlagAlphaHandlerTask implements Runnable {
		private WeakReference<JalmeRiaMapLayout> jalmeRiaMap;

		public FlagAlphaHandlerTask(JalmeRiaMapLayout jalmeRiaMap) {
			this.jalmeRiaMap = new WeakReference<JalmeRiaMapLayout>(jalmeRiaMap);
		}

		@Override
		public void run() {
			if (jalmeRiaMap.get() != null) {
				new DelphinusRoboAsyncTask<JSONObject>(jalmeRiaMap.get().getContext(), new PostActionCommand<JSONObject>() {

					@Override
					public void executeAction(JSONObject result) {
						// A null result leaves the current layer in place; errors are ignored and
						// the next poll tries again.
						if (result != null) {
							if (jalmeRiaMap.get().flagAlphaLayer != null) {
								jalmeRiaMap.get().flagAlphaLayer.removeLayerFromMap();
							}
							// Features titled "flagAlpha" get a circle and flag alpha text;
							// "datetime" is formatted into the activation time.
							jalmeRiaMap.get().flagAlphaLayer = jalmeRiaMap.get().prepareDataLayerFromJSONObject(R.layout.flag_alpha_map_data_layout, R.drawable.flag_alpha_up_pin, result, "featureName", "datetime");
							jalmeRiaMap.get().flagAlphaLayer.addLayerToMap();
						}
					}

					@Override
					public void onError(String message) {}

					@Override
					public void onError(HttpStatus statusCode, String responseError) {}
				}) {

					@Override
					public JSONObject doCall() throws GeneralException {
						// The server returns a JSON array, which is converted to a GeoJSON object
						// before the layer is built.
						JSONArray flagAlphaArray = serviceClient.getFlagAlphaData();
						return JSONUtils.convertToGeoJSON(flagAlphaArray);
					}
				}.execute();

				// The next run is scheduled whether or not this fetch succeeds.
				jalmeRiaMap.get().mHandler.postDelayed(this, FLAG_ALPHA_POLLING_INTERVAL);
			}
			// Once the layout is gone the task is simply not posted again
		}
	}

	/**
	 * Same polling pattern as the flag alpha task, for SAR data, with ship name as title and call
	 * sign as snippet text.
	 */
	private static class SARAisHandlerTask implements Runnable {
		private WeakReference<JalmeRiaMapLayout> jalmeRiaMap;

		public SARAisHandlerTask(JalmeRiaMapLayout jalmeRiaMap) {
			this.jalmeRiaMap = new WeakReference<JalmeRiaMapLayout>(jalmeRiaMap);
		}

		@Override
		public void run() {
			if (jalmeRiaMap.get() != null) {
				new DelphinusRoboAsyncTask<JSONObject>(jalmeRiaMap.get().getContext(), new PostActionCommand<JSONObject>() {

					@Override
					public void executeAction(JSONObject result) {
						if (result != null) {
							if (jalmeRiaMap.get().sarAisLayer != null) {
								jalmeRiaMap.get().sarAisLayer.removeLayerFromMap();
							}
							// Rebuilding gives new feature indexes; the info window click handler
							// reads features from whichever layer is current.
							jalmeRiaMap.get().sarAisLayer = jalmeRiaMap.get().prepareDataLayerFromJSONObject(R.layout.sarais_map_data_layout, R.drawable.sar_icon, result, "shipName", "callSign");
							jalmeRiaMap.get().sarAisLayer.addLayerToMap();
						}
					}

					@Override
					public void onError(String message) {}

					@Override
					public void onError(HttpStatus statusCode, String responseBody) {}
				}) {

					@Override
					public JSONObject doCall() {
						return serviceClient.getSARAISData();
					}
				}.execute();

				// Reposts itself every ten minutes while the layout is still reachable.
				jalmeRiaMap.get().mHandler.postDelayed(this, SAR_AIS_POLLING_INTERVAL);
			}
			// Once the layout is gone the task is simply not posted again
		}
	}

	/**
	 * Returns the map fragment's own view, which can be null before the fragment creates it.
	 */
	public View getMapView() {
		return supportMapFragment.getView();
	}
	
	public void showTapMapInfoPanel() {
		findViewById(R.id.tapMapToGetInfoPanel).setVisibility(VISIBLE);
	}
	
	/**
	 * Called after the built-in zoom handling, except for changes past the maximum zoom.
	 */
	public interface JalmeriaMapOnCameraChangeListener {
		void onCameraChange(CameraPosition cameraPosition);
	}
	
	/**
	 * Implemented by the host activity; onMapReady receives the map before the tile overlay and
	 * listeners are set up, and disableDropPinOnLocation decides whether map taps drop pins.
	 */
	public interface JalmeriaOnMapReadyListener {
		void onMapReady(GoogleMap googleMap);
		boolean disableDropPinOnLocation();
	}
	
	/**
	 * Returning null from either method leaves the decision to the built-in adapter.
	 */
	public interface JalmeriaMapInfoWindowAdapter {
		View getInfoContents(Marker marker);
		View getInfoWindow(Marker marker);
	}
	
	public interface JalmeriaMapInfoWindowClickListener {
		/**
		 * Called after a data panel opens and before the weather view is shown; its return value
		 * is not read here.
		 */
		boolean onInfoWindowClick(Marker marker);
		void showOnBack();
	}
}
