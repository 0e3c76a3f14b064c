/*
 * Drives the explorer map, the Nearby information lists and the safety information menu through
 * Robolectric, mostly with taps sent as real touch events at window coordinates. Each test starts
 * from a fresh install with location, phone, camera and storage permissions granted, signs in a
 * new user and opens a screen from the home drawer. A map tap draws the map view, projects a
 * LatLng to a screen point, adds a dp offset and the map view's window position, and dispatches
 * the touch at the root view. Positions come from gps() fixes, and list contents are read back
 * from each adapter's GeoJSON features.
 */
package ie.velvinor.delphinus;

import static ie.velvinor.delphinus.AppTestSupport.gps;
import static ie.velvinor.delphinus.AppTestSupport.newUser;
import static ie.velvinor.delphinus.AppTestSupport.next;
import static ie.velvinor.delphinus.AppTestSupport.startSignedIn;
import static ie.velvinor.delphinus.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.jalmeria.activities.NearbyInformationActivity;
import ie.velvinor.jalmeria.geojson.JalmeRiaGeoJsonFeatureHolder;
import ie.velvinor.jalmeria.geojson.VHFChannelGeoJsonFeatureHolder;
import ie.velvinor.jalmeria.widget.BusyWaterwaysListAdapter;
import ie.velvinor.jalmeria.widget.LifeboatStationsAdapter;
import ie.velvinor.jalmeria.widget.OptionalNearbyInfoListAdaptor;
import ie.velvinor.jalmeria.widget.JalmeRiaMapLayout;
import jalmeria.R;

