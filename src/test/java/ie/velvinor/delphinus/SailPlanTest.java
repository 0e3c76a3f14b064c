/*
 * Robolectric tests drive the trip-creation wizard, the trip screen and the review screen through
 * their own views and dialogs. They check each outcome on the phone (TripDAO, started services,
 * AlarmManager, notifications) and on the server that TestServers.start returns. Each test makes a
 * fresh user with skipper, opens the wizard with openWizard, and moves it on with tapNext,
 * toConfirmation and setSail. Several helpers end in settle, so background tasks and geocoding
 * have run before the next assertion. HarbourGeocoder replaces the platform geocoder for the whole
 * class, so the place names stored on the server follow from the latitudes the tests use.
 */
package ie.velvinor.delphinus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import ie.velvinor.delphinus.activity.EditTripPointActivity;
import ie.velvinor.delphinus.activity.ManageCreditsActivity;
import ie.velvinor.delphinus.activity.TripCreationActivity;
import ie.velvinor.delphinus.activity.TripInProgressActivity;
import ie.velvinor.delphinus.activity.TripReviewActivity;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.Ice;
import ie.velvinor.delphinus.domain.LoginRequest;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.domain.Vessel;
import ie.velvinor.delphinus.net.ServiceClient;
import ie.velvinor.delphinus.receivers.TimeElapsedReciever;
import ie.velvinor.delphinus.receivers.TripExistanceChecker;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.services.TrackTripService;
import ie.velvinor.delphinus.view.PointsSelector;
import ie.velvinor.jalmeria.activities.ManageVesselsWebActivity;
import ie.velvinor.jalmeria.widget.JalmeRiaMapLayout;
import jalmeria.R;
import stubs.server.StubServer;

