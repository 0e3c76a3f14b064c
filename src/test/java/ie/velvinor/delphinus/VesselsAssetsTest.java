/*
 * Robolectric tests that drive the app's vessel and device screens end to end against the test
 * servers on localhost, each with a user from newUser() on a fresh install. Screens are reached as
 * a user reaches them, through the home screen, the drawer and the Profile rows. Started intents
 * are followed with next and start, and results are checked on the screens, in cookies, through
 * ServiceClient or by raw HTTP. The WebView runs no JavaScript, so a save on the registration page
 * is replayed in two steps: the vessel is posted with the identity the app wrote into cookies,
 * then the app's bridge is invoked by reflection. The real spinner-selection property is set
 * before each test and cleared after it.
 */
package ie.velvinor.delphinus;

import static ie.velvinor.delphinus.AppTestSupport.*;
import static ie.velvinor.delphinus.EmergencyTest.grant;
import static ie.velvinor.delphinus.EmergencyTest.startedWith;
import static ie.velvinor.delphinus.EmergencyTest.tap;
import static ie.velvinor.delphinus.EmergencyTest.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ie.velvinor.delphinus.activity.TripCreationActivity;
import ie.velvinor.delphinus.domain.Asset;
import ie.velvinor.delphinus.domain.LoginRequest;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.domain.Vessel;
import ie.velvinor.delphinus.net.ServiceClient;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.jalmeria.activities.AssetsActivity;
import ie.velvinor.jalmeria.activities.ManageSingleAssetActivity;
import ie.velvinor.jalmeria.activities.ManageVesselsWebActivity;
import ie.velvinor.jalmeria.activities.ProfileActivity;

import jalmeria.R;

/** Vessels (the list, the registration page and its bridge, Add vessel in the sail plan) and assets (devices). */
@RunWith(RobolectricTestRunner.class)
public class VesselsAssetsTest {

	/**
	 * Page URLs and cookies are checked against this base, so the app must load its registration
	 * page from the same host and port.
	 */
	private static final String SERVER = "http://localhost:" + TestServers.PORT + "/";

	@Before
	public void freshDevice() throws Exception {
		System.setProperty("robolectric.useRealSpinnerSelection", "true"); // a spinner tells its listener at the next layout, as on a device
		freshInstall();
	}

