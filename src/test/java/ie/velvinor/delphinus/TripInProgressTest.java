/*
 * Drives the trip-in-progress flow of the app end to end under Robolectric, against the stub REST
 * and FTP servers that TestServers keeps running. setUp resets the install, starts or reuses the
 * servers, grants permissions and posts a sticky 80% discharging battery broadcast; startTrip then
 * creates a user, vessel, emergency contact and trip, and relaunches the app into the trip screen.
 * Each test then plays the system by hand: fix() injects GPS locations, runServices() starts the
 * services the app asked for, fireAlarm() fires alarms, and battery, network and boot broadcasts
 * are sent directly. Assertions read the screens, the local TripDAO, notifications and what the
 * stub server recorded. Helpers that use tripId or email only work after startTrip.
 */
package ie.velvinor.delphinus;

import static ie.velvinor.delphinus.AppTestSupport.startSignedIn;
import static ie.velvinor.delphinus.AppTestSupport.waitFor;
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
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonObject;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.springframework.http.HttpStatus;

import ie.velvinor.delphinus.activity.ActiveTripMapActivity;
import ie.velvinor.delphinus.activity.FlagAlphaActivity;
import ie.velvinor.delphinus.activity.TripInProgressActivity;
import ie.velvinor.delphinus.activity.TripSummaryActivity;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.CreateTripResponse;
import ie.velvinor.delphinus.domain.Ice;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.TripPoint;
import ie.velvinor.delphinus.domain.Vessel;
import ie.velvinor.delphinus.net.ServiceClient;
import ie.velvinor.delphinus.receivers.TimeBasedLocationChangedReceiver;
import ie.velvinor.delphinus.receivers.TripExistanceChecker;
import ie.velvinor.delphinus.services.JourneyLogUploadService;
import ie.velvinor.delphinus.services.StartTrackingIfNeededService;
import ie.velvinor.delphinus.services.ToggleLocationProvidersService;
import ie.velvinor.delphinus.services.TrackTripService;
import ie.velvinor.delphinus.task.CreateTripTask;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.jalmeria.activities.JalmeRiaActivity;
import ie.velvinor.jalmeria.widget.JalmeRiaMapLayout;
import jalmeria.R;
import stubs.server.StubServer;

/**
 * RobolectricTestRunner gives each test a sandboxed Android environment and, as JUnit does, a new
 * instance of this class, so tripId, email and later start unset for every test.
 */
@RunWith(RobolectricTestRunner.class)
public class TripInProgressTest {

	/**
	 * The shadow of this application queues the activities and services the app starts; tests
	 * drain those queues to see what was started.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shared stub REST server; tests read the trip points, photos, trips and diver flags it
	 * recorded, and raiseFlagAlpha and closeTripAsOperator change its state directly.
	 */
	private StubServer server;
	/**
	 * Set by startTrip from the create-trip response and used by every server query that is keyed
	 * by trip.
	 */
	private String tripId;
	private String email;
	/**
	 * Milliseconds added to the timestamps of injected locations; fiveMinutesLater adds 300000
	 * each time, so after two calls a location is stamped 600000 ms ahead of the real clock.
	 */
	private long later;

	@Before
	public void setUp() throws Exception {
		// Order matters: the install is reset before the servers start, and permissions are
		// granted before any screen checks them.
		AppTestSupport.freshInstall();
		server = TestServers.start();
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
		// Baseline battery well above the 9% and 8% levels the low-battery tests switch to, so
		// tracking starts in its normal mode.
		battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
	}

	/**
	 * Files a sail plan for a new user with a vessel and an emergency contact as the wizard's Set Sail does
	 * (CreateTripTask), then starts the app from the launcher, which opens the trip screen.
	 */
	private TripInProgressActivity startTrip(long etaMinutes) throws Exception {
		// Sailing vessel on a cruising trip; the diving test uses the other overload to pass Motor
		// and DIVING.
		return startTrip(etaMinutes, "Sailing", "CRUISING");
	}

