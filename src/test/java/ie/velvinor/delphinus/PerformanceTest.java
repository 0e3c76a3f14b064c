/*
 * Exercises track-only mode under Robolectric against the test server. A signed-in user with one
 * vessel opens the mode from the drawer, starts a trip and feeds GPS fixes through the shadow
 * LocationManager. fix advances the main looper clock, delivers a location and calls settle, which
 * keeps running the looper, started services and the SafeAsyncTask pool until three rounds pass
 * quiet. Each assertion therefore sees pings already stored in TripDAO and posted to the server.
 * freshInstall resets the static fields the tracking keeps, so each test starts from the same
 * values.
 */
package ie.velvinor.delphinus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.IntentService;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.MatrixCursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import ie.velvinor.delphinus.activity.PerformanceModeActivity;
import ie.velvinor.delphinus.activity.TripSummaryActivity;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.LoginRequest;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.domain.Vessel;
import ie.velvinor.delphinus.net.ServiceClient;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.services.PerformanceTrackingServiceOrchestrator;
import ie.velvinor.delphinus.task.base.SafeAsyncTask;
import jalmeria.R;

/**
 * Track-only (performance) mode. BuildConfig.PERFORMANCE_MODE_AVAILABLE is false in this flavour but nothing
 * reads it: the mode is reached from the drawer's "Track only" option by users with the performance feature.
 */
@RunWith(RobolectricTestRunner.class)
public class PerformanceTest {

	@Before
	public void freshInstall() throws Exception {
		AppTestSupport.freshInstall();
		// the static state the tracking keeps between runs
		for (String name : new String[] {"appPreferences", "tripDAO", "batteryLevelReceiver", "jalmeRiaLocationClient", "state"}) {
			// Each field is static, so it is set with a null target. state goes back to 0 and the
			// rest to null, in the orchestrator and in the metrics calculator alike.
			Field field = PerformanceTrackingServiceOrchestrator.class.getDeclaredField(name);
			field.setAccessible(true);
			field.set(null, name.equals("state") ? (Object) 0 : null);
		}
		Field broadcasts = TripMetricsCalculator.class.getDeclaredField("broadcastManager");
		broadcasts.setAccessible(true);
		broadcasts.set(null, null);
		// Location permissions are granted up front because tracking requests GPS updates. The
		// battery starts at 80 of 100, above the 8 that suspends tracking in the low battery test.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
		battery(80);
	}

	@Test
	public void startTracksEachFixAndSendsItToTheServer() throws Exception {
		PerformanceModeActivity screen = startTrip();
		PerformanceTrip trip = TripDAO.getInstance().getPerformanceTrip();
		JsonObject onServer = TestServers.start().trip(trip.getTripId());
		assertEquals("PERFORMANCE", onServer.get("mode").getAsString());
		assertEquals("Saoirse", onServer.get("vesselName").getAsString());
		for (int i = 1; i <= 3; i++) {
			// Three fixes ten minutes apart, each 0.01 degree further north, end at 53.33.
			fix(53.30 + i * 0.01, -6.10, 4f, Duration.ofMinutes(10));
		}
		// the first fix twice (the start's one-time ping and the tracking receiver's), then one a fix
		assertEquals(5, TripDAO.getInstance().getAllPerformanceTripPings(trip.get_id()).size());
		// Nothing is left pending, so every stored ping reached the server. The fifth point sent
		// is the last fix, 53.30 + 3 × 0.01 = 53.33.
		assertEquals(0, TripDAO.getInstance().getAllPendingTransmissionPerfPings(trip.get_id()).size());
		List<JsonObject> sent = TestServers.start().tripPoints(trip.getTripId());
		assertEquals(5, sent.size());
		assertEquals("53.33", sent.get(4).get("latitude").getAsString());
		assertEquals(View.GONE, screen.findViewById(R.id.startTrackOnlyModeBtn).getVisibility());
	}