/** Sail plan: the wizard to Set sail, the server's refusals, ETA alarms, review and update, a restored draft. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SailPlanTest.HarbourGeocoder.class)
public class SailPlanTest {

	/** The device's geocoder: north of 53.33 is Howth, south of it Dun Laoghaire. */
	@Implements(Geocoder.class)
	public static class HarbourGeocoder {
		/**
		 * Returning true tells callers of Geocoder.isPresent that a geocoder is available.
		 */
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		/**
		 * Ignores the longitude and maxResults and returns one address whose locality depends on
		 * latitude alone. The GPS location at 53.30 from openWizard gives Dun Laoghaire; long
		 * presses at 53.35, 53.36 or 53.38 give Howth. Exactly 53.33 falls to Dun Laoghaire
		 * because the comparison is strictly greater than.
		 */
		@Implementation
		protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
			Address address = new Address(Locale.getDefault());
			address.setLocality(latitude > 53.33 ? "Howth" : "Dun Laoghaire");
			return List.of(address);
		}
	}

	/**
	 * Runs before every test, so each one starts from AppTestSupport.freshInstall with these five
	 * permissions already granted.
	 */
	@Before
	public void freshInstallWithPermissions() throws Exception {
		// Spinners tell their listener of a new selection at the next layout, as on a device.
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		AppTestSupport.freshInstall();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/**
	 * Clears the property again, so later test classes in the same JVM get Robolectric's default
	 * spinner behaviour.
	 */
	@After
	public void spinnersAsRobolectricHasThem() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	@Test
	public void wizardFilesThePlanAndSetSailStartsTheTripOnTheServer() throws Exception {
		// The user has a vessel but an inactive emergency contact, so the contacts page holds Next
		// until the toggle is switched on.
		TripCreationActivity wizard = openWizard(skipper(true, false));
		// The first Next leaves the details page. The second, with the contact inactive, shows the
		// contact instruction dialog and leaves the wizard on page 1.
		tapNext(wizard);
		tapNext(wizard);
		assertEquals(wizard.getString(R.string.emergencyContactInstructionMessage), dialogMessage());
		assertEquals(1, page(wizard));
		// Switching the contact on is what lets the following Next leave page 1 for the
		// start-point page.
		wizard.findViewById(R.id.isActiveToggle).performClick();
		settle();
		tapNext(wizard);
		// the chart warning holds Next on the start-point page until it is dismissed
		assertEquals(View.VISIBLE, wizard.findViewById(R.id.encWarningContainer).getVisibility());
		// This Next is held by the visible chart warning, so the page stays 2. toConfirmation then
		// dismisses the warning and runs none of its own leading Nexts, because page 2 is already
		// shown.
		tapNext(wizard);
		assertEquals(2, page(wizard));
		toConfirmation(wizard);
		assertEquals("Saoirse", text(wizard, R.id.txt_vesselName));
		assertEquals("Cruising", text(wizard, R.id.txt_tripType));
		assertEquals("1", text(wizard, R.id.txt_adultCount));

		Activity tripScreen = setSail(wizard);
		assertTrue(tripScreen instanceof TripInProgressActivity);
		assertEquals("Saoirse", text(tripScreen, R.id.txt_boatName));
		// The server got its start point from the GPS location at 53.30 and its waypoint from the
		// long press at 53.35, both named through HarbourGeocoder. The destination keeps the 53.38
		// of the second long press.
		JsonObject onServer = TestServers.start().trip(new TripDAO().getActiveOrPendingTrip().getTripId());
		assertEquals("active", onServer.get("status").getAsString());
		assertEquals("Dun Laoghaire", onServer.getAsJsonObject("startPoint").get("text").getAsString());
		assertEquals("Howth", onServer.getAsJsonArray("waypoints").get(0).getAsJsonObject().get("text").getAsString());
		assertEquals("53.38", onServer.getAsJsonArray("destinationPoints").get(0).getAsJsonObject().get("latitude").getAsString());
		// Set sail also starts TrackTripService and schedules TripExistanceChecker to repeat every
		// 5 × 60 × 1000 = 300000 ms, five minutes.
		assertEquals(TrackTripService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertEquals(5 * 60 * 1000L, alarmsFor(TripExistanceChecker.class).values().iterator().next().interval);
	}

	@Test
	public void detailsRefuseAnEtaUnderFifteenMinutesAndNoVessel() throws Exception {
		// With no vessel on the account, the wizard opens the vessel web screen at once. The test
		// answers it with RESULT_CANCELED, so no vessel is added.
		TripCreationActivity wizard = openWizard(skipper(false, true));
		assertEquals(ManageVesselsWebActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());
		shadowOf(wizard).receiveResult(new Intent(wizard, ManageVesselsWebActivity.class), Activity.RESULT_CANCELED, null);
		// An ETA 14 minutes ahead is refused with the ETA message.
		pickEta(wizard, R.id.etaTimeTV, R.id.etaDateTV, minutesFromNow(14));
		tapNext(wizard);
		assertEquals(wizard.getString(R.string.etaErrorMessage), dialogMessage());
		// Twenty minutes passes the ETA check, and Next stops at the missing vessel instead, still
		// on page 0.
		pickEta(wizard, R.id.etaTimeTV, R.id.etaDateTV, minutesFromNow(20));
		tapNext(wizard);
		assertEquals(wizard.getString(R.string.selectAVesselErrorMessage), dialogMessage());
		assertEquals(0, page(wizard));
	}

	@Test
	public void setSailWithoutCreditOpensCreditsAndWithAnotherActiveTripEndsThatOneFirst() throws Exception {
		String email = skipper(true, true);
		TripCreationActivity wizard = openWizard(email);
		toConfirmation(wizard);
		StubServer server = TestServers.start();
		// With no credits left, Set sail is refused; the neutral button opens the credits screen
		// rather than a trip screen.
		server.setCredits(email, 0, 0);
		tapSetSail(wizard);
		assertEquals("You have used all your trip credits. Buy more trips to file a sail plan.", dialogMessage());
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals(ManageCreditsActivity.class.getName(), shadowOf(wizard).getNextStartedActivity().getComponent().getClassName());

		// Credits are restored, and a trip made straight on the server for the same user makes Set
		// sail report an active trip. After the positive answer, the other trip is closed on the
		// server and the new one is active.
		server.setCredits(email, 10, 0);
		String otherTrip = tripOnAnotherPhone();
		tapSetSail(wizard);
		assertEquals(wizard.getString(R.string.activeTripErrorMessage), dialogMessage());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(AppTestSupport.next(wizard) instanceof TripInProgressActivity);
		assertEquals("closed", server.trip(otherTrip).get("status").getAsString());
		assertEquals("active", server.trip(new TripDAO().getActiveOrPendingTrip().getTripId()).get("status").getAsString());
	}

	@Test
	public void setSailFromAnOutdatedAppAsksForTheUpdateAndClosesTheWizard() throws Exception {
		TripCreationActivity wizard = openWizard(skipper(true, true));
		toConfirmation(wizard);
		// The required client version is raised only around the Set sail tap and set back in
		// finally, so a failing tap cannot leave the server refusing every later test.
		TestServers.start().setMinimumClientVersion("2099.1.0");
		try {
			tapSetSail(wizard);
		} finally {
			TestServers.start().setMinimumClientVersion("2018.1.0");
		}
		// The neutral button opens the app's store page and the wizard finishes; no trip is left
		// stored on the phone.
		assertEquals("This version of the app is no longer supported. Please update it from the store.", dialogMessage());
		press(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("market://details?id=jalmeria.isa", shadowOf(wizard).getNextStartedActivity().getDataString());
		assertTrue(wizard.isFinishing());
		assertNull(new TripDAO().getActiveOrPendingTrip());
	}

	@Test
	public void etaAlarmsRingAtTheConfiguredOffsetsAndStopWhenTheTripEnds() throws Exception {
		TripCreationActivity wizard = openWizard(skipper(true, true));
		toConfirmation(wizard);
		TripInProgressActivity tripScreen = (TripInProgressActivity) setSail(wizard);
		Application app = RuntimeEnvironment.getApplication();
		// A service start is only recorded by Robolectric, so the started intent is built into a
		// real service here and given one start command (flags 0, start id 1).
		ServiceController<TrackTripService> tracking = Robolectric.buildService(TrackTripService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

		// There is one TimeElapsedReciever alarm at the ETA plus each of the five configured
		// thresholds; only the repeating one is checked for a fifteen-minute interval.
		long eta = new TripDAO().getActiveOrPendingTrip().getEtaDate().getTime();
		Map<Long, ShadowAlarmManager.ScheduledAlarm> etaAlarms = alarmsFor(TimeElapsedReciever.class);
		Resources res = app.getResources();
		assertEquals(Set.of(eta + res.getInteger(R.integer.warningThreshold), eta + res.getInteger(R.integer.etaExpiredThreshold),
				eta + res.getInteger(R.integer.etaLateThreshold), eta + res.getInteger(R.integer.etaOverdueThreshold),
				eta + res.getInteger(R.integer.etaRepeatingThreshold)), etaAlarms.keySet());
		assertEquals(AlarmManager.INTERVAL_FIFTEEN_MINUTES, etaAlarms.get(eta + res.getInteger(R.integer.etaRepeatingThreshold)).interval);

		// Sending the late alarm's PendingIntent delivers its broadcast as though the alarm had
		// rung; settle lets the receiver post the notification.
		etaAlarms.get(eta + res.getInteger(R.integer.etaLateThreshold)).operation.send();
		settle();
		NotificationManager notifications = app.getSystemService(NotificationManager.class);
		Notification late = shadowOf(notifications).getNotification(R.id.time_elapsed_notification);
		assertEquals(app.getString(R.string.etaMessageLate), shadowOf(late).getContentText().toString());

		// Ending the trip from the trip screen stops the service. Robolectric only records the
		// stop, so destroy runs the service's onDestroy before the test checks that the alarms and
		// the notification are gone.
		tap(tripScreen, R.string.endTripBtnLabel);
		press(DialogInterface.BUTTON_POSITIVE);
		settle();
		assertEquals(TrackTripService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		tracking.destroy();
		assertTrue(alarmsFor(TimeElapsedReciever.class).isEmpty());
		assertNull(shadowOf(notifications).getNotification(R.id.time_elapsed_notification));
	}

	@Test
	public void reviewRefusesAnEtaTooSoonThenUpdatesEtaPeopleAndWaypointEverywhere() throws Exception {
		TripCreationActivity wizard = openWizard(skipper(true, true));
		toConfirmation(wizard);
		TripInProgressActivity tripScreen = (TripInProgressActivity) setSail(wizard);
		tap(tripScreen, R.string.reviewTripBtnLabel);
		TripReviewActivity review = (TripReviewActivity) AppTestSupport.next(tripScreen);
		settle();

		// Ten minutes ahead is refused on review just as in the wizard; the neutral button
		// dismisses the message.
		pickEta(review, R.id.txt_eta, R.id.txt_date, minutesFromNow(10));
		tap(review, R.string.updateBtnLabel);
		assertEquals(review.getString(R.string.etaErrorMessage), dialogMessage());
		press(DialogInterface.BUTTON_NEUTRAL);

		// The new ETA is 3 h 30 min ahead, so the trip screen's hours field later reads 03.
		Calendar eta = minutesFromNow(3 * 60 + 30);
		pickEta(review, R.id.txt_eta, R.id.txt_date, eta);
		// One tap on adults plus raises the count from the wizard's 1 to 2, as the server reports
		// afterwards.
		review.findViewById(R.id.adultPlusBT).performClick();
		PointsSelector route = review.findViewById(R.id.pointsSelector);
		// A touch-up at the selector's horizontal middle, 10 px from its top, selects the point
		// there, which makes the edit button visible.
		route.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, route.getWidth() / 2f, 10, 0));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, review.findViewById(R.id.pointEdit).getVisibility());
		review.findViewById(R.id.pointEdit).performClick();
		EditTripPointActivity edit = (EditTripPointActivity) AppTestSupport.next(review);
		settle();
		// 53.36 is above 53.33, so HarbourGeocoder names the new point Howth.
		longPress(edit, 53.36, -6.02);
		assertEquals("Howth", text(edit, R.id.tripPointAddressTV));
		edit.findViewById(R.id.updatePointBtn).performClick();
		assertFalse("the chart warning holds Update until it is dismissed", edit.isFinishing());
		tap(edit, R.string.encWarningDismiss);
		// Once the warning is dismissed, the second Update click goes through.
		edit.findViewById(R.id.updatePointBtn).performClick();
		// The edit screen's result goes back to review, and later review's result goes to the trip
		// screen, as the system would deliver them when each screen finishes.
		returnResult(edit, review);
		tap(review, R.string.updateBtnLabel);
		settle();
		assertTrue(review.isFinishing());
		returnResult(review, tripScreen);

		JsonObject onServer = TestServers.start().trip(new TripDAO().getActiveOrPendingTrip().getTripId());
		assertEquals("2", onServer.get("adultSouls").getAsString());
		assertEquals("53.36", onServer.getAsJsonArray("waypoints").get(1).getAsJsonObject().get("latitude").getAsString());
		assertEquals("03", text(tripScreen, R.id.etaHoursTV));
		long newEta = new TripDAO().getActiveOrPendingTrip().getEtaDate().getTime();
		// The time picker sets only hours and minutes, so the stored ETA is compared by its minute
		// rather than its milliseconds. The late alarm must now sit at the new ETA plus the late
		// threshold.
		assertEquals(eta.get(Calendar.MINUTE), minute(newEta));
		assertTrue(alarmsFor(TimeElapsedReciever.class).containsKey(newEta + RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.etaLateThreshold)));
	}

	@Test
	public void reopeningTheWizardRefillsItFromTheDraft() throws Exception {
		String email = skipper(true, true);
		Vessel motorBoat = new Vessel();
		motorBoat.setName("Aoife");
		motorBoat.setType("Motor");
		// A second vessel gives the vessel spinner a position 1 to select.
		ServiceClient.getInstance().addVessel(ServiceClient.getInstance().login(new LoginRequest(email, AppTestSupport.PASSWORD)), motorBoat, null);
		TripCreationActivity wizard = openWizard(email);
		// Position 1 of each spinner is Aoife and Fishing, as the reopened wizard shows.
		select(wizard, R.id.vesselNameSP, 1);
		select(wizard, R.id.tripTypeSP, 1);
		Calendar eta = minutesFromNow(5 * 60);
		pickEta(wizard, R.id.etaTimeTV, R.id.etaDateTV, eta);
		wizard.findViewById(R.id.adultPlusBT).performClick();
		wizard.findViewById(R.id.childrenPlusBT).performClick();
		// The Next to page 1 comes before reopening. The second wizard then shows every choice
		// made on page 0.
		tapNext(wizard);
		assertEquals(1, page(wizard));

		TripCreationActivity reopened = openWizard(email);
		assertEquals("Aoife", shown(reopened, R.id.vesselNameSP));
		assertEquals("Fishing", shown(reopened, R.id.tripTypeSP));
		// The time field holds two-digit hours and minutes; for example, an ETA of 9:05 reads
		// 09:05.
		assertEquals(String.format("%02d:%02d", eta.get(Calendar.HOUR_OF_DAY), eta.get(Calendar.MINUTE)), text(reopened, R.id.etaTimeTV));
		assertEquals("2", text(reopened, R.id.adultsTV));
		assertEquals("1", text(reopened, R.id.childrenTV));
	}

	/**
	 * Reads the text shown for the selected item, so it checks what the user sees rather than the
	 * adapter's data.
	 */
	static String shown(Activity activity, int spinner) {
		return ((TextView) ((Spinner) activity.findViewById(spinner)).getSelectedView()).getText().toString();
	}

	/**
	 * Returns the minute of the hour in the default time zone, for comparing an ETA with a picker
	 * value that carries no seconds.
	 */
	static int minute(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(time);
		return calendar.get(Calendar.MINUTE);
	}

	/**
	 * Because real spinner selection is on, the listener is told at the next layout; settle gives
	 * it that time.
	 */
	static void select(Activity activity, int spinner, int position) {
		((Spinner) activity.findViewById(spinner)).setSelection(position);
		settle();
	}

	/**
	 * Keeps the seconds and milliseconds of now; for example, at 10:50, 14 minutes gives 11:04.
	 */
	static Calendar minutesFromNow(int minutes) {
		Calendar time = Calendar.getInstance();
		time.add(Calendar.MINUTE, minutes);
		return time;
	}

	/** The screen that was started for a result finishes; the one under it gets the result and resumes. */
	static void returnResult(Activity finished, Activity caller) {
		Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
		// Pause, receive and resume run in the order the platform uses for an activity coming back
		// to the front. The code and data are whatever the finished activity passed to setResult.
		instrumentation.callActivityOnPause(caller);
		shadowOf(caller).receiveResult(new Intent(caller, finished.getClass()), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
		instrumentation.callActivityOnResume(caller);
		settle();
	}

	/** The scheduled alarms for a receiver, by the time they ring. */
	static Map<Long, ShadowAlarmManager.ScheduledAlarm> alarmsFor(Class<?> receiver) {
		Map<Long, ShadowAlarmManager.ScheduledAlarm> alarms = new HashMap<>();
		// Keeps only alarms with a PendingIntent whose saved intent names the receiver class.
		// Because the map is keyed by trigger time, two alarms for one receiver at the same
		// instant keep only the later one found.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class)).getScheduledAlarms()) {
			if (alarm.operation != null && receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
				alarms.put(alarm.triggerAtTime, alarm);
			}
		}
		return alarms;
	}

	/** The same user has a trip running on another phone. */
	static String tripOnAnotherPhone() {
		Trip trip = new Trip();
		trip.setUserId(DelphinusApplication.getSignedInUser().getUserId());
		trip.setClientVersion("2018.1.7");
		// The ETA is an hour (3600000 ms) ahead. The trip is made only through
		// ServiceClient.createTrip, with no TripDAO call.
		trip.setEta(new Date(System.currentTimeMillis() + 3600000));
		return ServiceClient.getInstance().createTrip(trip).getTripId();
	}

	// ---- the way a user goes ----

	/** A new user with the vessel "Saoirse" and the emergency contact Mary, set up through the app's own ServiceClient. */
	static String skipper(boolean withVessel, boolean contactActive) throws Exception {
		// The credentials are kept in AppPreferences for the app to sign in with. The login here
		// gives the user whose id the vessel and contact are attached to.
		String email = AppTestSupport.newUser();
		AppPreferences.getInstance().setUsername(email);
		AppPreferences.getInstance().setPassword(AppTestSupport.PASSWORD);
		User user = ServiceClient.getInstance().login(new LoginRequest(email, AppTestSupport.PASSWORD));
		Vessel vessel = new Vessel();
		vessel.setName("Saoirse");
		vessel.setType("Sailing");
		// The vessel is built either way but sent only when withVessel is set; without it, the
		// wizard opens the vessel screen.
		if (withVessel) {
			ServiceClient.getInstance().addVessel(user, vessel, null);
		}
		Ice ice = new Ice();
		ice.setName("Mary");
		ice.setPhone("+353861111111");
		ice.setPhoneCountryCode("+353");
		ice.setPhoneWithoutCode("861111111");
		// With contactActive false, the wizard's contacts page holds Next, as the first test
		// shows.
		ice.setActive(contactActive);
		ServiceClient.getInstance().addIce(user.getUserId(), ice);
		return email;
	}

	/** Starts the app signed in, with the permissions granted and a GPS fix at Dun Laoghaire, and taps Sail plan. */
	static TripCreationActivity openWizard(String email) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(53.30);
		fix.setLongitude(-6.13);
		// The location is stamped with the current time and set as last known before the home
		// screen starts. Its 53.30 latitude becomes Dun Laoghaire through HarbourGeocoder.
		fix.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
		Activity home = AppTestSupport.startSignedIn(email);
		home.findViewById(R.id.sailPlanLongLaunchPadItem).performClick();
		return (TripCreationActivity) AppTestSupport.next(home);
	}

	/**
	 * Returns the index of the flipper's shown child. The tests assert 0 for details, 1 for
	 * contacts, 2 for the start point and 5 for the checklist.
	 */
	static int page(TripCreationActivity wizard) {
		return ((ViewFlipper) wizard.findViewById(R.id.tripCreationFlipper)).getDisplayedChild();
	}

	/**
	 * nextButton is the wizard's shared Next; the checklist page uses nextBtn instead, in
	 * toConfirmation.
	 */
	static void tapNext(TripCreationActivity wizard) {
		wizard.findViewById(R.id.nextButton).performClick();
		settle();
	}

	/**
	 * Calls the map's long-click listener directly with the position, then settles so the address
	 * lookup and its display finish.
	 */
	static void longPress(Activity activity, double latitude, double longitude) {
		JalmeRiaMapLayout map = activity.findViewById(R.id.jalmeriaMap);
		map.getGoogleMap().getOnMapLongClickListener().onMapLongClick(new LatLng(latitude, longitude));
		settle();
	}

	/** On from details or contacts: start point from the fix once the chart warning is dismissed, a waypoint and an end point off Howth, the checklist (none). */
	static void toConfirmation(TripCreationActivity wizard) {
		// Taps Next at most twice, stopping once page 2 is shown: two taps from page 0, one from
		// page 1, none from page 2.
		for (int i = 0; i < 2 && page(wizard) < 2; i++) {
			tapNext(wizard);
		}
		// The chart warning must be dismissed first, or the Next below stays on page 2. Three
		// Nexts around the two long presses then move from page 2 to page 5.
		tap(wizard, R.string.encWarningDismiss);
		tapNext(wizard);
		longPress(wizard, 53.35, -6.0);
		tapNext(wizard);
		longPress(wizard, 53.38, -6.05);
		tapNext(wizard);
		assertEquals(5, page(wizard));
		// The label is searched for inside the flipper only, so a view with the same id elsewhere
		// in the window is not matched.
		TextView checklistLabel = wizard.findViewById(R.id.tripCreationFlipper).findViewById(R.id.vesselName);
		assertEquals("Vessel: Saoirse", checklistLabel.getText().toString());
		wizard.findViewById(R.id.nextBtn).performClick();
		settle();
	}

	/** Set sail, agree to the disclaimer; returns the screen the app opens then. */
	static Activity setSail(TripCreationActivity wizard) {
		tapSetSail(wizard);
		return AppTestSupport.next(wizard);
	}

	/**
	 * The positive button answers the dialog that the Set sail button raises; settle lets the
	 * server call finish before the result is read.
	 */
	static void tapSetSail(TripCreationActivity wizard) {
		wizard.findViewById(R.id.setSailButton).performClick();
		press(DialogInterface.BUTTON_POSITIVE);
		settle();
	}

	/** Picks the ETA in the time and date pickers the two text views open. */
	static void pickEta(Activity activity, int timeView, int dateView, Calendar eta) {
		activity.findViewById(dateView).performClick();
		// The date comes first, and idling after its OK runs the date listener before the time
		// dialog opens. The time dialog's OK is not idled here; callers tap or settle next.
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(eta.get(Calendar.YEAR), eta.get(Calendar.MONTH), eta.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(timeView).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(eta.get(Calendar.HOUR_OF_DAY), eta.get(Calendar.MINUTE));
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	/** Taps the view showing this label. */
	static void tap(Activity activity, int label) {
		ArrayList<View> found = new ArrayList<>();
		// findViewsWithText matches any text that contains the label, ignoring case, and the first
		// match is clicked. With no match, get(0) throws IndexOutOfBoundsException.
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(label), View.FIND_VIEWS_WITH_TEXT);
		found.get(0).performClick();
	}

	/** Presses a button of the dialog on top. */
	static void press(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// Idling runs the click's posted work on the main looper before the caller reads the next
		// dialog or screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Reads the message of the latest dialog; the cast fails if that dialog is not an AlertDialog.
	 */
	static String dialogMessage() {
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Lets background tasks and the geocoder finish. */
	static void settle() {
		// The condition turns true once 1.5 s of wall-clock time have passed, so each call takes
		// at least that long whatever is pending.
		long end = System.currentTimeMillis() + 1500;
		AppTestSupport.waitFor(() -> System.currentTimeMillis() > end);
	}
}
