/*
 * Map screen that centres on the user's position. When the map is ready, data layers are turned
 * off and the camera first moves to a default location read from resources. After the location
 * client connects, a single high-accuracy fix moves the camera again to the user at the in-app
 * zoom. Resume, pause and destroy are forwarded to the map layout. Back presses go first to the
 * weather panel and then to the map layout.
 */
package ie.velvinor.jalmeria.activities;

import android.location.Location;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.activity.DelphinusRoboSherlockMapActivity;
import ie.velvinor.delphinus.location.JalmeRiaLocationClient;
import ie.velvinor.delphinus.ui.assistant.Assistable;
import ie.velvinor.jalmeria.widget.JalmeRiaMapLayout;

import jalmeria.R;

public class ExplorerActivity extends DelphinusRoboSherlockMapActivity implements JalmeRiaMapLayout.JalmeriaOnMapReadyListener, Assistable
{
	private static final String HELP_SCREEN_EXPLORER = "HELP_SCREEN_EXPLORER";

	/**
	 * Zoom used once the user's location is known; the default* fields are used before that.
	 */
	private int mapZoom;
	private double defaultMapLatitude;
	private double defaultMapLongitude;
	private int defaultMapZoom;

	private JalmeRiaMapLayout jalmeRiaMapLayout;
	private LinearLayout encWarningContainer;

	@Override
	protected boolean doOnBackPressed()
	{
		boolean result = false;

		// If weather screen is visible, then close weather only
		if (weatherPresenter.isVisible())
		{
			weatherPresenter.close();
			result = true;
		}
		else
		{
			// When weather is not showing, the map layout decides whether the back press was
			// consumed.
			result = jalmeRiaMapLayout.doOnBackPressed();
		}
		
		return result;
	}

	@Override
	protected void clearAppAssistant() { }
	
	@Override
	public boolean ignoreNullUser()
	{
		return false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// jalmeRiaMapLayout is assigned only in doCreate, so lifecycle callbacks check it before
		// use.
		if (jalmeRiaMapLayout != null)
		{
			jalmeRiaMapLayout.resume();
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		if (jalmeRiaMapLayout != null)
		{
			jalmeRiaMapLayout.pause();
		}
	}

	private void initializeView()
	{
		jalmeRiaMapLayout = (JalmeRiaMapLayout) findViewById(R.id.jalmeriaMap);
		encWarningContainer = (LinearLayout) findViewById(R.id.encWarningContainer);
	}

	private void initializeResources()
	{
		// The defaults are stored as string resources and parsed here. A value that is not numeric
		// throws NumberFormatException and aborts doCreate.
		mapZoom = getResources().getInteger(R.integer.inAppMapZoom);
		defaultMapLatitude = Double.parseDouble(getResources().getString(R.string.defaultMapLatitude));
		defaultMapLongitude = Double.parseDouble(getResources().getString(R.string.defaultMapLongitude));
		defaultMapZoom = Integer.parseInt(getResources().getString(R.string.defaultMapZoom));
	}

	@Override
	public void doSetContentView()
	{
		setContentView(R.layout.activity_explorer_layout);
	}

	@Override
	public void doCreate(Bundle savedInstanceState)
	{
		// Views must be looked up before the map layout calls below, which would otherwise hit a
		// null field.
		initializeView();
		initializeResources();
		weatherPresenter.doOnCreate();
		jalmeRiaMapLayout.showTapMapInfoPanel();
		jalmeRiaMapLayout.setCategorySelectorBottomMarginTo(DelphinusApplication.getPixelsFromDp(40.0F));
		flurryEvent = "ExplorerMapScreen";
		helpScreenName = HELP_SCREEN_EXPLORER;
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The weather presenter is detached on destroy, matching its doOnCreate call.
		weatherPresenter.detach();
		if (jalmeRiaMapLayout != null)
		{
			jalmeRiaMapLayout.destroy();
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean doOnNavigationItemSelected(int itemPosition, long itemId)
	{
		return false;
	}

	@Override
	public boolean doCreateOptionsMenu(Menu menu)
	{
		return true;
	}
	
	@Override
	public void doOnRestoreInstanceState(Bundle savedInstanceState)
	{
		
	}

	@Override
	protected boolean doInitialiseHelpScreen()
	{
		// Help shows a single text section.
		assistant.newScreen(HELP_SCREEN_EXPLORER, this, helpBackground, rootLayout != null ? rootLayout : this.viewContainer, false)
		.addSectionString(null, R.string.explorer);

		return true;
	}

	@Override
	public void onMapReady(final GoogleMap googleMap)
	{
		// Hides all data layers so the map first shows only the base map and location.
		jalmeRiaMapLayout.disableAllDataLayers();

		// Set location on map
		final JalmeRiaLocationClient jalmeRiaLocationClient = new JalmeRiaLocationClient(this);
		// The camera and location work run in the callback, which fires only after the client has
		// connected.
		jalmeRiaLocationClient.connect(new JalmeRiaLocationClient.IOnConnectedAction()
		{
			@Override
			public void executeAction() {
				LocationRequest locationRequest = LocationRequest.create();
				// Zero intervals with a single update ask for one fix as soon as one is available,
				// after which updates stop.
				locationRequest.setInterval(0);
				locationRequest.setFastestInterval(0);
				locationRequest.setNumUpdates(1);
				locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

				// Moves to the configured default area right away, so the map is not blank while
				// the fix is pending.
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
						new LatLng(defaultMapLatitude, defaultMapLongitude),
						defaultMapZoom));

				jalmeRiaLocationClient.requestLocationUpdates(locationRequest, new LocationListener()
				{
					@Override
					public void onLocationChanged(Location location)
					{
						// Recentres on the fix at mapZoom; with setNumUpdates(1) this runs at most
						// once per connect.
						googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
								new LatLng(location.getLatitude(), location.getLongitude()),
								mapZoom));
					}
	        	});
			}
		});
	}

	@Override
	public boolean disableDropPinOnLocation()
	{
		return false;
	}

	public void dismissEncWarning(View view)
	{
		// Hides the warning banner; GONE frees its layout space, and later taps do nothing.
		if (encWarningContainer.getVisibility() == View.VISIBLE)
		{
			encWarningContainer.setVisibility(View.GONE);
		}
	}

}
