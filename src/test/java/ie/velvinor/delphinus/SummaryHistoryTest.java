/*
 * Robolectric tests for the trip history list and the trip summary screen. finishedTrip and
 * serverOnlyTrip build the data these screens read. The first runs the app's own create and stop
 * tasks and writes pings and photos through TripDAO; the second puts trips on the server alone
 * through ServiceClient. history and summary navigate from the home screen, and waitFor polls
 * until a background load shows its result. The tests check figures, map pins and track, the photo
 * page, sharing, sync and deletion against both TripDAO and the server.
 */
package ie.velvinor.delphinus;

import static ie.velvinor.delphinus.AppTestSupport.next;
import static ie.velvinor.delphinus.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.springframework.http.HttpStatus;

import ie.velvinor.delphinus.activity.DonateActivity;
import ie.velvinor.delphinus.activity.TripHistoryActivity;
import ie.velvinor.delphinus.activity.TripSummaryActivity;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.CreateTripResponse;
import ie.velvinor.delphinus.domain.IncidentPhotoResponse;
import ie.velvinor.delphinus.domain.PhotoPing;
import ie.velvinor.delphinus.domain.PhotoTripPoint;
import ie.velvinor.delphinus.domain.Ping;
import ie.velvinor.delphinus.domain.SinglePhotoPing;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.TripPoint;
import ie.velvinor.delphinus.domain.TripState;
import ie.velvinor.delphinus.domain.TripSyncRequest;
import ie.velvinor.delphinus.domain.decorators.PingStateDecorator;
import ie.velvinor.delphinus.net.ServiceClient;
import ie.velvinor.delphinus.task.CreateTripTask;
import ie.velvinor.delphinus.task.StopCurrentlyActiveOrPendingTripTask;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.delphinus.util.MapHelper;
import ie.velvinor.jalmeria.activities.JalmeRiaActivity;
import jalmeria.R;

@RunWith(RobolectricTestRunner.class)
public class SummaryHistoryTest {

	@Before
	public void freshInstall() throws Exception {
		AppTestSupport.freshInstall();
	}

	/** Four fixes ten minutes apart (lat, lon, ping state): flag alpha raised at the second, lowered at the third. */
	static final double[][] TRACK = {{53.30, -6.10, 0}, {53.31, -6.08, PingStateDecorator.RAISE_FLAG_ALPHA},
			{53.32, -6.06, PingStateDecorator.LOWER_FLAG_ALPHA}, {53.33, -6.04, 0}};

	/**
	 * A sail plan filed by CreateTripTask, tracked as RegisterPingTask logs fixes, with an incident photo at each of
	 * photosAt (fifteen minutes apart) uploaded and stored as IncidentPhotoUploadService does, and ended by the trip
	 * screen's StopCurrentlyActiveOrPendingTripTask (which sends the pending pings first).
	 */
	static Trip finishedTrip(Activity host, String vessel, long start, double[]... photosAt) throws Exception {
		TripDAO dao = TripDAO.getInstance();
		Trip trip = newTrip(vessel, start);
		// A one-slot array that the callbacks from command can write into from inside an anonymous
		// class; it stays null until a task reports.
		Object[] result = new Object[1];
		new CreateTripTask(host, command(result), trip, "Starting").execute();
		waitFor(() -> result[0] != null);
		// Read after the create task has reported, so the pings below are logged against the trip
		// it stored.
		TripState active = dao.getActiveOrPendingTrip();
		for (int i = 0; i < TRACK.length; i++) {
			// Fix i is timed at start + i × 600000 ms, so the fourth (i = 3) lands thirty minutes
			// after start. Each ping gets its own random transaction id.
			SinglePing ping = new SinglePing(location(TRACK[i], start + i * 600_000L), trip.getTripId(), 80f, UUID.randomUUID().toString(), "Eir", 3);
			// The state column is added to ALERT_MODE, so 0 leaves plain alert mode while the flag
			// values raise or lower flag alpha; the double is cast back to int first.
			PingStateDecorator.getInstance(ping).decorate(PingStateDecorator.ALERT_MODE + (int) TRACK[i][2]);
			dao.logPing(active, ping, ping.getTransId());
		}
		// Photo i is taken at start + (i + 1) × 900000 ms, so the first is fifteen minutes in and
		// the second thirty.
		for (int i = 0; i < photosAt.length; i++) {
			// The service's own BitmapFactory.decodeFile needs java.io opened to Robolectric, so its steps are done here.
			long takenAt = start + (i + 1) * 900_000L;
			SinglePhotoPing photo = new SinglePhotoPing(location(photosAt[i], takenAt), trip.getTripId(), 80f, "Eir", UUID.randomUUID().toString(), 3,
					"PHOTO_INCIDENT", DelphinusApplication.getVersionName(), DateTimeFormatter.formatDate(new Date(takenAt)));
			// A blank 64 × 48 bitmap compressed to JPEG is the uploaded photo body.
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
			IncidentPhotoResponse response = ServiceClient.getInstance().postPhoto(new PhotoPing(new PhotoTripPoint(photo), trip.getTripId(),
					trip.getUserId(), photo.getTransId(), photo.getClientVersion()), jpeg.toByteArray());
			// The media id and transaction id that the server returned are kept on the local
			// record; the summary builds each photo's page address from that media id.
			photo.setStatus("submitted");
			photo.setPhotoId(response.getMediaId());
			photo.setTransId(response.getTransId());
			dao.saveIncidentPhotoPing(photo);
		}
		// Cleared so that the wait below ends on the stop task's callback, not on the value the
		// create task left.
		result[0] = null;
		new StopCurrentlyActiveOrPendingTripTask(host, trip.getUserId(), command(result), "Ending").execute();
		waitFor(() -> result[0] != null);
		return trip;
	}