	/**
	 * Blocks until the trip exists on the server, then drains the activity queue so later
	 * assertions only see activities the test itself triggers.
	 */
	private TripInProgressActivity startTrip(long etaMinutes, String vesselType, String tripType) throws Exception {
		email = AppTestSupport.newUser();
		Activity home = startSignedIn(email);
		Vessel vessel = new Vessel();
		vessel.setName("Saoirse");
		vessel.setType(vesselType);
		// The returned vessel id links the trip to this vessel through setVesselReferenceId below.
		String vesselId = ServiceClient.getInstance().addVessel(DelphinusApplication.getSignedInUser(), vessel, null);
		Ice ice = new Ice();
		ice.setName("Ann");
		ice.setPhone("+353861112222");
		ice.setActive(true);
		// An active contact with this phone number is what the SMS offers target; the end-trip
		// test expects smsto:+353861112222.
		ServiceClient.getInstance().addIce(DelphinusApplication.getSignedInUser().getUserId(), ice);
		Trip trip = new Trip();
		trip.setUserId(DelphinusApplication.getSignedInUser().getUserId());
		trip.setStartDateTime(DateTimeFormatter.formatNow());
		trip.setStartPoint(point(53.29, -6.13));
		trip.setEndpoint(point(53.35, -6.05));
		// ETA is etaMinutes after now; with 20, a few seconds pass before the screen reads it, so
		// the countdown shows 00 hours and 19 minutes.
		trip.setEta(new Date(System.currentTimeMillis() + etaMinutes * 60000));
		trip.setVesselName("Saoirse");
		trip.setVesselReferenceId(vesselId);
		trip.setAdultSouls("2");
		trip.setChildSouls("1");
		trip.setType(tripType);
		// Holds whichever callback fires first: the response, an error message, or an HTTP status.
		// On an error the cast to CreateTripResponse below throws and fails the test.
		AtomicReference<Object> result = new AtomicReference<>();
		new CreateTripTask(home, new PostActionCommand<CreateTripResponse>() {
			public void executeAction(CreateTripResponse response) { result.set(response); }
			public void onError(String message) { result.set(message); }
			public void onError(HttpStatus status, String body) { result.set(status); }
		}, trip, "Starting").execute();
		waitFor(() -> result.get() != null);
		tripId = ((CreateTripResponse) result.get()).getTripId();
		// Empty loop: it pops every queued started activity until the queue is empty.
		while (shadowOf(app).getNextStartedActivity() != null) {
		}
		// With a trip active, the launcher start lands on the trip screen; the cast fails if any
		// other screen opens.
		return (TripInProgressActivity) startSignedIn(email);
	}

	private static TripPoint point(double lat, double lon) {
		TripPoint p = new TripPoint();
		// The array is latitude first, then longitude.
		p.setLatLon(new double[] {lat, lon});
		return p;
	}