	@Test
	public void whileTrackingTheScreenShowsSpeedAndElapsedTime() throws Exception {
		PerformanceModeActivity screen = startTrip();
		fix(53.31, -6.10, 4f, Duration.ofMinutes(10));
		// The fix's 4 m/s is shown in knots: 4 × 1.944 is about 7.78, rounded to 7.8.
		assertEquals("7.8 kts", text(screen, R.id.speed));
		String elapsed = text(screen, R.id.chronometer);
		Thread.sleep(1100);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNotEquals(elapsed, text(screen, R.id.chronometer));
		// the weather button of the trip screen
		screen.findViewById(R.id.weatherBtn).performClick();
		assertTrue(WeatherTest.shown(screen).contains("Irish Sea"));
	}

	@Test
	public void lowBatterySuspendsTrackingNormalResumesItAndTheIntervalSettingMovesTheRequest() throws Exception {
		PerformanceModeActivity screen = startTrip();
		LocationManager lm = RuntimeEnvironment.getApplication().getSystemService(LocationManager.class);
		// At level 8 of 100 the trip is marked suspended and its GPS request is removed. At 50 it
		// returns to tracking with one request every 600000 ms (ten minutes) and no distance
		// filter.
		battery(8);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("suspended", TripDAO.getInstance().getPerformanceTrip().getStatus());
		assertTrue(shadowOf(lm).getLocationUpdatePendingIntents().isEmpty());
		assertEquals(screen.getString(R.string.suspended), text(screen, R.id.signalStrengthTV));
		battery(50);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("tracking", TripDAO.getInstance().getPerformanceTrip().getStatus());
		assertEquals(1, shadowOf(lm).getLocationUpdatePendingIntents().size());
		assertTrue(gpsRequest(lm, 600000, 0));

		// "More often": every 10 m instead of every 10 minutes
		((SeekBar) screen.findViewById(R.id.fixedIntervalSeekbar)).setProgress(100);
		// The seekbar value is stored as the track-only frequency. The GPS request is replaced
		// rather than added to: a 10 m request appears and the ten-minute one is gone.
		assertEquals(100, AppPreferences.getInstance().getInt("jalmeria.PREFS_TRACK_ONLY_FREQUENCY"));
		assertTrue(gpsRequest(lm, 0, 10));
		assertFalse(gpsRequest(lm, 600000, 0));
	}

