/*
 * Checks what the launch pad shows, where each drawer option leads, the About and links menus, the
 * help pages and position sharing under Robolectric. Helpers grant permissions, send a simulated
 * GPS fix through the LocationManager shadow, and drain the app-wide queue of started activities
 * before a click, so the next intent read belongs to that click. Screens are opened by clicking a
 * view and starting the recorded intent with AppTestSupport.next, and list rows are tapped with
 * raw touch events. Feature sets, shared positions and the share page come from the local test
 * server.
 */
package ie.velvinor.delphinus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URL;
import java.time.Duration;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ie.velvinor.delphinus.activity.DonateActivity;
import ie.velvinor.delphinus.activity.EULAViewerActivity;
import ie.velvinor.delphinus.activity.LoginActivity;
import ie.velvinor.delphinus.activity.PerformanceModeActivity;
import ie.velvinor.delphinus.activity.TripCreationActivity;
import ie.velvinor.delphinus.activity.TripInProgressActivity;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.jalmeria.activities.AboutActivity;
import ie.velvinor.jalmeria.activities.AppAndLinksActivity;
import ie.velvinor.jalmeria.activities.ExplorerActivity;
import ie.velvinor.jalmeria.activities.JalmeRiaActivity;
import ie.velvinor.jalmeria.activities.MessageCentreListActivity;
import ie.velvinor.jalmeria.activities.NearbyInformationActivity;
import ie.velvinor.jalmeria.activities.ProfileActivity;
import ie.velvinor.jalmeria.activities.SafetyInformationActivity;
import jalmeria.BuildConfig;
import jalmeria.R;