	/** A trip filed, tracked and ended on the server from another phone, through the same ServiceClient calls. */
	static Trip serverOnlyTrip(String vessel, long start) {
		// The trip's id comes from the server and nothing is written through TripDAO, so on the
		// phone it can appear only through a sync.
		Trip trip = newTrip(vessel, start);
		trip.setClientVersion(DelphinusApplication.getVersionName());
		trip.setTripId(ServiceClient.getInstance().createTrip(trip).getTripId());
		List<SinglePing> pings = new ArrayList<>();
		for (int i = 0; i < TRACK.length; i++) {
			// Uses the same four positions and times as finishedTrip, but with no transaction ids
			// and no flag states. All four are sent in one Ping batch under a fresh id.
			pings.add(new SinglePing(location(TRACK[i], start + i * 600_000L), trip.getTripId(), 80f, null, "Eir", 3));
		}
		Ping ping = new Ping(trip.getTripId(), UUID.randomUUID().toString());
		ping.addPings(pings);
		ServiceClient.getInstance().ping(ping);
		ServiceClient.getInstance().endTrip(trip.getTripId(), trip.getUserId());
		return trip;
	}

	static Trip newTrip(String vessel, long start) {
		Trip trip = new Trip();
		trip.setUserId(DelphinusApplication.getSignedInUser().getUserId());
		trip.setVesselName(vessel);
		trip.setType("Cruising");
		trip.setAdultSouls("2");
		trip.setChildSouls("0");
		trip.setStartDateTime(DateTimeFormatter.formatDate(new Date(start)));
		// The ETA is an hour from now whatever start is, while the start date follows start. The
		// start and end points are the first and last track positions.
		trip.setEta(new Date(System.currentTimeMillis() + 3600_000L));
		trip.setStartPoint(point(TRACK[0]));
		trip.setEndpoint(point(TRACK[TRACK.length - 1]));
		return trip;
	}

	/**
	 * Every outcome fills the slot: the result, or "done" when the result is null, an error
	 * message, or an HTTP status. Waiting for non-null therefore ends on success and on failure,
	 * and callers tell the cases apart by type, as the CreateTripResponse wait does.
	 */
	static <T> PostActionCommand<T> command(Object[] result) {
		return new PostActionCommand<T>() {
			public void executeAction(T r) {
				result[0] = r == null ? "done" : r;
			}

			public void onError(String message) {
				result[0] = message;
			}

			public void onError(HttpStatus status, String body) {
				result[0] = status;
			}
		};
	}