	@Test
	public void stopEndsTheTripOnTheServerAndOpensItsSummary() throws Exception {
		PerformanceModeActivity screen = startTrip();
		fix(53.31, -6.10, 4f, Duration.ofMinutes(10));
		PerformanceTrip trip = TripDAO.getInstance().getPerformanceTrip();
		// stop confirms the dialog and returns the first started intent that names a component,
		// here the summary for this trip's server id.
		Intent summary = stop(screen);
		assertEquals(TripSummaryActivity.class.getName(), summary.getComponent().getClassName());
		assertEquals(trip.getTripId(), summary.getStringExtra("TRIP_ID_EXTRA"));
		assertEquals("closed", TestServers.start().trip(trip.getTripId()).get("status").getAsString());
		// Locally the trip waits as pending_upload while the server already has it closed.
		assertEquals(1, TripDAO.getInstance().getAllPerformanceTripsMatchingStatus("pending_upload").size());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void theSummaryDrawsTheTrackAndPlaysItBack() throws Exception {
		PerformanceModeActivity screen = startTrip();
		for (int i = 1; i <= 4; i++) {
			// Four fixes 0.0001 degree apart at 4 to 7 m/s. With the two pings from the start they
			// make the six points of the drawn track.
			fix(53.30 + i * 0.0001, -6.10, 3f + i, Duration.ofMinutes(10));
		}
		Activity summary = AppTestSupport.start(stop(screen));
		// The looper runs for two seconds before the summary's views are read. The vessel name is
		// shown in capitals.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("SAOIRSE", text(summary, R.id.name));
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) ((FragmentActivity) summary).getSupportFragmentManager().findFragmentById(R.id.tripMapView)).getMapAsync(m -> map[0] = m);
		// getMapAsync hands the map over on the looper, so idling fills map[0].
		shadowOf(Looper.getMainLooper()).idle();
		// the track through the six pings stored
		assertEquals(6, map[0].getPolylines().get(0).getPoints().size());
		summary.findViewById(R.id.playButton).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, summary.findViewById(R.id.playControlsPanel).getVisibility());
		assertEquals("00:00:00", text(summary, R.id.startTime));
		summary.findViewById(R.id.play).performClick();
		// After 30 seconds of looper time, playback has reached the end: the running time shown
		// equals the end time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
		assertEquals(text(summary, R.id.endTime), text(summary, R.id.startTime));
	}

	@Test
	public void theFastestMinuteMayEndAtTheLastFix() {
		// fixes 30 s apart (time, latitude, longitude in columns 12 to 14): the minute to the third fix covers
		// 67 m, the minute from the second fix to the last 300 m
		String[] columns = new String[15];
		for (int i = 0; i < columns.length; i++) {
			columns[i] = "c" + i;
		}
		MatrixCursor pings = new MatrixCursor(columns);
		double[] latitudes = {53.3, 53.3003, 53.3006, 53.303};
		for (int i = 0; i < latitudes.length; i++) {
			Object[] row = new Object[15];
			row[12] = i * 30_000L;
			row[13] = latitudes[i];
			row[14] = -6.1;
			pings.addRow(row);
		}
		// The window is 60000 ms, and the result joins the start and end ping indexes with a
		// comma. 1,3 picks the 300 m minute over the 67 m minute from ping 0 to ping 2.
		assertEquals("1,3", TripMetricsCalculator.calculateFastestSegmentIndexesFor(60_000L, pings));
	}

	@Test
	public void shareTrackSendsALinkToThePageOfTheTrack() throws Exception {
		PerformanceModeActivity screen = startTrip();
		fix(53.31, -6.10, 4f, Duration.ofMinutes(10));
		screen.findViewById(R.id.shareTrackBtn).performClick();
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		// Sharing may start other activities first, so intents are skipped until the chooser,
		// whose EXTRA_INTENT holds the ACTION_SEND.
		while (!Intent.ACTION_CHOOSER.equals(chooser.getAction())) {
			chooser = shadowOf(screen).getNextStartedActivity();
		}
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		String message = send.getStringExtra(Intent.EXTRA_TEXT);
		String url = message.substring(message.indexOf("http://"));
		PerformanceTrip trip = TripDAO.getInstance().getPerformanceTrip();
		assertEquals("http://localhost:8089/share/trip/" + trip.getTripId() + "/" + trip.getTripToken(), url);
		try (InputStream page = new URL(url).openStream()) {
			String html = new String(page.readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(html, html.contains("<h2>Saoirse</h2>") && html.contains("<td>53.31</td>"));
		}
	}

	@Test
	public void aTripTheServerHasAlreadyClosedCountsAsUploaded() throws Exception {
		PerformanceModeActivity screen = startTrip();
		PerformanceTrip trip = TripDAO.getInstance().getPerformanceTrip();
		// With the trip closed on the server before stop, it ends as upload_complete, and every
		// started intent left lacks a component, so no summary opens.
		TestServers.start().closeTripAsOperator(trip.getTripId());
		screen.findViewById(R.id.stopTrackOnlyModeBtn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppTestSupport.waitFor(screen::isFinishing);
		assertEquals(1, TripDAO.getInstance().getAllPerformanceTripsMatchingStatus("upload_complete").size());
		for (Intent started; (started = shadowOf(screen).getNextStartedActivity()) != null; ) {
			assertEquals(null, started.getComponent());
		}
	}

	@Test
	public void atTheHighestIntervalFixesAreSentOnlyEveryHundredMetres() throws Exception {
		PerformanceTrip trip = twoFixesStoredAtTheHighestInterval();
		// 53.3010 is 0.001 degree, about 111 m, north of the start. The two waiting fixes go out
		// with this one, which makes the two start pings plus three.
		fix(53.3010, -6.10, 3f, Duration.ofSeconds(15));
		// 111 m: this one and the two waiting go out
		AppTestSupport.waitFor(() -> TripDAO.getInstance().getAllPendingTransmissionPerfPings(trip.get_id()).isEmpty()
				&& TestServers.start().tripPoints(trip.getTripId()).size() == 5);
	}

	@Test
	public void aBatchLeftPendingAfterAnEarlierOneWasSentIsSentAgain() throws Exception {
		PerformanceTrip trip = twoFixesStoredAtTheHighestInterval();
		// the two stored fixes as the second batch of a send that stopped after its first batch
		TripDAO.getInstance().setPendingPerfPingTransaction(
				TripDAO.getInstance().getAllPendingTransmissionPerfPings(trip.get_id()), trip.getTripId(), "backlog", "1");
		// The two pings are tagged as the second batch of an earlier send. The next send past 100
		// m must still deliver them, leaving none for retry and five points on the server.
		fix(53.3010, -6.10, 3f, Duration.ofSeconds(15));
		assertTrue(TripDAO.getInstance().getAllPendingTransmissionForRetry(trip.get_id()).isEmpty());
		assertEquals(5, TestServers.start().tripPoints(trip.getTripId()).size());
	}

	/** Track only at the highest interval, started at 53.30 N; two fixes under 100 m on are stored, not sent. */
	static PerformanceTrip twoFixesStoredAtTheHighestInterval() throws Exception {
		PerformanceModeActivity screen = openTrackOnly();
		((SeekBar) screen.findViewById(R.id.fixedIntervalSeekbar)).setProgress(100);
		// Progress 100 is set before the start, so the trip begins with the 10 m distance request
		// rather than the ten-minute one.
		PerformanceTrip trip = startTrip(screen);
		// Each of these fixes is 0.0003 degree, about 33 m, north of the one before.
		fix(53.3003, -6.10, 3f, Duration.ofSeconds(15));
		fix(53.3006, -6.10, 3f, Duration.ofSeconds(15));
		// about 67 m from the last fix sent: stored, not sent (the first fix's send may still be under way)
		AppTestSupport.waitFor(() -> TripDAO.getInstance().getAllPendingTransmissionPerfPings(trip.get_id()).size() == 2
				&& TestServers.start().tripPoints(trip.getTripId()).size() == 2);
		return trip;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** A new user on the server stand-in with one vessel, "Saoirse"; returns the email. */
	static String newUserWithVessel() throws Exception {
		String email = AppTestSupport.newUser();
		AppPreferences.getInstance().setUsername(email);
		AppPreferences.getInstance().setPassword(AppTestSupport.PASSWORD);
		Vessel vessel = new Vessel();
		vessel.setName("Saoirse");
		// The vessel is added through the app's client with the result of a fresh login, so the
		// user already owns it when the app signs in.
		ServiceClient.getInstance().addVessel(ServiceClient.getInstance().login(new LoginRequest(email, AppTestSupport.PASSWORD)), vessel, null);
		return email;
	}

	/** From the launcher, signed in, to the drawer's "Track only". */
	static PerformanceModeActivity openTrackOnly() throws Exception {
		Activity home = AppTestSupport.startSignedIn(newUserWithVessel());
		home.findViewById(R.id.trackOnlyNavOption).performClick();
		// The drawer option starts the track-only screen as the next activity.
		return (PerformanceModeActivity) AppTestSupport.next(home);
	}

	static PerformanceModeActivity startTrip() throws Exception {
		PerformanceModeActivity screen = openTrackOnly();
		startTrip(screen);
		return screen;
	}

	/** Starts tracking with the first fix at 53.30 N 6.10 W, the services running as the system runs them. */
	static PerformanceTrip startTrip(PerformanceModeActivity screen) throws Exception {
		screen.findViewById(R.id.startTrackOnlyModeBtn).performClick();
		// The stop button shows once the trip has started. Only then are the services it started
		// run by hand, since Robolectric only records started services and does not run them.
		AppTestSupport.waitFor(() -> screen.findViewById(R.id.stopTrackOnlyModeBtn).getVisibility() == View.VISIBLE);
		runStartedServices();
		// The first fix comes with no clock advance.
		fix(53.30, -6.10, 3f, Duration.ZERO);
		return TripDAO.getInstance().getPerformanceTrip();
	}

	/** Stop, confirmed; returns the screen the app opens next. */
	static Intent stop(PerformanceModeActivity screen) {
		screen.findViewById(R.id.stopTrackOnlyModeBtn).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent[] next = new Intent[1];
		// Started intents with no component are passed over until one names an activity class.
		AppTestSupport.waitFor(() -> (next[0] = shadowOf(screen).getNextStartedActivity()) != null && next[0].getComponent() != null);
		return next[0];
	}

	/** The system's sticky battery broadcast, discharging at the given level. */
	static void battery(int level) {
		// The broadcast is sticky, so a receiver registered later still gets this level when it
		// registers.
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING));
	}

	static boolean gpsRequest(LocationManager lm, long interval, float distance) {
		// True if any GPS request has exactly this interval in ms and this minimum distance in
		// metres.
		return shadowOf(lm).getLocationRequests(LocationManager.GPS_PROVIDER).stream()
				.anyMatch(r -> r.getIntervalMillis() == interval && r.getMinUpdateDistanceMeters() == distance);
	}

	/** Runs the services the app has started since the last call, as the system would; false if there were none. */
	static boolean runStartedServices() throws Exception {
		boolean ran = false;
		// Each started service is taken once from the shadow's queue. ran is set only after a body
		// runs, so an empty queue returns false.
		for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ran = true) {
			Class<?> type = Class.forName(intent.getComponent().getClassName());
			// An IntentService handles its intent at once. Other services get onStartCommand with
			// flags 0 and start id 1.
			if (IntentService.class.isAssignableFrom(type)) {
				Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
			} else {
				Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1);
			}
		}
		return ran;
	}

	/** Runs the main looper, the app's background tasks and the services they start until all are done. */
	static void settle() throws Exception {
		// The pool behind SafeAsyncTask is read by reflection to see whether background work is
		// still running or queued.
		Field field = SafeAsyncTask.class.getDeclaredField("DEFAULT_EXECUTOR");
		field.setAccessible(true);
		ThreadPoolExecutor tasks = (ThreadPoolExecutor) field.get(null);
		// Three rounds in a row with no service started and no task active or queued end the wait,
		// and any busy round sets the count back to 0. Each round runs 100 ms of looper time and
		// sleeps 20 ms so that background threads can post their results.
		for (int quiet = 0; quiet < 3; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
			boolean busy = runStartedServices() || tasks.getActiveCount() > 0 || !tasks.getQueue().isEmpty();
			quiet = busy ? 0 : quiet + 1;
		}
	}

	/** A GPS fix (speed in m/s) once the clock has moved on; then lets the app store and send it. */
	static void fix(double lat, double lon, float speed, Duration after) throws Exception {
		// The looper clock moves first, so the app sees the fix arrive after the given time.
		shadowOf(Looper.getMainLooper()).idleFor(after);
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setAccuracy(5);
		l.setSpeed(speed);
		// the GPS clock a little ahead of the phone's: the app then shows the fix's own speed, not the trip's average
		l.setTime(System.currentTimeMillis() + 2000);
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// The shadow delivers the fix to the app's GPS listeners and pending intents. settle then
		// waits for the fix to be stored and sent.
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(l);
		settle();
	}
}