	/** Runs the services the app has started so far, as the system would, until none is left. */
	private void runServices() throws Exception {
		// Ten rounds, each idling the main looper for 300 ms and then running every queued
		// service; services queued while another runs are picked up by the same inner loop.
		for (int round = 0; round < 10; round++) {
			idle(300);
			Intent intent;
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				// The class comes from the intent's component name; asSubclass throws if that
				// class is not a Service.
				Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
				// startCommand passes flags 0 and start id 1, as a first start from the system
				// would.
				Robolectric.buildService(type, intent).create().startCommand(0, 1);
			}
		}
	}

	private static void idle(long millis) throws InterruptedException {
		// idleFor advances the looper clock and runs the tasks that fall due; the short real sleep
		// gives background threads, such as network calls to the stub server, time to progress.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		Thread.sleep(30);
	}

	/** The system's sticky battery broadcast. */
	private void battery(int level, int status) {
		// Sent sticky, so receivers and any code that reads the latest battery intent see the new
		// level; scale 100 makes the level a percentage.
		Intent intent = new Intent(Intent.ACTION_BATTERY_CHANGED);
		intent.putExtra(BatteryManager.EXTRA_LEVEL, level);
		intent.putExtra(BatteryManager.EXTRA_SCALE, 100);
		intent.putExtra(BatteryManager.EXTRA_STATUS, status);
		app.sendStickyBroadcast(intent);
	}

	/** A GPS fix, as the platform LocationManager reports it. */
	private void fix(double lat, double lon, float accuracy) throws InterruptedException {
		// Idling first lets the app finish registering for location updates before the location
		// arrives.
		idle(500);
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAccuracy(accuracy);
		// Both clocks are shifted by later; elapsed realtime is in nanoseconds, so later
		// milliseconds are multiplied by 1000000.
		fix.setTime(System.currentTimeMillis() + later);
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() + later * 1000000);
		// The shadow delivers the location to the listeners and pending intents registered for GPS
		// updates.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
	}

	/** Reports the position until the app has done what it asked a fix for (one-off requests come asynchronously). */
	private void fixUntil(BooleanSupplier done, double lat, double lon) throws InterruptedException {
		// At most 20 injected locations, each after a 500 ms idle; the final waitFor covers work
		// still finishing after the last one.
		for (int i = 0; i < 20 && !done.getAsBoolean(); i++) {
			fix(lat, lon, 5);
		}
		waitFor(done);
	}

	/**
	 * Five minutes pass for the fixes and for the ping throttle, which reads System.currentTimeMillis (real time
	 * here); the looper clock stays, so open screens don't replay five minutes of frames.
	 */
	private void fiveMinutesLater() {
		later += 5 * 60000;
		// Moving the last ping back by the same 300000 ms makes the throttle, which compares it
		// with the real clock, see five minutes elapsed.
		TimeBasedLocationChangedReceiver.lastPingTime -= 5 * 60000;
	}

	/** Fires the scheduled alarm that targets this component, as the system does when it is due; false if none is set. */
	private boolean fireAlarm(Class<?> target) throws Exception {
		// Alarms without a PendingIntent are skipped; the first alarm whose saved intent names the
		// target component is sent.
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
			if (alarm.operation != null && target.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
				alarm.operation.send();
				return true;
			}
		}
		return false;
	}

	private static String text(Activity activity, int id) {
		// Throws ClassCastException if the view is not a TextView, and NullPointerException if the
		// id is not on screen.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Taps the button with this label, as a user does. */
	private static void tap(Activity activity, int label) {
		ArrayList<View> found = new ArrayList<>();
		// findViewsWithText matches any view whose text contains the label, ignoring case, so the
		// next line keeps only exact matches.
		activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(label), View.FIND_VIEWS_WITH_TEXT);
		found.removeIf(view -> !((TextView) view).getText().toString().equals(activity.getString(label)));
		// Throws IndexOutOfBoundsException when no view carries exactly this label.
		found.get(0).performClick();
	}

	private static boolean dialogSays(Activity activity, int message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only a dialog still showing counts; String.valueOf turns a null message into text, so
		// the comparison is false instead of throwing.
		return dialog != null && dialog.isShowing() && activity.getString(message).equals(String.valueOf(shadowOf(dialog).getMessage()));
	}

	private static void press(int button) {
		// Throws if no alert dialog has been shown; the idle runs whatever the click posted to the
		// main looper.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void tripScreenShowsEtaCountdownAndTheLastPositionReport() throws Exception {
		TripInProgressActivity screen = startTrip(20);
		assertEquals("Saoirse", text(screen, R.id.txt_boatName));
		assertEquals("00", text(screen, R.id.etaHoursTV));
		assertEquals("19", text(screen, R.id.etaMinutesTV));
		// Six minutes of looper time take the minutes from 19 to 13; the hours field is then
		// expected in red.
		idle(6 * 60000);
		assertEquals("13", text(screen, R.id.etaMinutesTV));
		assertEquals(Color.RED, ((TextView) screen.findViewById(R.id.etaHoursTV)).getCurrentTextColor());

		// The first runServices starts tracking, then the injected location triggers the services
		// that send it, which the second run executes.
		runServices();
		fix(53.30, -6.12, 12);
		runServices();
		// 53.30 degrees is 53 degrees plus 0.30 times 60, which is 18.00 minutes, hence
		// 53°18.00'N.
		waitFor(() -> text(screen, R.id.txt_reportLatLong).contains("53°18.00'N"));
		assertEquals(screen.getString(R.string.veryGood), text(screen, R.id.txt_reportGPSSignalLevel));
	}

	@Test
	public void trackingSendsPingsAndKeepsThemPendingWhileOffline() throws Exception {
		TripInProgressActivity screen = startTrip(90);
		runServices();
		fix(53.30, -6.12, 12);
		runServices();
		waitFor(() -> server.tripPoints(tripId).size() == 1);
		assertEquals("submitted", TripDAO.getInstance().getLatestTripSinglePing(tripId).getStatus());
		fix(53.301, -6.12, 12);
		// The second location comes within the five-minute throttle, so no service is queued for
		// it.
		assertNull("a fix within five minutes of the last ping is not sent", shadowOf(app).peekNextStartedService());

		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// Removing the active network makes the next ping go to the local store as pending instead
		// of to the server.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		fiveMinutesLater();
		fix(53.31, -6.11, 30);
		runServices();
		waitFor(() -> "pending".equals(TripDAO.getInstance().getLatestTripSinglePing(tripId).getStatus()));
		assertEquals(screen.getString(R.string.pendingMessage), text(screen, R.id.txt_reportLatLong));

		shadowOf(connectivity).setActiveNetworkInfo(network);
		// Restoring the network is not enough on its own; the connectivity broadcast is what
		// prompts the app to resend the pending ping.
		app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		runServices();
		waitFor(() -> server.tripPoints(tripId).size() == 2);
		assertEquals(53.31, server.tripPoints(tripId).get(1).get("latitude").getAsDouble(), 1e-9);
		// 0.31 times 60 gives 18.60 minutes, so the screen now shows the resent position.
		waitFor(() -> text(screen, R.id.txt_reportLatLong).contains("53°18.60'N"));
	}

	@Test
	public void endTripClosesItOnTheServerOffersTheSmsAndShowsTheSummary() throws Exception {
		TripInProgressActivity screen = startTrip(90);
		// First visit: the help overlay, then the offer to text the sail plan to the emergency contacts.
		for (int i = 0; i < 8 && !dialogSays(screen, R.string.epocSmsMessage); i++) {
			// Up to eight taps, one second apart, until the emergency contact SMS offer replaces
			// the help overlay.
			screen.findViewById(R.id.helpBackground).performClick();
			idle(1000);
		}
		press(AlertDialog.BUTTON_POSITIVE);
		Intent sms = shadowOf(app).getNextStartedActivity();
		assertEquals("smsto:+353861112222", sms.getDataString());
		assertTrue(sms.getStringExtra("sms_body").contains("Vessel: Saoirse, with 2 adults and 1 child"));

		tap(screen, R.string.endTripBtnLabel);
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> dialogSays(screen, R.string.endTripSmsMessage));
		assertEquals("closed", server.trip(tripId).get("status").getAsString());
		assertNull(TripDAO.getInstance().getActiveOrPendingTrip());
		// Ending the trip stops the tracking service; the stopped-service queue's head is checked.
		assertEquals(TrackTripService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		press(AlertDialog.BUTTON_POSITIVE);
		Intent summary = null;
		// Accepting the SMS offer queues an ACTION_VIEW SMS intent and the summary screen intent;
		// every queued activity is drained and the non-SMS one is kept.
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
			if (Intent.ACTION_VIEW.equals(next.getAction())) {
				assertEquals("smsto:+353861112222", next.getDataString());
				assertTrue(next.getStringExtra("sms_body").contains("safely back ashore"));
			} else {
				summary = next;
			}
		}
		assertTrue(AppTestSupport.start(summary) instanceof TripSummaryActivity);
		assertTrue(screen.isFinishing());
	}

	@Test
	public void shareTripSendsTheLinkToTheTripPage() throws Exception {
		TripInProgressActivity screen = startTrip(90);
		tap(screen, R.string.shareTripBtnLabel);
		// Share goes through a chooser, whose EXTRA_INTENT holds the ACTION_SEND intent with the
		// link.
		Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String text = send.getStringExtra(Intent.EXTRA_TEXT);
		String url = text.substring(text.indexOf("http://"));
		assertEquals("http://localhost:8089/share/trip/" + tripId + "/" + server.trip(tripId).get("tripToken").getAsString(), url);
		// A real HTTP request to the stub server checks that the shared page exists and names the
		// vessel.
		HttpURLConnection page = (HttpURLConnection) new URL(url).openConnection();
		assertEquals(200, page.getResponseCode());
		assertTrue(new String(page.getInputStream().readAllBytes(), "UTF-8").contains("Saoirse"));
	}

	/** Plays the camera: writes a photo to the EXTRA_OUTPUT uri of the capture intent the screen started, and returns. */
	private void takePhoto(Activity screen) throws Exception {
		// Uses the head of the started-activity queue, so the screen must have just started the
		// camera.
		Intent capture = shadowOf(app).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		// A solid 640 by 480 image compressed as JPEG at quality 90, so the uploaded photo has a
		// non-zero size.
		Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.rgb(20, 90, 160));
		// Written through the descriptor the app's provider opens; closing the ParcelFileDescriptor itself would
		// need java.io opened to Robolectric (--add-opens), so only the stream over it is closed.
		ParcelFileDescriptor file = app.getContentResolver().openFileDescriptor(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT), "w");
		try (OutputStream out = new FileOutputStream(file.getFileDescriptor())) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// Result data is null because the photo is already at the EXTRA_OUTPUT uri, as with a real
		// camera.
		shadowOf(screen).receiveResult(capture, Activity.RESULT_OK, null);
	}

	@Test
	public void journeyLogEntryWithPhotoIsStoredAndUploaded() throws Exception {
		TripInProgressActivity screen = startTrip(90);
		runServices();
		// Adds an ambient temperature sensor so the entry can record a temperature reading.
		Sensor thermometer = ShadowSensor.newInstance(Sensor.TYPE_AMBIENT_TEMPERATURE);
		SensorManager sensors = screen.getSystemService(SensorManager.class);
		shadowOf(sensors).addSensor(thermometer);
		tap(screen, R.string.addPhotoBtnLabel);
		// Sent after the tap, when the screen may listen; only listeners registered at that moment
		// receive it, and 14.5 later appears on the server as "14.5".
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(thermometer, new float[] {14.5f}).build(), thermometer);
		takePhoto(screen);
		waitFor(() -> screen.findViewById(R.id.commentEditText).getVisibility() == View.VISIBLE);
		((TextView) screen.findViewById(R.id.commentEditText)).setText("Seals off the point");
		screen.findViewById(R.id.sendCommentBtn).performClick();
		// The entry is stored once a location arrives, so locations are injected until a pending
		// photo point exists.
		fixUntil(() -> !TripDAO.getInstance().getPendingPhotoTripPoints().isEmpty(), 53.30, -6.12);
		assertEquals(screen.getString(R.string.journeyLogToastMessage), ShadowToast.getTextOfLatestToast());

		// The upload alarm TrackTripService set starts the upload service.
		assertTrue(fireAlarm(JourneyLogUploadService.class));
		runServices();
		waitFor(() -> server.photos(tripId).size() == 1);
		JsonObject photo = server.photos(tripId).get(0);
		assertEquals("Seals off the point", photo.getAsJsonObject("point").get("comment").getAsString());
		assertEquals("14.5", photo.getAsJsonObject("point").get("temperature").getAsString());
		// imageBytes is reported by the stub server; greater than zero shows the JPEG reached it.
		assertTrue(photo.get("imageBytes").getAsInt() > 0);
	}

	/** The button that opens the emergency overlay, a fix on it, then its Incident photo: camera, Send. */
	private void incidentPhotoFromTheOverlay(Activity screen, int overlayButton, double lat, double lon) throws Exception {
		screen.findViewById(overlayButton).performClick();
		// The location must arrive before the overlay's timed request so the photo carries these
		// coordinates.
		fix(lat, lon, 5);
		idle(31000); // the overlay asks for a fix every 30 s
		assertTrue(screen.findViewById(R.id.incidentPhotoBtn).isShown());
		screen.findViewById(R.id.incidentPhotoBtn).performClick();
		// The first item of the list dialog leads to the camera.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		takePhoto(screen);
		// The positive button sends the photo; runServices then runs the upload service.
		press(AlertDialog.BUTTON_POSITIVE);
		runServices();
	}

	@Test
	public void incidentPhotoFromTheCallForHelpOverlayGoesOutWithItsFixAndShowsOnTheSummary() throws Exception {
		TripInProgressActivity screen = startTrip(90);
		incidentPhotoFromTheOverlay(screen, R.id.callForHelpButton, 53.31, -6.09);
		waitFor(() -> server.photos(tripId).size() == 1);
		JsonObject point = server.photos(tripId).get(0).getAsJsonObject("point");
		assertEquals(53.31, point.get("latitude").getAsDouble(), 1e-9);
		assertEquals(-6.09, point.get("longitude").getAsDouble(), 1e-9);
		assertTrue(server.photos(tripId).get(0).get("imageBytes").getAsInt() > 0);
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The upload's outcome is reported through a notification whose text must be the success
		// message.
		waitFor(() -> shadowOf(notifications).getNotification(R.id.incident_photo_notification) != null);
		Notification notification = shadowOf(notifications).getNotification(R.id.incident_photo_notification);
		assertEquals(screen.getString(R.string.incidentPhotoNotificationSuccess), shadowOf(notification).getContentText());

		tap(screen, R.string.endTripBtnLabel);
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> dialogSays(screen, R.string.endTripSmsMessage));
		// Declining the SMS leaves only the summary intent to find among the started activities.
		press(AlertDialog.BUTTON_NEGATIVE);
		Intent summaryIntent = null;
		for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
			// Only intents with an explicit component are kept, the last one winning, so any
			// implicit intent is skipped.
			summaryIntent = next.getComponent() != null ? next : summaryIntent;
		}
		TripSummaryActivity summary = (TripSummaryActivity) AppTestSupport.start(summaryIntent);
		GoogleMap map = SummaryHistoryTest.map(summary);
		// The incident photo pin is found by its icon resource and must sit at the upload's
		// coordinates.
		waitFor(() -> marker(map, R.drawable.incident_photo_pin) != null);
		Marker pin = marker(map, R.drawable.incident_photo_pin);
		assertEquals(new LatLng(53.31, -6.09), pin.getPosition());
		// Clicking the pin through the map's listener shows the photo's date and location text.
		map.getOnMarkerClickListener().onMarkerClick(pin);
		assertTrue(text(summary, R.id.incidentPhotoDateTimeTextView).startsWith("Taken on "));
		// The location text itself is the assertion message, so a failure shows what was
		// displayed.
		assertTrue(text(summary, R.id.incidentPhotoLocationTextView), text(summary, R.id.incidentPhotoLocationTextView).contains("53"));

		// From the home screen (the summary's Done), with no trip, the photo goes out under the user's id.
		summary.findViewById(R.id.homeButton).performClick();
		Activity home = AppTestSupport.next(summary);
		incidentPhotoFromTheOverlay(home, R.id.emergencyCallLaunchPadItem, 53.28, -6.11);
		String userId = DelphinusApplication.getSignedInUser().getUserId();
		// Photos without a trip are queried with a null trip id and told apart by the signed-in
		// user's id.
		waitFor(() -> server.photos(null).stream().anyMatch(p -> userId.equals(p.get("userId").getAsString())));
		JsonObject fromHome = server.photos(null).stream().filter(p -> userId.equals(p.get("userId").getAsString())).findFirst().get();
		assertEquals(53.28, fromHome.getAsJsonObject("point").get("latitude").getAsDouble(), 1e-9);
	}

	@Test
	public void diversDownRaisesTheFlagAndDiversUpLowersIt() throws Exception {
		// A motor vessel on a diving trip, whose trip screen offers the divers-down button.
		TripInProgressActivity screen = startTrip(90, "Motor", "DIVING");
		tap(screen, R.string.diversDownBtnLabel);
		Activity flag = AppTestSupport.start(shadowOf(app).getNextStartedActivity());
		assertTrue(flag instanceof FlagAlphaActivity);
		tap(flag, R.string.diverDownBtnLabel);
		// The flag is raised on the server only once a location is available, so locations are
		// injected until it appears.
		fixUntil(() -> server.hasFlagAlpha(tripId), 53.30, -6.12);
		assertTrue(flag.isFinishing());
		// Returning from the flag screen is not replayed here, so onResume is called by hand to
		// refresh the trip screen's buttons.
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(screen);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.diversUpButton).getVisibility());

		tap(screen, R.string.diversUpBtnLabel);
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(View.VISIBLE, screen.findViewById(R.id.diversDownButton).getVisibility());
		// Lowering the flag also waits for a location before the server clears it.
		fixUntil(() -> !server.hasFlagAlpha(tripId), 53.30, -6.12);
	}

	@Test
	public void aPingNearAnotherBoatsDiversFlagWarnsOnTheTripScreen() throws Exception {
		TripInProgressActivity screen = startTrip(90);
		// Raised 0.002 degrees north and 0.001 degrees west of the ping sent next, about 222 m in
		// latitude and 67 m in longitude at this latitude.
		server.raiseFlagAlpha(53.302, -6.121);
		runServices();
		fix(53.30, -6.12, 12);
		runServices();
		waitFor(() -> dialogSays(screen, R.string.flag_alpha_notification_message_1));
		press(AlertDialog.BUTTON_POSITIVE);
		// Accepting the warning opens the active trip map for this trip.
		Intent map = shadowOf(app).getNextStartedActivity();
		assertEquals(ActiveTripMapActivity.class.getName(), map.getComponent().getClassName());
		assertEquals(tripId, map.getStringExtra("TRIP_ID_EXTRA"));
	}

	@Test
	public void activeTripMapShowsTheTrackAndMarkersAndRedrawsOnEachReport() throws Exception {
		TripInProgressActivity screen = startTrip(90);
		runServices();
		fix(53.30, -6.12, 12);
		runServices();
		fiveMinutesLater();
		// 100 m accuracy is read back from the current marker's info window below.
		fix(53.31, -6.11, 100);
		runServices();
		waitFor(() -> server.tripPoints(tripId).size() == 2);
		tap(screen, R.string.activeMapBtnLabel);
		Activity mapScreen = AppTestSupport.start(shadowOf(app).getNextStartedActivity());
		assertEquals(View.VISIBLE, mapScreen.findViewById(R.id.encWarningContainer).getVisibility());
		GoogleMap map = ((JalmeRiaMapLayout) mapScreen.findViewById(R.id.jalmeriaMap)).getGoogleMap();
		waitFor(() -> marker(map, R.drawable.current_point) != null);
		assertEquals(new LatLng(53.29, -6.13), marker(map, R.drawable.start_point).getPosition());
		assertEquals(new LatLng(53.35, -6.05), marker(map, R.drawable.end_point).getPosition());
		assertEquals(new LatLng(53.31, -6.11), marker(map, R.drawable.current_point).getPosition());
		// The most recently added polyline holds the reported positions in order.
		assertEquals(List.of(new LatLng(53.30, -6.12), new LatLng(53.31, -6.11)), track(map));
		View info = map.getInfoWindowAdapter().getInfoWindow(marker(map, R.drawable.current_point));
		assertTrue(((TextView) info.findViewById(R.id.hAcc)).getText().toString().contains("100"));

		fiveMinutesLater();
		fix(53.32, -6.10, 12);
		runServices();
		waitFor(() -> new LatLng(53.32, -6.10).equals(marker(map, R.drawable.current_point).getPosition()));
		// A third ping redraws the marker and adds one more point to the track.
		assertEquals(3, track(map).size());
	}

	/** Whether the platform LocationManager delivers GPS fixes to the tracking receiver. */
	private boolean gpsTracking() {
		// True while any pending intent is registered for GPS updates.
		return !shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdatePendingIntents(LocationManager.GPS_PROVIDER).isEmpty();
	}

	@Test
	public void lowBatteryTurnsTrackingOffAfterOnePingAndNormalBatteryTurnsItBackOn() throws Exception {
		TripInProgressActivity screen = startTrip(90);
		runServices();
		fix(53.30, -6.12, 12);
		runServices();
		waitFor(() -> server.tripPoints(tripId).size() == 1);

		// At 9% the app raises the critical battery notification, sends one more ping, then stops
		// GPS updates.
		battery(9, BatteryManager.BATTERY_STATUS_DISCHARGING);
		runServices();
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(screen.getString(R.string.batteryMessageCritical),
				shadowOf(shadowOf(notifications).getNotification(R.id.battery_notification)).getContentText());
		waitFor(() -> server.tripPoints(tripId).size() == 2);
		assertFalse(gpsTracking());

		battery(35, BatteryManager.BATTERY_STATUS_DISCHARGING);
		runServices();
		// Back at 35% the notification is cancelled and GPS updates are registered again.
		assertNull(shadowOf(notifications).getNotification(R.id.battery_notification));
		assertTrue(gpsTracking());

		// the toggle service's battery-saving mode keeps tracking with a wider distance filter
		app.startService(new Intent(app, ToggleLocationProvidersService.class).putExtra("disable_gps_provider", true));
		runServices();
		// get(0) reads the first GPS request, which is expected to carry a 2000 m distance filter
		// in this mode.
		assertEquals(2000f, shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
				.getLocationRequests(LocationManager.GPS_PROVIDER).get(0).getMinUpdateDistanceMeters(), 0f);
	}

	@Test
	public void unpluggingAtLowBatteryKeepsTrackingOff() throws Exception {
		startTrip(90);
		runServices();
		// While charging, 8% does not stop tracking.
		battery(8, BatteryManager.BATTERY_STATUS_CHARGING);
		runServices();
		assertTrue(gpsTracking());
		// The sticky battery state is updated before the unplug broadcast, so whatever reads the
		// battery on that broadcast sees 8% and discharging.
		battery(8, BatteryManager.BATTERY_STATUS_DISCHARGING);
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		runServices();
		assertFalse(gpsTracking());
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		runServices();
		assertTrue(gpsTracking());
	}

	@Test
	public void afterARebootTrackingOfTheActiveTripRestarts() throws Exception {
		startTrip(90);
		// The shutdown broadcast is logged locally as an ON_SYSTEM_SHUTDOWN event.
		app.sendBroadcast(new Intent(Intent.ACTION_SHUTDOWN));
		idle(100);
		assertTrue(TripDAO.getInstance().getAllEvents().values().stream().anyMatch(event -> event.contains("ON_SYSTEM_SHUTDOWN")));
		// Empty loop: discards services started so far, so the run after the boot job sees only
		// what the job starts.
		while (shadowOf(app).getNextStartedService() != null) {
		}
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle(100);
		// The system runs the job the receiver enqueued.
		JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(StartTrackingIfNeededService.JOB_ID);
		assertEquals(StartTrackingIfNeededService.class.getName(), job.getService().getClassName());
		// onHandleWork is not public, hence the reflective call on a created service instance.
		Method work = StartTrackingIfNeededService.class.getDeclaredMethod("onHandleWork", Intent.class);
		work.setAccessible(true);
		work.invoke(Robolectric.buildService(StartTrackingIfNeededService.class).create().get(), new Intent());
		runServices();
		fix(53.30, -6.12, 12);
		runServices();
		waitFor(() -> server.tripPoints(tripId).size() == 1);
	}

	@Test
	public void aTripTheServerNoLongerHasStopsTrackingAndEndsLocallyAtTheNextStart() throws Exception {
		startTrip(90);
		runServices();
		// The stub server closes the trip as an operator would; the existence checker alarm then
		// finds it gone.
		assertTrue(server.closeTripAsOperator(tripId));
		assertTrue(fireAlarm(TripExistanceChecker.class));
		// A one-element array, because the lambda below cannot assign a local variable.
		Intent[] stopped = new Intent[1];
		waitFor(() -> (stopped[0] = shadowOf(app).getNextStoppedService()) != null);
		assertEquals(TrackTripService.class.getName(), stopped[0].getComponent().getClassName());

		// The next launch opens the home screen instead of the trip screen, and the local trip is
		// gone.
		assertTrue(startSignedIn(email) instanceof JalmeRiaActivity);
		assertNull(TripDAO.getInstance().getActiveOrPendingTrip());
	}

	@Test
	public void theMapCatchesUpWithTheNewestPositionWhenItComesBack() throws Exception {
		TripInProgressActivity screen = startTrip(90);
		runServices();
		fix(53.30, -6.12, 12);
		runServices();
		waitFor(() -> server.tripPoints(tripId).size() == 1);
		tap(screen, R.string.activeMapBtnLabel);
		Activity mapScreen = AppTestSupport.start(shadowOf(app).getNextStartedActivity());
		GoogleMap map = ((JalmeRiaMapLayout) mapScreen.findViewById(R.id.jalmeriaMap)).getGoogleMap();
		waitFor(() -> marker(map, R.drawable.current_point) != null);

		// The screen goes off while two more positions are reported.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(mapScreen);
		for (double lat : new double[] {53.31, 53.32}) {
			fiveMinutesLater();
			fix(lat, -6.12, 12);
			runServices();
		}
		waitFor(() -> server.tripPoints(tripId).size() == 3);
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(mapScreen);
		// On resume the map draws the two missed points, giving three in order with the marker on
		// the newest.
		waitFor(() -> track(map).size() == 3);
		assertEquals(List.of(new LatLng(53.30, -6.12), new LatLng(53.31, -6.12), new LatLng(53.32, -6.12)), track(map));
		assertEquals(new LatLng(53.32, -6.12), marker(map, R.drawable.current_point).getPosition());
	}

	/**
	 * Markers without an icon are skipped; returns the first match, or null if none has this icon.
	 */
	private static Marker marker(GoogleMap map, int icon) {
		for (Marker marker : map.getMarkers()) {
			if (marker.getIcon() != null && marker.getIcon().getResourceId() == icon) {
				return marker;
			}
		}
		return null;
	}

	private static List<LatLng> track(GoogleMap map) {
		// Throws if the map has no polyline yet, which is why the tests first wait for the current
		// marker.
		return map.getPolylines().get(map.getPolylines().size() - 1).getPoints();
	}
}
