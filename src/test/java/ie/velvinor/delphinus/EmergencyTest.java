package ie.velvinor.delphinus;

import static ie.velvinor.delphinus.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.springframework.http.HttpStatus;

import ie.velvinor.delphinus.activity.TripInProgressActivity;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.CreateTripResponse;
import ie.velvinor.delphinus.domain.Ice;
import ie.velvinor.delphinus.domain.LoginRequest;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.TripPoint;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.domain.Vessel;
import ie.velvinor.delphinus.domain.decorators.PingStateDecorator;
import ie.velvinor.delphinus.net.ServiceClient;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.task.CreateTripTask;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.jalmeria.activities.ManageContactActivity;

import jalmeria.R;

/** Emergency: the call overlay and its report, the emergency contacts and their rows. */
@RunWith(RobolectricTestRunner.class)
public class EmergencyTest {

	/**
	 * Runs before each test: the app singletons are cleared, fine location and CALL_PHONE are
	 * granted, and a sticky ACTION_BATTERY_CHANGED is left. A receiver registered for it later
	 * gets level 80 of scale 100 straight away.
	 */
	@Before
	public void freshDevice() throws Exception {
		freshInstall();
		grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CALL_PHONE);
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	@Test
	public void longPressOnHomeShowsTheOverlayWithThePositionAndZoneNumbersAndACallIsReportedThenDialled() throws Exception {
		Activity home = startSignedIn(newUser());
		// The long press comes before the fix, so the overlay is open and listening when the
		// location arrives.
		longPress(home);
		fix(home, 53.30, -6.10);

		assertEquals(View.VISIBLE, home.findViewById(R.id.panPan).getVisibility());
		// Worked values: 53.30° is 53° plus 0.30 × 60 = 18.00' N, and -6.10° is 6° plus 6.00' W. 3
		// m/s × 3600 / 1852 ≈ 5.83, which shows as 5.8 kts, and the heading is fix()'s bearing of
		// 90°.
		assertEquals("53°18.00'N 006°06.00'W 5.8 kts 90°", texts(home, R.id.geoLineOne, R.id.geoLineTwo, R.id.panPanSpeed, R.id.panPanHeading));
		assertEquals("Irish Coast Guard (112) Irish Coast Guard, MRCC Dublin Non-emergency assistance",
				texts(home, R.id.emerSubDesc, R.id.secondaryEmerSubDesc, R.id.assistSubDesc));

		int before = TestServers.start().emergencyCalls().size();
		home.findViewById(R.id.emergencyBtn).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Irish Coast Guard (112)", shadowOf(confirm).getTitle());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();

		// The call intent is asserted before waiting for the report, so dialling does not wait on
		// the report reaching the server.
		Intent call = startedWith(home, Intent.ACTION_CALL);
		assertEquals("tel:112", call.getDataString());
		waitFor(() -> TestServers.start().emergencyCalls().size() > before);
		JsonObject reported = TestServers.start().emergencyCalls().get(before);
		assertEquals("EMERGENCY_SERVICE", reported.get("type").getAsString());
		assertEquals("112", reported.get("numberDialled").getAsString());
		// The reported location is the fix's latitude, checked to 1e-9.
		assertEquals(53.30, reported.getAsJsonObject("location").get("lat").getAsDouble(), 1e-9);
	}

