/*
 * Robolectric tests that open the weather overlay as a user would and check the texts it shows
 * once the progress dialog has closed. The Met Eireann tests go through the home drawer, the
 * launch pad, the sail plan toolbar and a pin on the explorer map, plus a removed feature and a
 * stopped FTP server. The provider tests run under FlavourApp, whose static STRINGS map overrides
 * getString so the presenter factory picks another provider and its URLs. forecast then builds
 * Host around that provider's layout and starts the presenter for a pin or a GPS fix.
 */
package ie.velvinor.delphinus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import ie.velvinor.delphinus.view.ZeeWeerWeatherLayout;
import ie.velvinor.delphinus.weather.IWeatherPresenter;
import ie.velvinor.delphinus.weather.IWeatherView;
import ie.velvinor.delphinus.weather.WeatherPresenterFactory;
import ie.velvinor.delphinus.weather.dgzrs.DWDWeatherLayout;
import ie.velvinor.delphinus.weather.flbi.FMIWeatherLayout;
import ie.velvinor.delphinus.weather.rs.YrNoWeatherLayout;
import ie.velvinor.delphinus.weather.uk.UkMetOfficeWeatherLayout;
import ie.velvinor.jalmeria.widget.JalmeRiaMapLayout;
import jalmeria.R;
import stubs.ftp.StubFtpServer;

