/*
 * Displays a map screen and, once the SupportMapFragment reports its GoogleMap ready, adds a tile
 * overlay supplied by JalmeRiaMapTileProvider on top of the base map. The base class's hook
 * methods are given fixed answers and do nothing else.
 */
package ie.velvinor.delphinus.activity;

import android.os.Bundle;
import android.view.Menu;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import ie.velvinor.delphinus.tiles.JalmeRiaMapTileProvider;

import jalmeria.R;

/**
 * A map screen whose only content is a tile overlay from JalmeRiaMapTileProvider.
 */
public class DummyMapActivity extends DelphinusRoboSherlockMapActivity {

	private static final String MOON_MAP_URL_FORMAT = "http://mw1.google.com/mw-planetary/lunar/lunarmaps_v1/clem_bw/%d/%d/%d.jpg";
	private static final String JALMERIA_MAP_URL_FORMAT = "http://api.tiles.mapbox.com/v4/exampleuser.exampletiles/%1$d/%2$d/%3$d.png?access_token=YOUR_MAPBOX_ACCESS_TOKEN";
	private String tileServerUrl;
	
	@Override
	protected void clearAppAssistant() {
		// Not applicable
	}
	
	@Override
	public boolean ignoreNullUser() {
		return false;
	}

	@Override
	protected boolean doInitialiseHelpScreen() {
		return true;
	}
	
	private void initializeResources() {
		tileServerUrl = getResources().getString(R.string.altMapTileServerUrl);		
	}

	@Override
	public void doSetContentView() {
		setContentView(R.layout.activity_dummy_map);
	}

	@Override
	public void doCreate(Bundle savedInstanceState) {
		// Loads tileServerUrl from resources before the map is requested.
		initializeResources();
		
		// The cast returns null if the layout has no fragment with this id, and the following call
		// would then fail.
		SupportMapFragment fm = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.mapFragment);
		// getMapAsync delivers the map on the main thread once it is ready, so the overlay can
		// only be added inside this callback.
		fm.getMapAsync(new OnMapReadyCallback() {					
					@Override
					public void onMapReady(GoogleMap googleMap) {						
						// Add map tile layer
						TileProvider tileProvider = new JalmeRiaMapTileProvider(256, 256);
						googleMap.addTileOverlay(new TileOverlayOptions().tileProvider(tileProvider));				
					}
				});

	}

	@Override
	public boolean doOnNavigationItemSelected(int itemPosition, long itemId) {
		return false;
	}

	@Override
	public boolean doCreateOptionsMenu(Menu menu) {
		return false;
	}

	@Override
	public void doOnRestoreInstanceState(Bundle savedInstanceState) {		
	}

	@Override
	protected boolean doOnBackPressed() {
		return false;
	}

	
}