	@After
	public void spinnersAsRobolectricHasThem() {
		// System properties are shared by the whole JVM, so it is cleared after every test to keep
		// it from reaching test classes that run later.
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void vesselListShowsTheVesselsAndARowOrAddOpensTheRegistrationPage() throws Exception {
		String email = newUser();
		String saoirse = addVessel(email, "Saoirse");
		addVessel(email, "Fionn");
		// The vessels exist on the server before sign-in, and the assertions below expect them
		// listed in the order they were added.
		Activity vessels = openFromProfile(startSignedIn(email), R.id.vesselAndCraftsOption);

		ListView list = vessels.findViewById(R.id.vesselsListView);
		assertEquals("Saoirse", texts(list.getChildAt(0), R.id.vesselName));
		assertEquals("Fionn", texts(list.getChildAt(1), R.id.vesselName));
		// Tapping a row opens the page in edit mode; the reference id that addVessel returned
		// travels as the vessel id extra.
		tap(list.getChildAt(0));
		Intent edit = shadowOf(vessels).getNextStartedActivity();
		assertEquals(ManageVesselsWebActivity.class.getName(), edit.getComponent().getClassName());
		assertEquals(saoirse, edit.getStringExtra("jalmeria.EXTRA_VESSEL_ID"));

		vessels.findViewById(R.id.addNewVesselBtn).performClick(); // asks for the camera and the photos first
		assertArrayEquals(new String[] {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
				shadowOf(vessels).getLastRequestedPermission().requestedPermissions);
		grant(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
		// The shadow does not deliver a permission result by itself, so the callback is invoked
		// directly with both permissions granted; only then does the screen start the page.
		vessels.onRequestPermissionsResult(6, new String[] {Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE},
				new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
		Intent add = startedWith(vessels, null);
		assertEquals(ManageVesselsWebActivity.class.getName(), add.getComponent().getClassName());
		// A missing vessel id extra marks the add case, as against the edit case above.
		assertNull(add.getStringExtra("jalmeria.EXTRA_VESSEL_ID"));
	}

	@Test
	public void registrationPageComesFromTheServerWithTheUsersIdentityAndItsSaveReloadsTheVessels() throws Exception {
		String email = newUser();
		String saoirse = addVessel(email, "Saoirse");
		Activity vessels = openFromProfile(startSignedIn(email), R.id.vesselAndCraftsOption);
		tap(((ListView) vessels.findViewById(R.id.vesselsListView)).getChildAt(0));
		Activity page = next(vessels);
		WebView webView = page.findViewById(R.id.webView);

		// Basic credentials built the way the app must build them: email and password joined by a
		// colon, UTF-8 encoded, then Base64; the page load has to carry this exact header.
		String auth = "Basic " + Base64.getEncoder().encodeToString((email + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
		assertEquals(SERVER + "vesselregistration.html", shadowOf(webView).getLastLoadedUrl());
		assertEquals(auth, shadowOf(webView).getLastAdditionalHttpHeaders().get("Authorization"));
		// These cookies give the page the server, user, role, credentials and selected vessel;
		// jalmeriaAuth holds the token without the "Basic " prefix, hence substring(6).
		String cookies = CookieManager.getInstance().getCookie(SERVER);
		String userId = DelphinusApplication.getSignedInUser().getUserId();
		for (String cookie : new String[] {"jalmeriaServer=" + SERVER + "mobile/", "jalmeriaUserId=" + userId, "jalmeriaUserRole=MEMBER",
				"jalmeriaAuth=" + auth.substring(6), "jalmeriaVesselId=" + saoirse}) {
			assertTrue(cookies, cookies.contains(cookie));
		}
		// Fetching the page directly checks that the server serves it with the bridge method name
		// the app exposes.
		assertTrue(http("GET", shadowOf(webView).getLastLoadedUrl(), auth, null).contains("onVesselSavedSuccess"));

		// What the page's Save does (the WebView here runs no JavaScript): it posts the vessel with the cookies' identity,
		// then calls the app's bridge by name; the app logs in again, takes the vessels and closes with RESULT_OK.
		http("POST", cookie(cookies, "jalmeriaServer") + "users/vessels/" + cookie(cookies, "jalmeriaUserId"), "Basic " + cookie(cookies, "jalmeriaAuth"),
				"{\"referenceId\":\"" + saoirse + "\",\"name\":\"Saoirse II\",\"type\":\"Sailing\"}");
		// saved invokes the bridge and waits for the page to finish with RESULT_OK; by then the
		// signed-in user's vessels hold the renamed vessel from the server.
		saved(page);
		assertEquals("Saoirse II", DelphinusApplication.getSignedInUser().getVessels().get(0).getName());
	}

	@Test
	public void sailPlanAddVesselOpensThePageAndReturnsWithTheNewVesselAndItsChecklistPageReloadsTheChecklist() throws Exception {
		String email = newUser();
		addVessel(email, "Saoirse");
		TripCreationActivity wizard = openSailPlan(email);
		Spinner vessels = wizard.findViewById(R.id.vesselNameSP);
		// Two entries: the user's one vessel plus a trailing entry whose name is the add-vessel
		// prompt and which works as the add action.
		assertEquals(2, vessels.getCount());
		assertEquals(wizard.getString(R.string.addVesselPrompt), ((Vessel) vessels.getItemAtPosition(1)).getName());

		vessels.setSelection(1);
		// With real spinner selection the listener runs only at the next layout, so the main
		// looper is idled before the test looks for the started page.
		ShadowLooper.idleMainLooper();
		// The request code ties the page's result back to the add-vessel case.
		Intent add = startedForResult(wizard, 1002);
		Activity page = start(add);
		String cookies = CookieManager.getInstance().getCookie(SERVER);
		// No vessel id cookie is set here, since this page adds a new vessel.
		assertFalse(cookies.contains("jalmeriaVesselId"));
		http("POST", SERVER + "mobile/users/vessels/" + cookie(cookies, "jalmeriaUserId"), "Basic " + cookie(cookies, "jalmeriaAuth"),
				"{\"name\":\"Fionn\",\"type\":\"Motor\"}");
		saved(page);
		// The page's result is delivered to the wizard by hand, which then reloads the vessels.
		shadowOf(wizard).receiveResult(add, Activity.RESULT_OK, null);
		ShadowLooper.idleMainLooper();
		// Three entries now: the new vessel sits at position 1, ahead of the prompt, and the
		// selection has moved off the prompt entry onto the first vessel.
		assertEquals(3, vessels.getCount());
		assertEquals("Fionn", ((Vessel) vessels.getItemAtPosition(1)).getName());
		assertEquals("Saoirse", ((Vessel) vessels.getSelectedItem()).getName());

		wizard.findViewById(R.id.nextButton).performClick(); // the details page fills the trip's vessel
		ShadowLooper.idleMainLooper();
		// editChecklist is called directly with a null view, as its click handler would call it.
		wizard.editChecklist(null);
		Intent edit = startedForResult(wizard, 10999);
		page = start(edit);
		// The same page with the ChecklistPage fragment, so it opens on its checklist section.
		assertEquals(SERVER + "vesselregistration.html#ChecklistPage", shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
		cookies = CookieManager.getInstance().getCookie(SERVER);
		String saoirse = cookie(cookies, "jalmeriaVesselId");
		// The vessel id cookie must name the vessel selected in the spinner, the one the details
		// page put into the trip.
		assertEquals(((Vessel) vessels.getSelectedItem()).getReferenceId(), saoirse);
		http("POST", SERVER + "mobile/users/" + cookie(cookies, "jalmeriaUserId") + "/vessels/" + saoirse + "/checklist",
				"Basic " + cookie(cookies, "jalmeriaAuth"), "{\"listType\":\"SAIL_PLAN\",\"showOnDevice\":true}");
		saved(page);
		shadowOf(wizard).receiveResult(edit, Activity.RESULT_OK, null);
		LinearLayout checklist = wizard.findViewById(R.id.checklistListContainer);
		// The checklist reloads some time after the result arrives, so the test polls until a row
		// appears.
		waitFor(() -> checklist.getChildCount() > 0);
		assertEquals("Safety equipment", texts(checklist.getChildAt(0), R.id.checklistName));
	}

	@Test
	public void aFailedReloadAfterTheSaveShowsTheErrorAndClosesWithoutResult() throws Exception {
		String email = newUser();
		Activity page = start(new Intent(startSignedIn(email), ManageVesselsWebActivity.class));
		AppPreferences.getInstance().setPassword("changed elsewhere"); // the re-login is refused
		// Cleared so that shownDialog sees only dialogs raised by this bridge call.
		ShadowDialog.reset();
		callBridge(page);

		AlertDialog error = shownDialog();
		assertEquals(page.getString(R.string.retrievingVesselsError), shadowOf(error).getMessage().toString());
		// The neutral button dismisses the error, and the screen then finishes without setting
		// RESULT_OK.
		error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(page.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(page).getResultCode());
	}

	@Test
	public void assetsAreListedAddedByQrScanOrByHandEditedAndDeleted() throws Exception {
		String email = newUser();
		Activity assets = openFromProfile(startSignedIn(email), R.id.manageAssetsOption);

		// Registering a resolver for the scanner's SCAN intent makes the scanner look installed,
		// so the screen can launch it.
		Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "CaptureActivity";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(scan, scanner);
		((AssetsActivity) assets).addNewAssetUsingQRScan(null);
		Intent scanning = startedWith(assets, "com.google.zxing.client.android.SCAN");
		// From the scanned text RSSW-RS001G the form shows the id RS001G and the type name
		// asserted below.
		shadowOf(assets).receiveResult(scanning, Activity.RESULT_OK, new Intent().putExtra("SCAN_RESULT", "RSSW-RS001G"));
		Activity form = next(assets);
		assertEquals("RS001G", texts(form, R.id.assetId));
		assertEquals("RS Security Wristband", texts(form, R.id.assetTypeName));
		((EditText) form.findViewById(R.id.assetName)).setText("Kayak band");
		form.findViewById(R.id.saveAssetBtn).performClick();
		// Saving completes later; the toast that names the asset marks completion, after which the
		// connectivity check button is visible.
		waitFor(() -> "Kayak band has been saved".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(View.VISIBLE, form.findViewById(R.id.checkAssetBtn).getVisibility());

		((AssetsActivity) assets).addNewAssetManually(null);
		form = next(assets);
		((EditText) form.findViewById(R.id.assetId)).setText("RS002X"); // wrong check character
		((EditText) form.findViewById(R.id.assetName)).setText("Dinghy band");
		form.findViewById(R.id.saveAssetBtn).performClick();
		// The invalid id is reported inline on the id field, so no saved toast appears for this
		// press.
		assertEquals(form.getString(R.string.invalidAssetIdInlineError), ((EditText) form.findViewById(R.id.assetId)).getError().toString());
		((EditText) form.findViewById(R.id.assetId)).setText("RS002I");
		form.findViewById(R.id.saveAssetBtn).performClick();
		waitFor(() -> "Dinghy band has been saved".equals(ShadowToast.getTextOfLatestToast()));

		// Reopened through home and Profile so the list loads again from the server and shows both
		// devices.
		assets = openFromProfile(home(assets), R.id.manageAssetsOption);
		ListView list = assets.findViewById(R.id.assetListView);
		Activity listed = assets;
		waitFor(() -> list.getChildCount() == 2);
		assertEquals("Kayak band", texts(list.getChildAt(0), R.id.assetName));
		tap(list.getChildAt(1));
		form = next(listed);
		assertEquals("RS002I", texts(form, R.id.assetId));
		((EditText) form.findViewById(R.id.assetName)).setText("Tender band");
		form.findViewById(R.id.saveAssetBtn).performClick();
		waitFor(() -> "Tender band has been saved".equals(ShadowToast.getTextOfLatestToast()));
		// Index 1 is the second device added, so the edit renamed it on the server rather than
		// adding a third device.
		assertEquals("Tender band", serverAssets(email).get(1).getAssetName());

		form.findViewById(R.id.deleteAssetBtn).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Delete the device RS002I?", shadowOf(confirm).getMessage().toString());
		// Confirming deletes the device on the server and closes the form, leaving one device.
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Activity deleting = form;
		waitFor(deleting::isFinishing);
		assertEquals(1, serverAssets(email).size());
	}

	@Test
	public void aConnectivityCheckShowsWhatTheServerAnswers() throws Exception {
		String email = newUser();
		// Started with no asset in the intent, so the form works as an add form.
		Activity form = start(new Intent(startSignedIn(email), ManageSingleAssetActivity.class));
		((EditText) form.findViewById(R.id.assetId)).setText("100006");
		((EditText) form.findViewById(R.id.assetName)).setText("Band");
		form.findViewById(R.id.saveAssetBtn).performClick();
		waitFor(() -> "Band has been saved".equals(ShadowToast.getTextOfLatestToast()));

		form.findViewById(R.id.checkAssetBtn).performClick(); // linked, but the band has not reported yet: 304
		// checkResult waits for the dialog this check raises and reads its title.
		assertEquals(form.getString(R.string.checkedAssetFailureTitle), checkResult());
		// Changing the server's asset channels makes the next check hit the unsupported case; the
		// original channel is set again before the next case.
		TestServers.start().setAssetChannels("XXSW");
		form.findViewById(R.id.checkAssetBtn).performClick(); // the server no longer supports the type: 501
		assertEquals(form.getString(R.string.checkedAssetUnsupportedTitle), checkResult());
		TestServers.start().setAssetChannels("RSSW");
		ServiceClient.getInstance().removeAsset(serverAssets(email).get(0)); // unlinked on another phone
		form.findViewById(R.id.checkAssetBtn).performClick(); // 404
		assertEquals(form.getString(R.string.checkedAssetUnconnectedTitle), checkResult());

		// Cleared so that the wait below cannot match the toast left by the first save.
		ShadowToast.reset();
		form.findViewById(R.id.saveAssetBtn).performClick(); // links it again
		waitFor(() -> "Band has been saved".equals(ShadowToast.getTextOfLatestToast()));
		// The device reports in on the server, so the next check finds it connected.
		TestServers.start().deviceCheckIn("100006");
		form.findViewById(R.id.checkAssetBtn).performClick();
		assertEquals(form.getString(R.string.checkedAssetSuccessTitle), checkResult());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(form.isFinishing());
	}

	// ---- helpers ----

	/** Signed in with location granted and a fix at Dun Laoghaire, the home screen's Sail plan. */
	private static TripCreationActivity openSailPlan(String email) {
		// Location is granted and the last known GPS fix is set before the app starts; the fix
		// carries the current time rather than zero.
		grant(Manifest.permission.ACCESS_FINE_LOCATION);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(53.30);
		fix.setLongitude(-6.13);
		fix.setTime(System.currentTimeMillis());
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		Activity home = startSignedIn(email);
		home.findViewById(R.id.sailPlanLongLaunchPadItem).performClick();
		// The launch pad item starts the sail plan wizard, and next returns the activity it
		// started.
		return (TripCreationActivity) next(home);
	}

	/** The page calls the bridge it was given as "jalmeria" by the method's name, as its script does after a save. */
	private static void callBridge(Activity page) throws Exception {
		// The shadow records each interface added with addJavascriptInterface under its name;
		// reflection invokes the method without compile-time access to the bridge's class.
		Object bridge = shadowOf((WebView) page.findViewById(R.id.webView)).getJavascriptInterface("jalmeria");
		bridge.getClass().getMethod("onVesselSavedSuccess").invoke(bridge);
	}

	/** The registration page the screen started for this result (skipping what it started before). */
	private static Intent startedForResult(Activity activity, int requestCode) {
		ShadowActivity.IntentForResult started;
		// Drains the recorded for-result starts in order, skipping those aimed at other screens,
		// so earlier starts cannot hide the page.
		while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
			if (started.intent.getComponent() != null && started.intent.getComponent().getClassName().equals(ManageVesselsWebActivity.class.getName())) {
				assertEquals(requestCode, started.requestCode);
				return started.intent;
			}
		}
		// Fails the test when no start for the page was recorded.
		throw new AssertionError("not started");
	}

	/** The page's bridge call after its save, and the screen closing with RESULT_OK once the vessels are reloaded. */
	private static void saved(Activity page) throws Exception {
		callBridge(page);
		// The vessels reload before the page closes and that finishes later, so the test polls for
		// the finish before it checks the result code.
		waitFor(page::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
	}

	/**
	 * Stores the credentials in preferences and adds the vessel through ServiceClient with a fresh
	 * login, bypassing the UI; it returns the reference id the server gave, which the tests then
	 * use as the vessel id.
	 */
	private static String addVessel(String email, String name) throws Exception {
		AppPreferences.getInstance().setUsername(email);
		AppPreferences.getInstance().setPassword(PASSWORD);
		Vessel vessel = new Vessel();
		vessel.setName(name);
		vessel.setType("Sailing");
		return ServiceClient.getInstance().addVessel(ServiceClient.getInstance().login(new LoginRequest(email, PASSWORD)), vessel, null);
	}

	private static List<Asset> serverAssets(String email) {
		// Reads the devices as the server holds them for the signed-in user, independent of what
		// the screens show.
		return ServiceClient.getInstance().getUserAssets(DelphinusApplication.getSignedInUser().getUserId());
	}

	/** Home, drawer, Profile, then the Profile row (the devices row is hidden in this build; its handler still opens the screen). */
	private static Activity openFromProfile(Activity home, int row) {
		home.findViewById(R.id.profileNavOption).performClick();
		ProfileActivity profile = (ProfileActivity) next(home);
		// launchActivity is called with the row view directly, running the same handler a tap on
		// that row would run.
		profile.launchActivity(profile.findViewById(row));
		Activity screen = next(profile);
		// Idling lets the opened screen finish its start-up work before it is returned.
		ShadowLooper.idleMainLooper();
		return screen;
	}

	private static Activity home(Activity any) {
		any.findViewById(R.id.homeNavOption).performClick();
		return next(any);
	}

	/** Waits for the check's dialog and returns its title. */
	private static String checkResult() {
		// Clears the last dialog so that the wait matches only a dialog shown after this check.
		ShadowDialog.reset();
		return shadowOf(shownDialog()).getTitle().toString();
	}

	/** Waits for a message dialog (not a task's progress dialog) to show. */
	private static AlertDialog shownDialog() {
		// ProgressDialog extends AlertDialog, so it has to be excluded explicitly; otherwise the
		// wait would stop on a task's progress dialog.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog)
				&& ShadowDialog.getLatestDialog().isShowing());
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String cookie(String cookies, String name) {
		// CookieManager joins cookies with "; ". Matching on name plus "=" keeps jalmeriaUser from
		// matching jalmeriaUserId, and for "jalmeriaUserId=42; jalmeriaAuth=abc" a call for
		// jalmeriaAuth returns abc.
		for (String cookie : cookies.split("; ")) {
			if (cookie.startsWith(name + "=")) {
				return cookie.substring(name.length() + 1);
			}
		}
		// A missing cookie fails the test, with its name as the message.
		throw new AssertionError(name);
	}

	private static String http(String method, String url, String authorization, String json) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		connection.setRequestMethod(method);
		connection.setRequestProperty("Authorization", authorization);
		// A JSON body is sent only when one is given; GET calls pass null.
		if (json != null) {
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "application/json");
			try (OutputStream out = connection.getOutputStream()) {
				out.write(json.getBytes(StandardCharsets.UTF_8));
			}
		}
		// Any status other than 200 fails the test before the body is read.
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