	@Test
	public void eachFixPicksTheNumbersOfItsZoneFromZoneStringsOrRawZoneDataElseTheHomeDefault() throws Exception {
		Activity home = startSignedIn(newUser());
		home.findViewById(R.id.emergencyCallLaunchPadItem).performClick();
		ShadowLooper.idleMainLooper();

		fix(home, 54.60, -5.60); // Belfast Lough: string zone uk_zone_1, no secondary number
		// Two spaces, because texts() puts a separator before the empty secondary description too.
		assertEquals("HM Coastguard (999)  Belfast Coastguard", texts(home, R.id.emerSubDesc, R.id.secondaryEmerSubDesc, R.id.assistSubDesc));
		// With no secondary number in the zone, its button is hidden, not shown empty.
		assertEquals(View.GONE, home.findViewById(R.id.secondaryEmergencyBtn).getVisibility());
		fix(home, 52.30, 4.20); // off the Dutch coast: raw knrm_zones, Polygon feature "coast"
		assertEquals("Kustwacht (112) Kustwacht Den Helder Kustwacht non-emergency", texts(home, R.id.emerSubDesc, R.id.secondaryEmerSubDesc, R.id.assistSubDesc));
		fix(home, 52.85, 5.40); // IJsselmeer: MultiPolygon feature "inland"
		assertEquals("Emergency services (112)", texts(home, R.id.emerSubDesc));
		fix(home, 45.00, -20.00); // open Atlantic: no zone, ie_default
		// The second emergency button is hidden again after a zone that had one, so each fix
		// resets it.
		assertEquals("Irish Coast Guard (112)", texts(home, R.id.emerSubDesc));
		assertEquals(View.GONE, home.findViewById(R.id.secondaryEmergencyBtn).getVisibility());

		// The last fix left the default zone in place, so Assistance dials that zone's
		// non-emergency number after its confirm dialog.
		home.findViewById(R.id.assistanceBtn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("tel:+35316620922", startedWith(home, Intent.ACTION_CALL).getDataString());
		waitFor(() -> {
			List<JsonObject> calls = TestServers.start().emergencyCalls();
			return !calls.isEmpty() && "ASSISTIVE_SERVICE".equals(calls.get(calls.size() - 1).get("type").getAsString());
		});
	}

	@Test
	public void profileListsTheEmergencyContactsWithNameNumberAndOnOffSwitch() throws Exception {
		String email = newUser();
		// Contacts are created on the server before sign-in, so they arrive with the login.
		addContact(email, "Ann Shore", "+353", "861112222", true);
		addContact(email, "Bob Quay", "+44", "7700900123", false);
		Activity contacts = openContacts(startSignedIn(email));

		ListView list = contacts.findViewById(R.id.contactsListView);
		assertEquals(2, list.getChildCount());
		// The row shows the prefix and the number joined, as addContact stores them in phone.
		assertEquals("Ann Shore +353861112222", texts(list.getChildAt(0), R.id.contactName, R.id.phoneNumber));
		assertEquals("Bob Quay +447700900123", texts(list.getChildAt(1), R.id.contactName, R.id.phoneNumber));
		// Each row's switch mirrors the contact's active flag.
		assertTrue(((SwitchCompat) list.getChildAt(0).findViewById(R.id.isActiveToggle)).isChecked());
		assertFalse(((SwitchCompat) list.getChildAt(1).findViewById(R.id.isActiveToggle)).isChecked());
	}

	@Test
	public void aContactIsAddedEditedAndDeletedOnTheServerAndTheStoredUserFollows() throws Exception {
		String email = newUser();
		Activity home = startSignedIn(email);
		Activity contacts = openContacts(home);

		contacts.findViewById(R.id.addNewContactBtn).performClick();
		Activity form = next(contacts);
		assertEquals("+353", ((EditText) form.findViewById(R.id.phonePrefix)).getText().toString());
		((EditText) form.findViewById(R.id.name)).setText("Mary Shore");
		((EditText) form.findViewById(R.id.phone)).setText("861112222");
		form.findViewById(R.id.saveContactBtn).performClick();
		waitFor(form::isFinishing);
		assertEquals("Mary Shore has been saved", ShadowToast.getTextOfLatestToast());
		Ice saved = serverContacts(email).get(0);
		assertEquals("+353861112222", saved.getPhone());
		// Equal reference ids show the stored user took the id the server assigned to the new
		// contact.
		assertEquals(saved.getReferenceId(), storedContacts().get(0).getReferenceId());

		// Reopened from home so the list is built again from the updated user.
		contacts = openContacts(home);
		tap(((ListView) contacts.findViewById(R.id.contactsListView)).getChildAt(0));
		form = next(contacts);
		assertEquals("Mary Shore", ((EditText) form.findViewById(R.id.name)).getText().toString());
		// Editing shows the number without its prefix, which sits in its own field.
		assertEquals("861112222", ((EditText) form.findViewById(R.id.phone)).getText().toString());
		((EditText) form.findViewById(R.id.name)).setText("Mary Strand");
		form.findViewById(R.id.saveContactBtn).performClick();
		waitFor(form::isFinishing);
		assertEquals("Mary Strand", serverContacts(email).get(0).getName());
		assertEquals("Mary Strand", storedContacts().get(0).getName());

		// Opens the form straight from an Intent carrying the stored contact, without going
		// through the list.
		form = start(new Intent(contacts, ManageContactActivity.class).putExtra("jalmeria.EXTRA_EMERGENCY_CONTACT", storedContacts().get(0)));
		form.findViewById(R.id.deleteContactBtn).performClick();
		AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
		// The confirm message names the contact being deleted.
		assertEquals("Delete Mary Strand from your emergency contacts?", shadowOf(confirm).getMessage().toString());
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Activity deleting = form;
		waitFor(deleting::isFinishing);
		// Both the server and the stored user lose the contact.
		assertTrue(serverContacts(email).isEmpty());
		assertTrue(storedContacts().isEmpty());
	}

	@Test
	@Config(qualifiers = "en-rIE")
	public void aContactPickedFromTheAddressBookAfterThePermissionFillsNameAndSplitNumber() throws Exception {
		// Registers AddressBook under the contacts authority, so the picked contact's URI and the
		// phone query resolve to it.
		Robolectric.setupContentProvider(AddressBook.class, ContactsContract.AUTHORITY);
		Activity contacts = openContacts(startSignedIn(newUser()));
		contacts.findViewById(R.id.addNewContactBtn).performClick();
		Activity form = next(contacts);

		form.findViewById(R.id.addFromContactsBtn).performClick();
		// The first tap only requests READ_CONTACTS, as the permission is not yet granted.
		assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS}, shadowOf(form).getLastRequestedPermission().requestedPermissions);
		grant(Manifest.permission.READ_CONTACTS);
		// Grants first, then hands the form the grant result as the system would deliver it; the
		// picker starts only then.
		form.onRequestPermissionsResult(3, new String[] {Manifest.permission.READ_CONTACTS}, new int[] {PackageManager.PERMISSION_GRANTED});