	static TripPoint point(double[] latLon) {
		TripPoint p = new TripPoint();
		// Copies only the first two values, so a TRACK row's ping state is left out.
		p.setLatLon(new double[] {latLon[0], latLon[1]});
		return p;
	}

	static Location location(double[] latLon, long time) {
		Location l = new Location("gps");
		l.setLatitude(latLon[0]);
		l.setLongitude(latLon[1]);
		l.setAccuracy(10);
		l.setTime(time);
		return l;
	}

	/** Home → drawer → My profile → Trip history. */
	static TripHistoryActivity history(Activity home) {
		// Each step clicks a view and takes the activity that the click started, through next.
		home.findViewById(R.id.profileNavOption).performClick();
		Activity profile = next(home);
		profile.findViewById(R.id.tripHistoryOption).performClick();
		return (TripHistoryActivity) next(profile);
	}

	static ListView list(Activity history) {
		return history.findViewById(R.id.tripHistoryList);
	}

	/**
	 * Builds a fresh row from the adapter with no view to reuse, so a click on it runs the
	 * listeners the adapter sets, whether or not the list has laid that row out.
	 */
	static View row(Activity history, int position) {
		ListView list = list(history);
		return list.getAdapter().getView(position, null, list);
	}

	/** Taps the history row and waits for the summary to show the trip's figures. */
	static TripSummaryActivity summary(Activity history, int position) {
		row(history, position).performClick();
		TripSummaryActivity summary = (TripSummaryActivity) next(history);
		// The fourth figure becoming non-empty is taken as the sign that all the figures have
		// loaded.
		waitFor(() -> text(summary, R.id.dataFieldValue4).length() > 0);
		return summary;
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static GoogleMap map(Activity summary) {
		GoogleMap[] map = new GoogleMap[1];
		((SupportMapFragment) ((TripSummaryActivity) summary).getSupportFragmentManager().findFragmentById(R.id.tripMapView)).getMapAsync(m -> map[0] = m);
		// Holds until the map callback above has filled the slot.
		waitFor(() -> map[0] != null);
		return map[0];
	}

	static List<Integer> icons(GoogleMap map) {
		List<Integer> icons = new ArrayList<>();
		for (Marker m : map.getMarkers()) {
			// A marker without an icon counts as 0, so the list has exactly one entry per marker.
			icons.add(m.getIcon() == null ? 0 : m.getIcon().getResourceId());
		}
		return icons;
	}

	/** Waits for an alert dialog with this message to show. */
	static AlertDialog waitForDialog(String message) {
		// String.valueOf turns a missing message into the text null instead of throwing, so such a
		// dialog does not match.
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& message.equals(String.valueOf(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage())));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idles the main looper, so the button's click handler has run when click returns.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void summaryShowsTheTrackPinsAndFiguresAndDoneGoesHome() throws Exception {
		Activity home = AppTestSupport.startSignedIn(AppTestSupport.newUser());
		// The trip starts 90 minutes ago and the stop task ends it now, hence a duration starting
		// 01:30.
		long start = System.currentTimeMillis() - 90 * 60_000L;
		finishedTrip(home, "Sea Breeze", start, new double[] {53.315, -6.09});
		TripSummaryActivity summary = summary(history(home), 0);

		assertEquals("SEA BREEZE", text(summary, R.id.name));
		assertEquals(DateTimeFormatter.formatToDDMMYYYY(DateTimeFormatter.formatDate(new Date(start))), text(summary, R.id.dataFieldValue1));
		// Three legs of about 1.73 km; the photo spot adds no leg.
		assertEquals("2.8 NM", text(summary, R.id.dataFieldValue2));
		assertTrue(text(summary, R.id.dataFieldValue3), text(summary, R.id.dataFieldValue3).startsWith("01:30:"));
		// Three legs of about 1.73 km make about 5.19 km, and 5.19 / 1.852 ≈ 2.8 NM; over 1.5 h
		// that gives 2.8 / 1.5 ≈ 1.9 kts.
		assertEquals("1.9 kts", text(summary, R.id.dataFieldValue4));
		GoogleMap map = map(summary);
		List<Integer> icons = icons(map);
		// Raising flag alpha at the second fix and lowering it at the third each leave their own
		// pin, beside the photo pin.
		assertTrue(icons.toString(), icons.containsAll(List.of(R.drawable.flag_alpha_up_pin, R.drawable.flag_alpha_down_pin, R.drawable.incident_photo_pin)));
		// The first polyline has five points, one more than the four track fixes.
		assertEquals(TRACK.length + 1, map.getPolylines().get(0).getPoints().size());

		// Done opens the home screen and finishes the summary.
		summary.findViewById(R.id.homeButton).performClick();
		assertEquals(JalmeRiaActivity.class.getName(), shadowOf(summary).getNextStartedActivity().getComponent().getClassName());
		assertTrue(summary.isFinishing());
	}