/** The explorer map and its layers, nearby information and the safety information PDFs. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExplorerNearbySafetyTest {

	/**
	 * Runs before every test; granting the permissions up front means screens find them already
	 * held when they start and raise no prompt.
	 */
	@Before
	public void freshInstall() throws Exception {
		AppTestSupport.freshInstall();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/**
	 * Signs in, clicks a drawer option on the home screen and returns the activity that click
	 * started, as built by AppTestSupport.next.
	 */
	private static Activity fromDrawer(String email, int navOption) {
		Activity home = startSignedIn(email);
		home.findViewById(navOption).performClick();
		return next(home);
	}

	/** A finger tap at the middle of a view, through the window as the touch screen delivers it. */
	private static void tap(View view) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		tap(view.getRootView(), at[0] + view.getWidth() / 2f, at[1] + view.getHeight() / 2f);
	}

	/**
	 * Sends a down and then an up 50 ms later at the same point through the given root view, so
	 * the view hierarchy routes the touch itself; x and y must already be window coordinates, not
	 * view-local ones.
	 */
	private static void tap(View root, float x, float y) {
		long now = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		// past the double-tap timeout, so a single tap is confirmed
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	/** A view as the screen shows it (the map with its open info window laid out). */
	private static void draw(View view) {
		// Draws into a throwaway bitmap of the view's own size, so the view must be laid out:
		// Bitmap.createBitmap throws on a zero width or height.
		view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
	}

	/** A tap on the map, dx and dy pixels off a place, on the map as drawn. */
	private static void tapMap(JalmeRiaMapLayout layout, LatLng place, float dx, float dy) {
		View mapView = layout.getMapView();
		// The map is drawn before the projection is read so the screen point matches the map as it
		// is shown.
		draw(mapView);
		// toScreenLocation gives a point relative to the map view, so the map view's window offset
		// is added before the tap is sent.
		Point point = layout.getGoogleMap().getProjection().toScreenLocation(place);
		int[] at = new int[2];
		mapView.getLocationInWindow(at);
		tap(mapView.getRootView(), at[0] + point.x + dx, at[1] + point.y + dy);
	}

	/**
	 * Returns the first marker whose title equals the given one, or null when none does; callers
	 * use the result directly, so a missing title fails the test with a NullPointerException.
	 */
	private static Marker marker(GoogleMap map, String title) {
		for (Marker marker : map.getMarkers()) {
			if (title.equals(marker.getTitle())) {
				return marker;
			}
		}
		return null;
	}

	/**
	 * Collects every marker title in the map's marker order; an untitled marker adds null.
	 */
	private static List<String> titles(GoogleMap map) {
		List<String> titles = new ArrayList<String>();
		for (Marker marker : map.getMarkers()) {
			titles.add(marker.getTitle());
		}
		return titles;
	}

	/**
	 * Opens the explorer from the drawer, waits until the map object exists, then sends a GPS fix
	 * and waits until the camera sits on that exact latitude, so the caller starts with the map
	 * centred on the fix.
	 */
	private static JalmeRiaMapLayout openExplorerAt(Activity home, double latitude, double longitude) {
		home.findViewById(R.id.explorerNavOption).performClick();
		Activity explorer = next(home);
		JalmeRiaMapLayout layout = explorer.findViewById(R.id.jalmeriaMap);
		waitFor(() -> layout.getGoogleMap() != null);
		gps(latitude, longitude);
		waitFor(() -> layout.getGoogleMap().getCameraPosition().target.latitude == latitude);
		return layout;
	}

	/**
	 * Reads the text of a child view by id; the view must be a TextView or the cast fails.
	 */
	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	@Test
	public void explorerShowsTheLayersAroundTheFixAndAMarkerOrAPinOpensItsInformation() throws Exception {
		JalmeRiaMapLayout layout = openExplorerAt(startSignedIn(newUser()), 53.295, -6.13);
		GoogleMap map = layout.getGoogleMap();
		// Density turns the dp offsets below into pixels for tapMap.
		float dp = layout.getResources().getDisplayMetrics().density;
		// The zero tolerance requires the camera to settle on exactly zoom 13 after the fix.
		assertEquals(13, map.getCameraPosition().zoom, 0);
		// the tile overlay draws the tile server's tiles, and its cache knows the tileset's date
		assertTrue(map.getTileOverlays().get(0).getTileProvider().getTile(3957, 2657, 13).data.length > 0);
		// Any positive timestamp passes; the test only requires that some tileset date has been
		// stored.
		waitFor(() -> AppPreferences.getInstance().getTilesetModified() > 0);
		// the SAR vessels polled from the server
		waitFor(() -> titles(map).contains("Rescue 116"));

		// The layers button opens the layer toggles; the two taps after it switch on the lifeboat
		// stations and the ports, and the later layers tap toggles the menu again.
		tap(layout.findViewById(R.id.layersToggleBtn));
		tap(layout.findViewById(R.id.boathouseToggleBtn));
		tap(layout.findViewById(R.id.portsToggleBtn));
		assertTrue(titles(map).containsAll(List.of("Dún Laoghaire Lifeboat Station", "Dublin Port")));
		// a layer without data has no button
		assertEquals(View.GONE, layout.findViewById(R.id.doctorToggleBtn).getVisibility());
		tap(layout.findViewById(R.id.layersToggleBtn));

		Marker station = marker(map, "Dún Laoghaire Lifeboat Station");
		// At this camera, a tap 10 dp above the station's point hits its marker and opens its info
		// window; a tap 60 dp above lands on that open window and brings up the panel tagged
		// "station".
		tapMap(layout, station.getPosition(), 0, -10 * dp);
		assertTrue(station.isInfoWindowShown());
		tapMap(layout, station.getPosition(), 0, -60 * dp);
		View panel = layout.findViewWithTag("station");
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals("Dún Laoghaire Lifeboat Station", text(panel, R.id.stationName));

		// a pin dropped on open water; its Nearby button
		layout.doOnBackPressed();
		LatLng open = new LatLng(53.29, -6.12);
		tapMap(layout, open, 0, 0);
		// The dropped pin is the most recently added marker, so it is taken from the end of the
		// marker list.
		Marker pin = map.getMarkers().get(map.getMarkers().size() - 1);
		assertTrue(pin.isInfoWindowShown());
		// the layout finds the button from the window's size: Nearby is 46-92 dp across, in the 32 dp band atop it
		draw(layout.getMapView());
		// The adapter builds the pin's window contents so their width and height can place the
		// tap.
		View window = map.getInfoWindowAdapter().getInfoContents(pin);
		// Horizontally the tap goes back half the window width from the pin, then 69 dp right, the
		// middle of the 46–92 dp span; vertically it rises past the window's height by a further
		// 48 dp.
		tapMap(layout, open, -window.getWidth() / 2f + 69 * dp, -window.getHeight() - 48 * dp);
		// The explorer activity only records the intent; it is inspected here and then started by
		// hand below.
		Intent nearby = shadowOf((Activity) layout.getContext()).getNextStartedActivity();
		assertEquals(NearbyInformationActivity.class.getName(), nearby.getComponent().getClassName());
		LatLng pinned = nearby.getParcelableExtra("jalmeria.EXTRA_LATLNG");
		// The 0.001 degree tolerance allows for the pin's LatLng, derived from a tapped pixel,
		// differing slightly from the projected one.
		assertEquals(open.latitude, pinned.latitude, 0.001);
		assertEquals(open.longitude, pinned.longitude, 0.001);
		// Nearby, opened from the pin, lists around it without a GPS fix
		Activity nearbyPin = AppTestSupport.start(nearby);
		// Names are read from the fuel adapter's features via names(), in list order.
		tap(nearbyPin.findViewById(R.id.fuelOption));
		assertEquals(List.of("Dún Laoghaire Marina fuel berth", "Howth Marina fuel berth"), names(nearbyPin));
	}

	@Test
	public void theServersSarVesselsAndDivingFlagsArePolledOntoTheMap() throws Exception {
		// The test server raises a diving flag at the same point the fix is sent to, so the flag
		// lies inside the explorer's view.
		TestServers.start().raiseFlagAlpha(53.33, -6.13);
		JalmeRiaMapLayout layout = openExplorerAt(startSignedIn(newUser()), 53.33, -6.13);
		GoogleMap map = layout.getGoogleMap();
		String diving = layout.getContext().getString(R.string.divingActiveInArea);
		// Both the polled vessel and the flag arrive after the map opens, so the test waits until
		// both titles are present.
		waitFor(() -> titles(map).containsAll(List.of("Rescue 116", diving)));
		// a diving flag gets its 1 km circle and a text of its own, and has no details to open
		assertEquals(List.of(marker(map, diving).getPosition()), List.of(map.getCircles().get(0).getCenter()));
		assertTrue(marker(map, diving).getSnippet().startsWith("flagAlpha " + layout.getContext().getString(R.string.activated)));
		View flagWindow = map.getInfoWindowAdapter().getInfoContents(marker(map, diving));
		assertEquals(View.GONE, flagWindow.findViewById(R.id.chevron).getVisibility());

		// a SAR vessel's window opens its panel, with its photo
		Marker sar = marker(map, "Rescue 116");
		// Centres the camera on the vessel at zoom 13 so the two tap offsets below hit its marker
		// and then its window, as in the explorer test.
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(sar.getPosition(), 13));
		float dp = layout.getResources().getDisplayMetrics().density;
		tapMap(layout, sar.getPosition(), 0, -10 * dp);
		tapMap(layout, sar.getPosition(), 0, -50 * dp);
		View panel = layout.findViewWithTag("sarais");
		assertEquals(View.VISIBLE, panel.getVisibility());
		assertEquals("EIR116", text(panel, R.id.callSign));
		// The panel's image must have been created from the vessel's own drawable resource,
		// checked through the Robolectric drawable shadow.
		assertEquals(R.drawable.rescue_116, shadowOf(((ImageView) panel.findViewById(R.id.vesselImage)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void stationsFollowTheZoneUnderTheCameraAndLayersShowFromZoomFive() throws Exception {
		// Holyhead is in the RYA's zone
		JalmeRiaMapLayout layout = openExplorerAt(startSignedIn(newUser()), 53.31, -4.63);
		GoogleMap map = layout.getGoogleMap();
		// Opens the layer toggles and switches the lifeboat stations on at the Holyhead fix.
		tap(layout.findViewById(R.id.layersToggleBtn));
		tap(layout.findViewById(R.id.boathouseToggleBtn));
		assertTrue(titles(map).contains("Holyhead Lifeboat Station"));
		// Only the stations of the zone under the camera are drawn, so Howth's is absent here.
		assertFalse(titles(map).contains("Howth Lifeboat Station"));
		// Zoom 4.9 is just under the threshold and hides the layer; zoom 5 brings it back. The
		// looper is idled after each camera move so the camera change is handled before the
		// assertions.
		map.animateCamera(CameraUpdateFactory.zoomTo(4.9f));
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(titles(map).contains("Holyhead Lifeboat Station"));
		map.animateCamera(CameraUpdateFactory.zoomTo(5));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(titles(map).contains("Holyhead Lifeboat Station"));

		// off the Dutch coast, whose stations the app doesn't ship: the layer is off, not broken
		map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(52.5, 4.3), 10));
		shadowOf(Looper.getMainLooper()).idle();
		// Toggling the layer off and on again reloads it for the zone now under the camera; the
		// earlier zone's stations must be gone, and the toggles must not fail.
		tap(layout.findViewById(R.id.boathouseToggleBtn));
		tap(layout.findViewById(R.id.boathouseToggleBtn));
		assertFalse(titles(map).contains("Holyhead Lifeboat Station"));
	}

	@Test
	public void theChosenMapTypeIsKeptForTheNextVisitAndSatelliteHidesTheChartTiles() throws Exception {
		Activity home = startSignedIn(newUser());
		JalmeRiaMapLayout layout = openExplorerAt(home, 53.295, -6.13);
		// Choosing satellite must also hide the first tile overlay, the chart tiles.
		tap(layout.findViewById(R.id.satTypeBtn));
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, layout.getGoogleMap().getMapType());
		assertFalse(layout.getGoogleMap().getTileOverlays().get(0).isVisible());

		((Activity) layout.getContext()).finish();
		// Finishing the explorer and opening it again from the same home screen checks that the
		// choice survives into a new explorer instance.
		JalmeRiaMapLayout again = openExplorerAt(home, 53.295, -6.13);
		assertEquals(GoogleMap.MAP_TYPE_SATELLITE, again.getGoogleMap().getMapType());
		assertTrue(((RadioButton) again.findViewById(R.id.satTypeBtn)).isChecked());
		assertFalse(again.getGoogleMap().getTileOverlays().get(0).isVisible());
		// The right-most type button switches back to the normal map, which shows the chart tiles
		// again.
		tap(again.findViewById(R.id.rightMostTypeBtn));
		assertEquals(GoogleMap.MAP_TYPE_NORMAL, again.getGoogleMap().getMapType());
		assertTrue(again.getGoogleMap().getTileOverlays().get(0).isVisible());
		// the chart warning goes once understood
		ViewGroup warning = ((Activity) again.getContext()).findViewById(R.id.encWarningContainer);
		// Taps the container's second child, which dismisses the warning.
		tap(warning.getChildAt(1));
		assertEquals(View.GONE, warning.getVisibility());
	}

	/**
	 * Waits for the list's adapter, then reads each item's feature name: lifeboat stations keep
	 * theirs under "stationName", every other list under "name". Each item must be a
	 * JalmeRiaGeoJsonFeatureHolder.
	 */
	private static List<String> names(Activity nearby) {
		ListView list = nearby.findViewById(R.id.nearbyListView);
		waitFor(() -> list.getAdapter() != null);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((JalmeRiaGeoJsonFeatureHolder) list.getAdapter().getItem(i)).getGeoJsonFeature().getProperty(
					list.getAdapter() instanceof LifeboatStationsAdapter ? "stationName" : "name"));
		}
		return names;
	}

	@Test
	public void nearbyListsWhatIsCloseToTheFixAndAPortsNumberCallsIt() throws Exception {
		Activity nearby = fromDrawer(newUser(), R.id.nearbyInfoNavOption);
		ListView list = nearby.findViewById(R.id.nearbyListView);
		// VHF channels within 10 NM, one row per place
		tap(nearby.findViewById(R.id.vhfChannelsOption));
		// The fix is sent after choosing the option, and waitFor polls until the list has an
		// adapter.
		gps(53.295, -6.13);
		waitFor(() -> list.getAdapter() != null);
		VHFChannelGeoJsonFeatureHolder dublin = (VHFChannelGeoJsonFeatureHolder) list.getAdapter().getItem(0);
		// All three Dublin channels sit in one holder, so the list has a single row.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(3, dublin.getVhfChannelFeatureList().size());
		// Back leaves the list for the options menu, where the next option is tapped.
		nearby.onBackPressed();

		// ports within 10 NM, nearest first; a number calls it, a row opens the port
		tap(nearby.findViewById(R.id.portInformationOption));
		gps(53.295, -6.13);
		// The adapter type is awaited because the list may still hold the previous option's
		// adapter.
		waitFor(() -> list.getAdapter() instanceof OptionalNearbyInfoListAdaptor);
		assertEquals(List.of("Dún Laoghaire Harbour", "Dublin Port", "Howth Harbour"), names(nearby));
		// Idling lets the list lay out its rows, so getChildAt returns views.
		shadowOf(Looper.getMainLooper()).idle();
		tap(list.getChildAt(0).findViewById(R.id.phoneNumber));
		Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The call intent carries the first port's number as displayed, spaces included.
		assertEquals("tel:+353 1 280 1130", call.getDataString());
		tap(list.getChildAt(1));
		assertEquals("Dublin Port", text(nearby.findViewById(R.id.portInfoDetailLayout), R.id.name));
		// Two backs: the first leaves the port detail, the second the port list.
		nearby.onBackPressed();
		nearby.onBackPressed();

		// lifeboat stations within 25 NM
		tap(nearby.findViewById(R.id.lifeboatStationsOption));
		gps(53.295, -6.13);
		waitFor(() -> list.getAdapter() instanceof LifeboatStationsAdapter);
		assertEquals(List.of("Dún Laoghaire Lifeboat Station", "Howth Lifeboat Station", "Skerries Lifeboat Station",
				"Wicklow Lifeboat Station"), names(nearby));
		nearby.onBackPressed();

		// fuel with none within range: the two nearest, nearest first
		tap(nearby.findViewById(R.id.fuelOption));
		gps(54.0, -12.0);
		waitFor(() -> list.getAdapter() instanceof OptionalNearbyInfoListAdaptor);
		assertEquals(List.of("Dingle fuel berth", "Kinsale fuel berth"), names(nearby));
		nearby.onBackPressed();

		// the busy waterway's image
		tap(nearby.findViewById(R.id.busyWaterwaysJunctionOption));
		gps(53.295, -6.13);
		waitFor(() -> list.getAdapter() instanceof BusyWaterwaysListAdapter);
		shadowOf(Looper.getMainLooper()).idle();
		tap(list.getChildAt(0));
		assertEquals(View.VISIBLE, nearby.findViewById(R.id.waterwayImageContainer).getVisibility());
		SubsamplingScaleImageView image = nearby.findViewById(R.id.waterwayImage);
		// Each poll draws the image before checking, giving the view a chance to load it between
		// checks.
		waitFor(() -> {
			draw(image);
			return image.isImageLoaded();
		});
	}

	@Test
	public void nearbyOffersOnlyWhatTheUserHasAndWhatTheAppHasDataFor() throws Exception {
		String email = newUser();
		// Removing two features for this user on the test server hides their options; doctors has
		// no data, so it is hidden too although the user was not denied it.
		TestServers.start().removeFeatures(email, "vhf_channels", "lifeboat_stations");
		Activity nearby = fromDrawer(email, R.id.nearbyInfoNavOption);
		assertEquals(View.GONE, nearby.findViewById(R.id.vhfChannelsOption).getVisibility());
		assertEquals(View.GONE, nearby.findViewById(R.id.lifeboatStationsOption).getVisibility());
		assertEquals(View.VISIBLE, nearby.findViewById(R.id.portInformationOption).getVisibility());
		assertEquals(View.VISIBLE, nearby.findViewById(R.id.marinaOption).getVisibility());
		assertEquals(View.GONE, nearby.findViewById(R.id.doctorsOption).getVisibility());
	}

	/** A tap on a row of the safety menu, which answers touches, not clicks. */
	private static void tapRow(ListView list, int position) {
		// Idles first so the list has built its rows before one is taken by position.
		shadowOf(Looper.getMainLooper()).idle();
		tap(list.getChildAt(position));
	}

	@Test
	public void safetyInformationOpensAPdfFromASubmenuAndBackReturnsToTheSubmenu() throws Exception {
		Activity safety = fromDrawer(newUser(), R.id.safetyInfoNavOption);
		ListView list = safety.findViewById(R.id.safetyInfoListView);
		PDFView pdf = safety.findViewById(R.id.pdfView);
		View pdfContainer = safety.findViewById(R.id.pdfViewContainer);
		// Row 0 opens a submenu in the same list; its third row is then a submenu item.
		tapRow(list, 0);
		assertEquals("Tell someone ashore", list.getAdapter().getItem(2));
		tapRow(list, 2);
		assertEquals("safety_info_en_1_3.pdf", pdf.getAssetName());
		assertEquals(View.VISIBLE, pdfContainer.getVisibility());

		// Back closes only the PDF container and leaves the submenu listed, so row 0 then opens
		// that submenu's first PDF.
		safety.onBackPressed();
		assertEquals(View.GONE, pdfContainer.getVisibility());
		tapRow(list, 0);
		assertEquals("safety_info_en_1_1.pdf", pdf.getAssetName());
		// The first back closes that PDF and the second leaves the submenu, so the list shows the
		// top menu again.
		safety.onBackPressed();
		safety.onBackPressed();
		assertEquals("Cold water shock", list.getAdapter().getItem(2));
		tapRow(list, 2);
		assertEquals("safety_info_en_3.pdf", pdf.getAssetName());
	}

	@Test
	@Config(qualifiers = "ga")
	public void safetyInformationFallsBackToTheDefaultLanguagesPdf() throws Exception {
		Activity safety = fromDrawer(newUser(), R.id.safetyInfoNavOption);
		// Under the Irish ("ga") qualifier, row 3 still opens the English asset and shows it in
		// the visible container.
		tapRow(safety.findViewById(R.id.safetyInfoListView), 3);
		assertEquals("safety_info_en_4.pdf", ((PDFView) safety.findViewById(R.id.pdfView)).getAssetName());
		assertEquals(View.VISIBLE, safety.findViewById(R.id.pdfViewContainer).getVisibility());
	}
}