/** The home launch pad, the navigation drawer, About, Apps & links, the help overlay and sharing a position. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/** What the home screen asks for on start, so no permission prompt is left among the started activities. */
	static void grantAll() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/**
	 * Simulates a GPS fix with 8 m accuracy and the current time. The main looper is idled before
	 * and after, so posted work runs first and the app handles the new location before the caller
	 * asserts.
	 */
	static void fix(double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setAccuracy(8);
		location.setTime(System.currentTimeMillis());
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Drops what was started so far (started activities are recorded app-wide, in order). */
	static void drain(Activity activity) {
		// Each call pops one recorded intent, so the loop body is empty: the pop itself is the
		// work, and the loop ends when the queue is empty.
		while (shadowOf(activity).getNextStartedActivity() != null) {
		}
	}

	/** Taps a view and starts the screen it opens; what earlier screens started on their own is dropped first. */
	static Activity open(Activity from, int id) {
		drain(from);
		from.findViewById(id).performClick();
		return AppTestSupport.next(from);
	}

	static int visibility(Activity activity, int id) {
		return activity.findViewById(id).getVisibility();
	}

	@Test
	public void homeShowsPositionAndTheWelcomeOncePerVersion() throws Exception {
		grantAll();
		String email = AppTestSupport.newUser();
		Activity home = AppTestSupport.startSignedIn(email);
		assertTrue(home instanceof JalmeRiaActivity);
		fix(53.3498, -6.2603);
		// Worked example: 53.3498° is 53° and 0.3498×60 = 20.988', shown 20.99'N; -6.2603° is 6°
		// and 0.2603×60 = 15.618', shown 15.62'W with the degrees padded to three digits.
		assertEquals("53°20.99'N | 006°15.62'W", ((TextView) home.findViewById(R.id.currentLocationValue)).getText().toString());
		assertEquals(View.VISIBLE, visibility(home, R.id.shareLocationContainer));
		// every feature: the combined sail/track row, explorer and emergency call
		assertEquals(View.VISIBLE, visibility(home, R.id.sailAndTrackModeContainer));
		// While the combined row shows, the separate long sail plan tile stays hidden.
		assertEquals(View.GONE, visibility(home, R.id.sailPlanLongLaunchPadItem));
		assertEquals(View.VISIBLE, visibility(home, R.id.explorerLaunchPadItem));
		assertEquals(View.VISIBLE, visibility(home, R.id.emergencyCallLaunchPadItem));

		// The welcome is the latest dialog shown at start.
		Dialog welcome = ShadowDialog.getLatestDialog();
		assertTrue(welcome.isShowing());
		assertTrue(((TextView) welcome.findViewById(R.id.welcomeBodyMessage)).getText().toString().startsWith("Welcome to Jalmeria"));
		welcome.findViewById(R.id.continueBtn).performClick();
		assertFalse(welcome.isShowing());
		// Continue stores the acknowledgement against the current version code.
		assertTrue(AppPreferences.getInstance().acknowledgedWelcomeForVersion(BuildConfig.VERSION_CODE));

		// A second sign-in: every dialog shown so far must be either the first welcome or one
		// without the welcome text, so no new welcome appeared.
		AppTestSupport.startSignedIn(email);
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			assertTrue(dialog == welcome || dialog.findViewById(R.id.welcomeBodyMessage) == null);
		}
	}

	@Test
	public void tilesAndDrawerOptionsFollowTheUsersFeatures() throws Exception {
		String email = AppTestSupport.newUser();
		// The test server drops these features for this user before sign-in, so home starts with
		// the reduced set.
		TestServers.start().removeFeatures(email, "performance", "explorer", "emergency_call", "message_centre", "weather");
		Activity home = AppTestSupport.startSignedIn(email);
		assertEquals(View.GONE, visibility(home, R.id.sailAndTrackModeContainer));
		// Without performance the combined row is replaced by the long sail plan tile and the
		// track mode tile stays hidden; the emergency call tile is INVISIBLE rather than GONE.
		assertEquals(View.VISIBLE, visibility(home, R.id.sailPlanLongLaunchPadItem));
		assertEquals(View.GONE, visibility(home, R.id.trackModeLongLaunchPadItem));
		assertEquals(View.GONE, visibility(home, R.id.explorerLaunchPadItem));
		assertEquals(View.INVISIBLE, visibility(home, R.id.emergencyCallLaunchPadItem));
		for (int option : new int[] {R.id.trackOnlyNavOption, R.id.explorerNavOption, R.id.emergencyCallNavOptionGroup,
				R.id.messageCentreNavOption, R.id.weatherNavOption}) {
			assertEquals(View.GONE, visibility(home, option));
		}
		assertEquals(View.VISIBLE, visibility(home, R.id.sailPlanNavOption));
		assertEquals(View.VISIBLE, visibility(home, R.id.safetyInfoNavOption));
	}

	@Test
	public void eachDrawerOptionOpensItsScreenOrAction() throws Exception {
		grantAll();
		Activity home = AppTestSupport.startSignedIn(AppTestSupport.newUser());
		// Pairs of drawer option id and the activity class it must open; the id is boxed in
		// Object[], hence the Integer cast below.
		Object[][] screens = {{R.id.profileNavOption, ProfileActivity.class}, {R.id.sailPlanNavOption, TripCreationActivity.class},
				{R.id.trackOnlyNavOption, PerformanceModeActivity.class}, {R.id.explorerNavOption, ExplorerActivity.class},
				{R.id.nearbyInfoNavOption, NearbyInformationActivity.class}, {R.id.safetyInfoNavOption, SafetyInformationActivity.class},
				{R.id.messageCentreNavOption, MessageCentreListActivity.class}, {R.id.appAndLinksNavOption, AppAndLinksActivity.class}};
		for (Object[] screen : screens) {
			// open drains earlier intents before each click, so each comparison sees only that
			// option's screen.
			assertEquals(screen[1], open(home, (Integer) screen[0]).getClass());
		}
		// Emergency call and weather act inside the home screen instead of starting one: the first
		// shows the panPan view, the second hides it and shows the weather container once loaded.
		home.findViewById(R.id.emergencyCallNavOption).performClick();
		assertEquals(View.VISIBLE, visibility(home, R.id.panPan));
		home.findViewById(R.id.weatherNavOption).performClick();
		assertEquals(View.GONE, visibility(home, R.id.panPan));
		AppTestSupport.waitFor(() -> visibility(home, R.id.weatherContainer) == View.VISIBLE);

		// A local trip-started broadcast swaps the drawer's normal group for the trip-in-progress
		// group; idling delivers it before the check.
		LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("jalmeria.BROADCAST_TRIP_STARTED"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, visibility(home, R.id.navGroupTripInProgress));
		assertEquals(View.GONE, visibility(home, R.id.navGroupOne));
		// Drained so the next intent read is the one the trip option starts.
		drain(home);
		home.findViewById(R.id.tripInProgressNavOption).performClick();
		assertEquals(TripInProgressActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		LocalBroadcastManager.getInstance(home).sendBroadcast(new Intent("jalmeria.BROADCAST_TRIP_STOPPED"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, visibility(home, R.id.navGroupTripInProgress));

		// from another screen, the drawer replaces it, and Home goes back to the launch pad
		Activity donate = open(home, R.id.donateNavOption);
		assertEquals(DonateActivity.class, donate.getClass());
		Activity about = open(donate, R.id.aboutNavOption);
		assertEquals(AboutActivity.class, about.getClass());
		assertTrue(donate.isFinishing());
		about.findViewById(R.id.homeNavOption).performClick();
		Intent toHome = shadowOf(about).getNextStartedActivity();
		assertEquals(JalmeRiaActivity.class.getName(), toHome.getComponent().getClassName());
		// assertEquals on getFlags requires CLEAR_TOP to be the only flag set, not just one of
		// them.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, toHome.getFlags());
		assertTrue(about.isFinishing());

		// Logging out asks for confirmation; its positive button leads to the login screen and
		// finishes home.
		home.findViewById(R.id.logoutNavOption).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(LoginActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertTrue(home.isFinishing());
	}

	/** Taps a list row as a finger would (the rows broadcast their position on ACTION_UP). */
	static void tapRow(ListView list, int position) {
		// populateItems makes the list build its child views so getChildAt returns a row; the
		// events use time 0 and point 0,0, which matter only as a down followed by an up on that
		// row.
		shadowOf(list).populateItems();
		View row = list.getChildAt(position);
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aboutShowsTheVersionAndOpensTheEulaAndAppsAndLinksOpenTheirLinks() throws Exception {
		grantAll();
		Activity home = AppTestSupport.startSignedIn(AppTestSupport.newUser());
		Activity about = open(home, R.id.aboutNavOption);
		assertEquals("Version " + BuildConfig.VERSION_NAME, ((TextView) about.findViewById(R.id.aboutVersion)).getText().toString());
		ListView menu = about.findViewById(R.id.aboutListView);
		// Three rows: row 0 opens the EULA viewer and row 1 an intent for the privacy charter
		// link.
		assertEquals(3, menu.getCount());
		tapRow(menu, 0);
		Activity eula = AppTestSupport.next(about);
		assertEquals(EULAViewerActivity.class, eula.getClass());
		assertTrue(((TextView) eula.findViewById(R.id.txt_eulaTitle)).getText().toString().contains("End User Licence Agreement"));
		assertEquals(about.getString(R.string.eulaVersion), ((TextView) eula.findViewById(R.id.txt_eulaVersionTop)).getText().toString());
		tapRow(menu, 1);
		// The privacy row's intent data must be the parsed link string.
		assertEquals(Uri.parse(about.getString(R.string.privacyCharterLink)), shadowOf(about).getNextStartedActivity().getData());

		Activity links = open(home, R.id.appAndLinksNavOption);
		ListView list = links.findViewById(R.id.appAndLinksListView);
		assertEquals(3, list.getCount());
		// Row 1 of Apps & links is labelled RNLI and opens its web address with ACTION_VIEW.
		assertEquals("RNLI", list.getItemAtPosition(1));
		tapRow(list, 1);
		Intent view = shadowOf(links).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://rnli.org", view.getDataString());
	}

	/**
	 * Depth-first search for a visible TextView whose text equals the given string exactly. A view
	 * that is not VISIBLE stops the search below it, so a matching label under a GONE or INVISIBLE
	 * container returns false.
	 */
	static boolean shows(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return false;
		}
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return true;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	public void helpShowsOnAFirstVisitThenOnlyFromTheHelpItemAndIsStoredAsViewed() throws Exception {
		grantAll();
		Activity home = AppTestSupport.startSignedIn(AppTestSupport.newUser());
		Activity profile = open(home, R.id.profileNavOption);
		Activity history = open(profile, R.id.tripHistoryOption);
		// The first visit to trip history shows its help text and stores that screen as viewed;
		// the second visit shows none.
		assertTrue(shows(history.findViewById(R.id.rootLayout), history.getString(R.string.per_listed_trips)));
		assertTrue(AppPreferences.getInstance().isHelpScreenViewed("HELP_TRIP_HISTORY_SCREEN"));
		Activity again = open(profile, R.id.tripHistoryOption);
		assertFalse(shows(again.findViewById(R.id.rootLayout), again.getString(R.string.per_listed_trips)));

		String first = home.getString(R.string.home1);
		// Home's help is not up after start; the first toolbar item opens it, and a 100 ms idle
		// lets it appear.
		assertFalse(shows(home.findViewById(R.id.rootLayout), first));
		Menu toolbarMenu = ((Toolbar) home.findViewById(R.id.toolbar)).getMenu();
		toolbarMenu.performIdentifierAction(toolbarMenu.getItem(0).getItemId(), 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertTrue(shows(home.findViewById(R.id.rootLayout), first));
		assertEquals(View.VISIBLE, visibility(home, R.id.helpBackground));
		assertTrue(AppPreferences.getInstance().isHelpScreenViewed("HELP_SCREEN_LAUNCH_PAD"));
		// Tapping the background moves on: after two seconds the first page's text is gone and the
		// second page's text shows.
		home.findViewById(R.id.helpBackground).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertFalse(shows(home.findViewById(R.id.rootLayout), first));
		assertTrue(shows(home.findViewById(R.id.rootLayout), home.getString(R.string.home2)));
	}

	@Test
	public void sharePositionSendsALinkToThePositionOnTheServer() throws Exception {
		grantAll();
		Activity home = AppTestSupport.startSignedIn(AppTestSupport.newUser());
		fix(53.3498, -6.2603);
		drain(home);
		home.findViewById(R.id.shareLocationBtn).performClick();
		// A one-element array lets the waitFor lambda store the intent it finds, since locals
		// captured by a lambda must be effectively final.
		Intent[] chooser = new Intent[1];
		AppTestSupport.waitFor(() -> (chooser[0] = shadowOf(home).getNextStartedActivity()) != null);
		// The started intent is a chooser; the SEND intent it wraps is read from EXTRA_INTENT.
		Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(text, text.startsWith("My position is 53°20.99'N | 006°15.62'W at "));
		// The link runs from the local server's share path to the end of the text.
		String link = text.substring(text.indexOf("http://localhost:8089/share/position/"));
		try (Scanner page = new Scanner(new URL(link).openStream(), "UTF-8")) {
			// The \A delimiter matches only the start of input, so next() returns the whole page
			// at once.
			String html = page.useDelimiter("\\A").next();
			assertTrue(html, html.contains("Sam Skipper") && html.contains("<span id=position>53.3498, -6.2603</span>"));
		}
	}

	@Test
	public void withoutLocationAnOptionAsksForItAndRunsOnceItIsGranted() throws Exception {
		// Only the non-location permissions are granted, so home starts without location and shows
		// the share row as INVISIBLE.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA,
				Manifest.permission.READ_EXTERNAL_STORAGE);
		JalmeRiaActivity home = (JalmeRiaActivity) AppTestSupport.startSignedIn(AppTestSupport.newUser());
		assertEquals(View.INVISIBLE, visibility(home, R.id.shareLocationContainer));
		drain(home);
		home.findViewById(R.id.explorerNavOption).performClick();
		// Clicking explorer requests the permission with code 1 instead of opening the screen.
		assertEquals(1, shadowOf(home).getLastRequestedPermission().requestCode);

		grantAll();
		String[] asked = {Manifest.permission.ACCESS_FINE_LOCATION};
		// Granting it through the result callback runs the held explorer action and shows the
		// share row.
		home.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(ExplorerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertEquals(View.VISIBLE, visibility(home, R.id.shareLocationContainer));
		// A repeated grant result starts nothing, so the held action runs once.
		home.onRequestPermissionsResult(1, asked, new int[] {PackageManager.PERMISSION_GRANTED});
		assertNull(shadowOf(home).getNextStartedActivity());
	}

	@Test
	public void offlineTheSailPlanTileAndSharingOnlySayAConnectionIsNeeded() throws Exception {
		grantAll();
		Activity home = AppTestSupport.startSignedIn(AppTestSupport.newUser());
		drain(home);
		// Without a fix, share shows no dialog at all, checked by comparing the dialog count
		// before and after.
		int dialogs = ShadowDialog.getShownDialogs().size();
		home.findViewById(R.id.shareLocationBtn).performClick();
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		fix(53.3498, -6.2603);
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// A null active network makes the device look offline; the original is kept to restore
		// later.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		home.findViewById(R.id.shareLocationBtn).performClick();
		assertEquals(home.getString(R.string.connectionRequiredForFeature), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		home.findViewById(R.id.sailPlanLongLaunchPadItem).performClick();
		assertEquals(home.getString(R.string.dataConnectionRequiredToStartTripMessage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// After two more seconds still nothing was started, so the dialogs replace the actions
		// rather than precede them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(home).getNextStartedActivity());

		// With the network restored, the same tile starts trip creation exactly once.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		home.findViewById(R.id.sailPlanLongLaunchPadItem).performClick();
		assertEquals(TripCreationActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(home).getNextStartedActivity());
	}
}