	@Test
	public void tappingThePhotoPinOpensThePhotoPageFromTheServer() throws Exception {
		Activity home = AppTestSupport.startSignedIn(AppTestSupport.newUser());
		// The two photos are fifteen and thirty minutes in, at separate positions, so each has its
		// own pin.
		Trip trip = finishedTrip(home, "Sea Breeze", System.currentTimeMillis() - 90 * 60_000L, new double[] {53.315, -6.09}, new double[] {53.325, -6.05});
		TripSummaryActivity summary = summary(history(home), 0);
		GoogleMap map = map(summary);
		List<SinglePhotoPing> photos = TripDAO.getInstance().getAllIncidentPhotoPings(trip.getTripId(), true);
		assertEquals(2, photos.size());
		WebView web = summary.findViewById(R.id.incidentPhotoWebView);
		String url = null;
		// each pin opens its own photo, not the one drawn last
		for (SinglePhotoPing photo : photos) {
			Marker pin = null;
			for (Marker m : map.getMarkers()) {
				// A pin is matched by position and photo icon; if several matched, the last in the
				// marker list would be tapped.
				if (m.getPosition().equals(photo.toLatLng()) && m.getIcon() != null && m.getIcon().getResourceId() == R.drawable.incident_photo_pin) pin = m;
			}
			map.getOnMarkerClickListener().onMarkerClick(pin);
			assertEquals(View.VISIBLE, summary.findViewById(R.id.incidentPhotoContainer).getVisibility());
			assertTrue(text(summary, R.id.incidentPhotoLocationTextView).contains(MapHelper.decimalToDDM(photo.toLatLng().latitude, true)));
			url = shadowOf(web).getLastLoadedUrl();
			// The page address is built from the trip id and the photo's media id that
			// finishedTrip saved.
			assertEquals("http://localhost:8089/api/web/" + trip.getTripId() + "/photo/" + photo.getPhotoId(), url);
		}
		// Fetching the last page with the WebView's extra headers shows that the server returns
		// the JPEG inline as base64 data.
		Request.Builder page = new Request.Builder().url(url);
		shadowOf(web).getLastAdditionalHttpHeaders().forEach(page::header);
		assertTrue(new OkHttpClient().newCall(page.build()).execute().body().string().contains("data:image/jpeg;base64,"));

		// Back closes the photo view, leaving its container gone.
		summary.onBackPressed();
		assertEquals(View.GONE, summary.findViewById(R.id.incidentPhotoContainer).getVisibility());
	}

	@Test
	public void shareSendsTheTripPageLinkAndDonateOpensTheDonateScreen() throws Exception {
		Activity home = AppTestSupport.startSignedIn(AppTestSupport.newUser());
		Trip trip = finishedTrip(home, "Sea Breeze", System.currentTimeMillis() - 90 * 60_000L);
		TripSummaryActivity summary = summary(history(home), 0);

		summary.findViewById(R.id.shareButton).performClick();
		// Share starts a chooser wrapping the ACTION_SEND intent. Its text is the public trip link
		// built from the trip id and trip token, and the page at that link names the vessel.
		Intent send = shadowOf(summary).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String url = "http://localhost:8089/share/trip/" + trip.getTripId() + "/" + trip.getTripToken();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("See my trip: " + url, send.getStringExtra(Intent.EXTRA_TEXT));
		assertTrue(new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute().body().string().contains("Sea Breeze"));

		// The donate button is shown on the summary and opens DonateActivity.
		assertEquals(View.VISIBLE, summary.findViewById(R.id.donateButtonContainer).getVisibility());
		summary.findViewById(R.id.donateButton).performClick();
		assertTrue(next(summary) instanceof DonateActivity);
	}