		Intent pick = startedWith(form, Intent.ACTION_PICK);
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
		// Returns contact 7 as picked, which AddressBook answers with a name and a mobile number.
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		// Under en-rIE the number 087 123 4567 ends up as prefix +353 and 871234567, with the
		// leading 0 and the spaces gone.
		assertEquals("Ann Shore +353 871234567", texts(form, R.id.name, R.id.phonePrefix, R.id.phone));
	}

	@Test
	public void aRowOffersVerificationBySmsOrCallAndItsSwitchSendsTheList() throws Exception {
		String email = newUser();
		addContact(email, "Ann Shore", "+353", "861112222", true);
		addContact(email, "Bob Quay", "+44", "7700900123", true);
		Activity contacts = openContacts(startSignedIn(email));
		View row = ((ListView) contacts.findViewById(R.id.contactsListView)).getChildAt(0);

		row.findViewById(R.id.phoneNumber).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		Intent sms = startedWith(contacts, Intent.ACTION_VIEW);
		assertEquals("sms:+353861112222", sms.getDataString());
		// The SMS body names the contact being verified.
		assertTrue(sms.getStringExtra("sms_body").contains("Ann Shore"));
		row.findViewById(R.id.phoneNumber).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("tel:+353861112222", startedWith(contacts, Intent.ACTION_CALL).getDataString());

		// Switching the first row off sends the list, and the second contact must stay active on
		// the server.
		row.findViewById(R.id.isActiveToggle).performClick();
		waitFor(() -> "Ann Shore has been updated.".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(serverContacts(email).get(0).isActive());
		assertTrue(serverContacts(email).get(1).isActive());
	}

	@Test
	public void aFailedOnOffSendPutsTheSwitchAndTheContactBack() throws Exception {
		String email = newUser();
		addContact(email, "Ann Shore", "+353", "861112222", true);
		Activity contacts = openContacts(startSignedIn(email));
		SwitchCompat toggle = ((ListView) contacts.findViewById(R.id.contactsListView)).getChildAt(0).findViewById(R.id.isActiveToggle);

		// The wrong stored password makes the send fail.
		AppPreferences.getInstance().setPassword("no longer valid"); // the server answers 401
		toggle.performClick();
		// The switch goes back to checked only once the failed send has been handled.
		waitFor(() -> toggle.isChecked());
		// The in-memory user keeps the contact active as well, not only the switch.
		assertTrue(DelphinusApplication.getSignedInUser().getIces().get(0).isActive());
		AppPreferences.getInstance().setPassword(PASSWORD);
		// serverContacts logs in with PASSWORD itself, so the server check does not depend on the
		// preference restored above.
		assertTrue(serverContacts(email).get(0).isActive());
	}

	@Test
	public void duringATripTheCallIsAnEmergencyPingAndTheLastContactCannotBeDeletedFromTheTripReview() throws Exception {
		String email = newUser();
		addContact(email, "Ann Shore", "+353", "861112222", true);
		// The first sign-in only serves to file the trip; the second lands on the trip screen
		// because a trip is now in progress.
		String tripId = startTrip(startSignedIn(email));
		TripInProgressActivity tripScreen = (TripInProgressActivity) startSignedIn(email);

		tripScreen.findViewById(R.id.callForHelpButton).performClick();
		ShadowLooper.idleMainLooper();
		fix(tripScreen, 53.30, -6.10);
		tripScreen.findViewById(R.id.emergencyBtn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("tel:112", startedWith(tripScreen, Intent.ACTION_CALL).getDataString());
		// Bitwise OR of the three flags; a trip point must carry exactly this combination to
		// match.
		int alert = PingStateDecorator.ALERT_MODE | PingStateDecorator.EMERGENCY_CALL | PingStateDecorator.LAND_CALL;
		waitFor(() -> TestServers.start().tripPoints(tripId).stream().anyMatch(p -> p.get("pingState").getAsInt() == alert));

		// Called directly, with null for the clicked view.
		tripScreen.reviewTrip(null);
		Activity review = next(tripScreen);
		review.findViewById(R.id.iceEdit).performClick();
		Activity contacts = next(review);
		ShadowLooper.idleMainLooper();
		tap(((ListView) contacts.findViewById(R.id.contactsListView)).getChildAt(0));
		Activity form = next(contacts);
		form.findViewById(R.id.deleteContactBtn).performClick();
		// With a single contact, delete is refused with a message instead of a confirm dialog.
		assertEquals("You need at least one emergency contact, so your last contact cannot be deleted.",
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		// The server still holds the one contact after the refusal.
		assertEquals(1, serverContacts(email).size());
	}

	// ---- helpers ----

	/** Files a sail plan with a vessel as the wizard's Set sail does (CreateTripTask); returns the trip id. */
	private static String startTrip(Activity home) throws Exception {
		Vessel vessel = new Vessel();
		vessel.setName("Saoirse");
		// The vessel is registered first because the trip needs its reference id.
		String vesselId = ServiceClient.getInstance().addVessel(DelphinusApplication.getSignedInUser(), vessel, null);
		Trip trip = new Trip();
		trip.setUserId(DelphinusApplication.getSignedInUser().getUserId());
		trip.setStartDateTime(DateTimeFormatter.formatNow());
		trip.setStartPoint(point(53.29, -6.13));
		trip.setEndpoint(point(53.35, -6.05));
		// An ETA one hour ahead: 3600000 ms.
		trip.setEta(new Date(System.currentTimeMillis() + 3600000));
		trip.setVesselName("Saoirse");
		trip.setVesselReferenceId(vesselId);
		trip.setAdultSouls("2");
		trip.setChildSouls("0");
		trip.setType("Cruising");
		AtomicReference<CreateTripResponse> created = new AtomicReference<>();
		// Any error callback throws, so a failed trip creation ends the test at once.
		new CreateTripTask(home, new PostActionCommand<CreateTripResponse>() {
			public void executeAction(CreateTripResponse response) { created.set(response); }
			public void onError(String message) { throw new AssertionError(message); }
			public void onError(HttpStatus status, String body) { throw new AssertionError(status + body); }
		}, trip, "Starting").execute();
		// The task reports on the main looper, which waitFor keeps running.
		waitFor(() -> created.get() != null);
		// Drains every intent started on the application meanwhile, so later next() and
		// startedWith calls do not pick up stale ones.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
			// what the home screen started meanwhile
		}
		return created.get().getTripId();
	}

	private static TripPoint point(double latitude, double longitude) {
		TripPoint point = new TripPoint();
		// The array holds latitude first, then longitude.
		point.setLatLon(new double[] {latitude, longitude});
		return point;
	}

	private static void addContact(String email, String name, String prefix, String number, boolean active) throws Exception {
		// The credentials are stored before the client calls below.
		AppPreferences.getInstance().setUsername(email);
		AppPreferences.getInstance().setPassword(PASSWORD);
		Ice ice = new Ice();
		ice.setName(name);
		ice.setPhoneCountryCode(prefix);
		ice.setPhoneWithoutCode(number);
		// The full phone is prefix and number joined: +353 and 861112222 give +353861112222.
		ice.setPhone(prefix + number);
		ice.setActive(active);
		// Logs in first to get the user id that addIce takes.
		ServiceClient.getInstance().addIce(ServiceClient.getInstance().login(new LoginRequest(email, PASSWORD)).getUserId(), ice);
	}

	private static List<Ice> serverContacts(String email) throws Exception {
		// A fresh login each call, so the list is the server's current state rather than the
		// app's.
		return ServiceClient.getInstance().login(new LoginRequest(email, PASSWORD)).getIces();
	}

	/** The contacts of the user as stored for the next start ("jalmeria.USER"). */
	private static List<Ice> storedContacts() {
		// Reads the user JSON under "jalmeria.USER" and parses it with Gson into a User.
		String json = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getString("jalmeria.USER", null);
		return new Gson().fromJson(json, User.class).getIces();
	}

	/** Home, drawer, Profile, Emergency contacts. */
	private static Activity openContacts(Activity home) {
		home.findViewById(R.id.profileNavOption).performClick();
		Activity profile = next(home);
		profile.findViewById(R.id.emergencyContactsOption).performClick();
		Activity contacts = next(profile);
		// Runs the screen's pending start-up work before the caller reads the list.
		ShadowLooper.idleMainLooper();
		return contacts;
	}

	/** A finger down and up on the view's top-left corner. */
	static void tap(View view) {
		long down = SystemClock.uptimeMillis();
		// Coordinates (1, 1) fall inside any laid-out view, and up comes 50 ms after down, short
		// enough to count as a tap, not a long press.
		view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** The device's address book: contact 7, Ann Shore, mobile 087 123 4567. */
	public static class AddressBook extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
			// Matches the picked contact's URI and answers with its id and display name.
			if (uri.getPath().startsWith("/contacts/7")) {
				MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME});
				cursor.addRow(new Object[] {"7", "Ann Shore"});
				return cursor;
			}
			// Every other query, the phone lookup included, gets a cursor with just the phone
			// column.
			MatrixCursor cursor = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.DATA});
			// A row only for the phone query with contact id "7" as first argument and a selection
			// on the mobile type; anything else comes back empty.
			if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI) && "7".equals(args[0])
					&& selection.endsWith(" = " + ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE)) {
				cursor.addRow(new Object[] {"087 123 4567"});
			}
			return cursor;
		}

		/**
		 * Returning true marks the provider as loaded; the write methods are unused stubs.
		 */
		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	static void grant(String... permissions) {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
	}

	/** A long press on empty space of the screen's content (its padding), as on the home screen. */
	private static void longPress(Activity activity) {
		View container = activity.findViewById(R.id.viewContainer);
		long down = SystemClock.uptimeMillis();
		// Touches at (5, 5), inside the container's padding, where no child view takes the press.
		container.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500)); // press and the 1.5 s dot animation
		// The up event is stamped after the idle, so the press lasts the full 2.5 s.
		container.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
	}

	/** A GPS fix moving east at 3 m/s. */
	private static void fix(Activity activity, double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// Speed 3 m/s and bearing 90° give the overlay's 5.8 kts and 90° readings.
		location.setSpeed(3f);
		location.setBearing(90f);
		location.setAccuracy(8f);
		location.setTime(System.currentTimeMillis());
		// Gives the fix a realtime stamp of now alongside its wall-clock time.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31)); // the overlay asks for a fix every 30 s
	}

	static String texts(Activity activity, int... ids) {
		// Searches from the decor view, so any id in the window is found.
		return texts(activity.getWindow().getDecorView(), ids);
	}

	static String texts(View view, int... ids) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < ids.length; i++) {
			// Joins the texts with single spaces; an empty text still gets its separator, which
			// yields a double space.
			s.append(i == 0 ? "" : " ").append(((TextView) view.findViewById(ids[i])).getText());
		}
		return s.toString();
	}

	/** The first activity the screen started with this action, or with a component for null (others, such as permission requests, are skipped). */
	static Intent startedWith(Activity activity, String action) {
		Intent intent;
		while ((intent = shadowOf(activity).getNextStartedActivity()) != null) {
			// For a null action, the first intent with an explicit component matches; otherwise
			// the action must equal.
			if (action == null ? intent.getComponent() != null : action.equals(intent.getAction())) {
				return intent;
			}
		}
		// Every started intent has been consumed without a match.
		throw new AssertionError("no " + action);
	}
}