/**
 * The weather overlay. This build is the Irish flavour (R.string.weatherProvider "meteireann": Met Eireann
 * over FTP from stubs/ftp); the other providers run as their flavours would pick them, through the factory.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

	@Before
	public void freshInstall() throws Exception {
		AppTestSupport.freshInstall();
		// Both location permissions are granted before each test, so the app's permission checks
		// pass without a request dialog.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
	}

	@Test
	public void theDrawerTheSailPlanAndADroppedPinShowTheMetEireannForecast() throws Exception {
		Activity home = AppTestSupport.startSignedIn(PerformanceTest.newUserWithVessel());
		home.findViewById(R.id.weatherNavOption).performClick();
		assertTrue(shown(home).contains("Sea area forecast for Irish coastal waters"));
		home.onBackPressed();
		assertEquals(View.GONE, home.findViewById(R.id.weatherContainer).getVisibility());

		home.findViewById(R.id.sailPlanLongLaunchPadItem).performClick();
		Activity sailPlan = AppTestSupport.next(home);
		((ViewGroup) sailPlan.findViewById(R.id.toolbarContainer)).getChildAt(0).performClick();
		assertTrue(shown(sailPlan).contains("Malin Head"));

		sailPlan.findViewById(R.id.explorerNavOption).performClick();
		Activity explorer = AppTestSupport.next(sailPlan);
		JalmeRiaMapLayout map = explorer.findViewById(R.id.jalmeriaMap);
		AppTestSupport.waitFor(() -> map.getGoogleMap() != null);
		AppTestSupport.gps(53.30, -6.10);
		// The comparison is exact, so this waits until the camera has centred on the GPS fix
		// before any tap is placed.
		AppTestSupport.waitFor(() -> map.getGoogleMap().getCameraPosition().target.latitude == 53.30);
		// 0.01 degrees of latitude south of the fix, about 1.1 km.
		LatLng pin = new LatLng(53.29, -6.10);
		tapMap(map, pin, 0, 0);
		GoogleMap googleMap = map.getGoogleMap();
		// the dropped pin, the marker with its window open (the map's layers may add markers after it)
		Marker marker = googleMap.getMarkers().stream().filter(Marker::isInfoWindowShown).findFirst().get();
		// Drawn again so the info window has been laid out and its width and height are real when
		// read below.
		draw(map);
		View window = googleMap.getInfoWindowAdapter().getInfoContents(marker);
		float dp = explorer.getResources().getDisplayMetrics().density;
		// the weather button is the first 32 dp of the 32 dp band above the info window
		tapMap(map, pin, -window.getWidth() / 2f + 16 * dp, -window.getHeight() - 48 * dp);
		assertTrue(shown(explorer).contains("Irish Sea"));
	}

	@Test
	public void withoutTheWeatherFeatureTheWeatherTileShowsNothing() throws Exception {
		String email = AppTestSupport.newUser();
		TestServers.start().removeFeatures(email, "weather");
		Activity home = AppTestSupport.startSignedIn(email);
		home.findViewById(R.id.weatherLaunchPadItem).performClick();
		// Two seconds of main-looper time lets any request the click would start get as far as its
		// progress dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, home.findViewById(R.id.weatherNavOption).getVisibility());
		assertEquals(View.GONE, home.findViewById(R.id.weatherContainer).getVisibility());
		// getShownDialogs keeps every dialog shown so far, closed ones too, so a brief progress
		// dialog is still caught; the AlertDialog cast only runs after instanceof ProgressDialog
		// has passed.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// no weather request started
			assertFalse(dialog instanceof ProgressDialog && home.getString(R.string.simpleOneMomentPlease).equals(shadowOf((AlertDialog) dialog).getMessage()));
		}
	}

	@Test
	public void anUnreachableWeatherServiceShowsTheErrorMessage() throws Exception {
		Activity home = AppTestSupport.startSignedIn(AppTestSupport.newUser());
		StubFtpServer.stop();
		try {
			home.findViewById(R.id.weatherLaunchPadItem).performClick();
			AppTestSupport.waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		} finally {
			// Restarted in finally so later tests still find the server on port 21 even if the
			// wait above fails.
			StubFtpServer.start(21);
		}
		// The dialog that replaced the progress dialog must be an AlertDialog with the error
		// message, and the overlay stays hidden.
		assertEquals(home.getString(R.string.weatherErrorMessage), shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
		assertEquals(View.GONE, home.findViewById(R.id.weatherContainer).getVisibility());
	}

	@Test
	@Config(application = FlavourApp.class)
	public void yrNoForAPinSearchesThePlaceThenShowsItsForecast() throws Exception {
		// The strings after the pin are resource id and value pairs: a search URL, then a place
		// forecast URL.
		String shown = forecast("yrno", YrNoWeatherLayout.class, new LatLng(59.9, 10.7),
				R.string.weatherServiceUrl, "http://localhost:8089/weather/yrno/search/%s/%s/%s",
				R.string.secondaryWeatherServiceUrl, "http://localhost:8089/weather/yrno/place/%s/forecast.xml");
		// text ends each visible text with ' | ', so the first two texts must be Close and the
		// pin's position to two decimals.
		assertTrue(shown, shown.startsWith("Close | Sea area 59.90N 10.70E |"));
		assertTrue(shown, shown.contains("m/s from"));
	}

	@Test
	@Config(application = FlavourApp.class)
	public void fmiAtTheGpsFixShowsHirlamAndWamForecasts() throws Exception {
		String shown = forecast("fmi", FMIWeatherLayout.class, null,
				R.string.weatherServiceUrl, "http://localhost:8089/weather/fmi/%s/%s/%s/%s/%s/%s");
		assertTrue(shown, shown.contains("Pressure ") && shown.contains("Waves | ") && shown.contains("Hourly"));
		// the wave period is a time
		assertTrue(shown, shown.matches("(?s).*Waves \\| [0-9.]+m \\| [0-9.]+s \\|.*"));
	}

	@Test
	@Config(application = FlavourApp.class)
	public void dwdOverFtpShowsTheNewestSeaForecast() throws Exception {
		// No URL strings are overridden, so the presenter reads this build's own URL values from
		// the base resources.
		String shown = forecast("dwd", DWDWeatherLayout.class, null);
		assertTrue(shown, shown.contains("Westliche Ostsee"));
	}

	@Test
	@Config(application = FlavourApp.class)
	public void ukMetOfficeShowsTheShippingForecast() throws Exception {
		String shown = forecast("ukmetoffice", UkMetOfficeWeatherLayout.class, null,
				R.string.weatherServiceUrl, "http://localhost:8089/weather/uk/shipping.xml");
		assertTrue(shown, shown.contains("Shipping Forecast") && shown.contains("Viking | Forecast"));
	}

	@Test
	@Config(application = FlavourApp.class)
	public void zeeWeerAtTheGpsFixShowsLiveWeatherAndTides() throws Exception {
		String shown = forecast("zeeweer", ZeeWeerWeatherLayout.class, null,
				R.string.weatherServiceUrl, "http://localhost:8089/weather/zeeweer/%s/%s/%s");
		assertTrue(shown, shown.contains("Sea area 52.10N 4.30E") && shown.contains("High water: "));
	}

	/** Waits for the overlay with its forecast, once the progress dialog has gone; returns its texts. */
	static String shown(Activity activity) {
		View container = activity.findViewById(R.id.weatherContainer);
		// Ready when the container is visible and the newest dialog is no longer showing.
		AppTestSupport.waitFor(() -> container.getVisibility() == View.VISIBLE && !ShadowDialog.getLatestDialog().isShowing());
		return text(container);
	}

	/** The map draws itself (and lays out its info window), as the screen shows it before the finger comes. */
	static void draw(JalmeRiaMapLayout layout) {
		layout.getMapView().draw(new Canvas());
	}

	/** A finger tap on the map, dx and dy pixels off a place. */
	static void tapMap(JalmeRiaMapLayout layout, LatLng place, float dx, float dy) {
		draw(layout);
		View mapView = layout.getMapView();
		Point point = layout.getGoogleMap().getProjection().toScreenLocation(place);
		int[] at = new int[2];
		// toScreenLocation gives a point within the map view; adding the view's place in the
		// window gives the coordinates the root view dispatches in.
		mapView.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		View root = mapView.getRootView();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at[0] + point.x + dx, at[1] + point.y + dy, 0));
		// Down and up share one down time and are 50 ms apart, a short tap rather than a long
		// press.
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at[0] + point.x + dx, at[1] + point.y + dy, 0));
		// 400 ms is longer than the platform's 300 ms double-tap timeout, so a tap that waits for
		// confirmation has been handled.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/**
	 * Builds the weather panel of another flavour: its provider and URL strings, and a screen whose
	 * weatherContainer is that provider's layout; the factory then picks the presenter as in that build.
	 */
	static String forecast(String provider, Class<? extends View> layout, LatLng pin, Object... strings) throws Exception {
		TestServers.start();
		// STRINGS is static and outlives a test, so the previous provider's values are cleared
		// first.
		FlavourApp.STRINGS.clear();
		FlavourApp.STRINGS.put(R.string.weatherProvider, provider);
		// Pairs of id and value; for yrno the two pairs set weatherServiceUrl and
		// secondaryWeatherServiceUrl. An odd count throws on the missing value.
		for (int i = 0; i < strings.length; i += 2) {
			FlavourApp.STRINGS.put((Integer) strings[i], (String) strings[i + 1]);
		}
		// Set before buildActivity, because Host reads it in onCreate and Robolectric creates Host
		// itself.
		Host.layout = layout;
		Host host = Robolectric.buildActivity(Host.class).setup().get();
		// Host's lifecycle never calls doOnCreate, so it is called here before any show.
		host.presenter.doOnCreate();
		if (pin != null) {
			host.showWeatherForLocation(pin);
		} else {
			// The request is made first and the fix sent after it, so the forecast shown is for
			// 52.1, 4.3.
			host.showWeather(null);
			AppTestSupport.gps(52.1, 4.3);
		}
		return shown(host);
	}

	/** The app's resources with the strings of another flavour. */
	public static class FlavourApp extends DelphinusApplication {
		static final Map<Integer, String> STRINGS = new HashMap<>();
		private Resources resources;

		@Override
		public Resources getResources() {
			if (resources == null) {
				Resources base = super.getResources();
				resources = new Resources(base.getClassLoader()) {
					@Override
					public String getString(int id) {
						// Only getString(int) is overridden; other lookups such as getText or
						// getString with format arguments still return this build's values.
						return STRINGS.containsKey(id) ? STRINGS.get(id) : super.getString(id);
					}
				};
				// The wrapper takes the base resources' implementation, so every other lookup
				// works as in the base.
				resources.setImpl(base.getImpl());
			}
			return resources;
		}
	}

	/** A screen that shows weather, as DelphinusActivity does, with the flavour's weatherContainer. */
	public static class Host extends Activity implements IWeatherView {
		static Class<? extends View> layout;
		IWeatherPresenter presenter = WeatherPresenterFactory.newWeatherPresenter(this);

		@Override
		public Resources getResources() {
			// Delegates to the application so Host sees FlavourApp's strings; an Activity
			// otherwise answers from its own base context.
			return getApplicationContext().getResources();
		}

		@Override
		protected void onCreate(Bundle savedInstanceState) {
			setTheme(R.style.AppTheme);
			super.onCreate(savedInstanceState);
			try {
				// The layout class needs a public constructor taking a Context; any reflection
				// failure fails the test as an AssertionError.
				View container = layout.getConstructor(Context.class).newInstance(this);
				container.setId(R.id.weatherContainer);
				setContentView(container);
			} catch (ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
		}

		@Override
		public void showWeather(View view) {
			presenter.show();
		}

		@Override
		public void showWeatherForLocation(LatLng latLng) {
			presenter.show(latLng.latitude, latLng.longitude);
		}
	}

	/**
	 * Joins the texts of all visible TextViews under v, depth first, each followed by ' | '; a
	 * Close button then a label gives 'Close | Sea area 59.90N 10.70E | '.
	 */
	static String text(View v) {
		StringBuilder sb = new StringBuilder();
		texts(v, sb);
		return sb.toString();
	}

	static void texts(View v, StringBuilder sb) {
		// A hidden view returns at once, so a hidden group hides all its children too.
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) sb.append(((TextView) v).getText()).append(" | ");
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
	}
}