	@Test
	public void historyListsTheStoredTripsOldestFirstAndATapOpensThatTrip() throws Exception {
		Activity home = AppTestSupport.startSignedIn(AppTestSupport.newUser());
		long now = System.currentTimeMillis();
		// Newer is made first and Older second, yet Older is row 0: the list follows start date,
		// not creation order.
		finishedTrip(home, "Newer", now - 60 * 60_000L);
		Trip older = finishedTrip(home, "Older", now - 3 * 86400_000L);
		TripHistoryActivity history = history(home);

		assertEquals(2, list(history).getAdapter().getCount());
		View first = row(history, 0);
		assertEquals("Older", ((TextView) first.findViewById(R.id.vesselName)).getText().toString());
		assertEquals(older.getTripId(), ((TextView) first.findViewById(R.id.tripId)).getText().toString());
		assertEquals(DateTimeFormatter.formatForTripHistory(older.getStartDateTime()), ((TextView) first.findViewById(R.id.dataFieldValue1)).getText().toString());
		assertEquals("Newer", ((TextView) row(history, 1).findViewById(R.id.vesselName)).getText().toString());

		TripSummaryActivity summary = summary(history, 0);
		assertEquals("OLDER", text(summary, R.id.name));
		// A trip of an earlier day shows the day it started, not today, and its whole duration.
		assertEquals(DateTimeFormatter.formatToDDMMYYYY(older.getStartDateTime()), text(summary, R.id.dataFieldValue1));
		// From three days ago until the stop now is 72 hours, so the duration begins 72:00.
		assertTrue(text(summary, R.id.dataFieldValue3), text(summary, R.id.dataFieldValue3).startsWith("72:00:"));
		summary.onBackPressed();
		assertTrue(summary.isFinishing());
	}

	@Test
	public void syncDropsTripsDeletedOnTheServerAndBringsInThreeMissingOnesWithTheirPings() throws Exception {
		Activity home = AppTestSupport.startSignedIn(AppTestSupport.newUser());
		long now = System.currentTimeMillis();
		// Gone is ended a day ago and then deleted on the server while the phone still holds it,
		// so the list starts with that one row.
		Trip gone = finishedTrip(home, "Gone", now - 86400_000L);
		ServiceClient.getInstance().deleteTrip(gone.getTripId());
		List<String> elsewhere = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			// Five server-only trips start 10, 9, 8, 7 and 6 hours ago, for i = 0 to 4.
			elsewhere.add(serverOnlyTrip("Other " + i, now - (10 - i) * 3600_000L).getTripId());
		}
		TripHistoryActivity history = history(home);
		assertEquals(1, list(history).getAdapter().getCount());
		ConnectivityManager connectivity = history.getSystemService(ConnectivityManager.class);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network, the sync asks for a data connection and leaves the list as it
		// was; the saved network is restored afterwards.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		history.findViewById(R.id.syncTripsButton).performClick();
		click(waitForDialog(history.getString(R.string.dataConnectionRequiredToSyncTripsMessage)), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(1, list(history).getAdapter().getCount());
		shadowOf(connectivity).setActiveNetworkInfo(network);

		history.findViewById(R.id.syncTripsButton).performClick();
		// The button text gains "of" once the sync reports its progress.
		waitFor(() -> text(history, R.id.syncTripsButton).contains("of"));

		// Three of the five are brought in, the first three of elsewhere in row order, each with
		// its four pings. Gone is dropped from the list, and its pings from the phone.
		assertEquals("Sync trips (3 of 5)", text(history, R.id.syncTripsButton));
		assertEquals(3, list(history).getAdapter().getCount());
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			shown.add(((TextView) row(history, i).findViewById(R.id.tripId)).getText().toString());
			assertEquals(TRACK.length, TripDAO.getInstance().getAllTripPings(shown.get(i), false).size());
		}
		assertEquals(elsewhere.subList(0, 3), shown);
		assertTrue(TripDAO.getInstance().getAllTripPings(gone.getTripId(), false).isEmpty());
	}

	@Test
	public void deleteRemovesTheTripOnTheServerAndOnThePhoneAndItsRow() throws Exception {
		Activity home = AppTestSupport.startSignedIn(AppTestSupport.newUser());
		long now = System.currentTimeMillis();
		Trip first = finishedTrip(home, "First", now - 3 * 3600_000L);
		finishedTrip(home, "Second", now - 3600_000L);
		TripHistoryActivity history = history(home);

		// Row 0 is First, the older trip; confirming the dialog deletes it.
		row(history, 0).findViewById(R.id.deleteTripBtn).performClick();
		click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> list(history).getAdapter().getCount() == 1);

		assertEquals("Second", ((TextView) row(history, 0).findViewById(R.id.vesselName)).getText().toString());
		assertEquals(1, TripDAO.getInstance().getAllAlertTrips().size());
		assertTrue(TripDAO.getInstance().getAllTripPings(first.getTripId(), false).isEmpty());
		// A sync request holding only First's id gets that id back among the trips to delete,
		// which shows the server no longer has it.
		List<String> deletedOnServer = ServiceClient.getInstance().syncTrips(DelphinusApplication.getSignedInUser(),
				new TripSyncRequest(Collections.singletonList(first.getTripId()))).getTripsToDelete();
		assertEquals(List.of(first.getTripId()), deletedOnServer);
	}

	@Test
	public void deletingFailsWhileTheServerHoldsTheTripActiveAndDeletingTheLastTripClosesHistory() throws Exception {
		Activity home = AppTestSupport.startSignedIn(AppTestSupport.newUser());
		Object[] result = new Object[1];
		// The trip is created but never stopped, so the server still holds it as active.
		new CreateTripTask(home, command(result), newTrip("Afloat", System.currentTimeMillis()), "Starting").execute();
		waitFor(() -> result[0] instanceof CreateTripResponse);
		TripHistoryActivity history = history(home);

		row(history, 0).findViewById(R.id.deleteTripBtn).performClick();
		click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		// Deletion is refused with the generic error, and both the row and the stored trip remain.
		waitForDialog(history.getString(R.string.genericErrorMessage));
		assertEquals(1, list(history).getAdapter().getCount());
		assertEquals(1, TripDAO.getInstance().getAllAlertTrips().size());

		// Once the stop task has ended the trip, deletion goes through. With the last trip gone,
		// history shows the no-trips message and finishes after its neutral button.
		result[0] = null;
		new StopCurrentlyActiveOrPendingTripTask(history, DelphinusApplication.getSignedInUser().getUserId(), command(result), "Ending").execute();
		waitFor(() -> result[0] != null);
		row(history, 0).findViewById(R.id.deleteTripBtn).performClick();
		click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		click(waitForDialog(history.getString(R.string.noRacingTripsMessage)), DialogInterface.BUTTON_NEUTRAL);
		assertTrue(TripDAO.getInstance().getAllAlertTrips().isEmpty());
		assertTrue(history.isFinishing());
	}

	@Test
	public void shareStillWorksAfterTheSummaryIsRecreated() throws Exception {
		Activity home = AppTestSupport.startSignedIn(AppTestSupport.newUser());
		Trip trip = finishedTrip(home, "Sea Breeze", System.currentTimeMillis() - 90 * 60_000L);
		TripHistoryActivity history = history(home);
		row(history, 0).performClick();
		Intent opened = shadowOf(history).getNextStartedActivity();
		// The summary is built through a controller instead of next, so it can be recreated as on
		// a configuration change; sharing is then checked on the new instance.
		ActivityController<TripSummaryActivity> controller = org.robolectric.Robolectric.buildActivity(TripSummaryActivity.class, opened).setup();
		TripSummaryActivity first = controller.get();
		waitFor(() -> text(first, R.id.dataFieldValue4).length() > 0); // the first screen's figures have loaded
		controller.recreate();
		TripSummaryActivity summary = controller.get();
		waitFor(() -> text(summary, R.id.dataFieldValue4).length() > 0);

		summary.findViewById(R.id.shareButton).performClick();
		Intent chooser = shadowOf(summary).getNextStartedActivity();
		assertNotNull("nothing was shared", chooser);
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith(trip.getTripId() + "/" + trip.getTripToken()));
		// Sharing leaves the summary open.
		assertFalse(summary.isFinishing());
	}
}
