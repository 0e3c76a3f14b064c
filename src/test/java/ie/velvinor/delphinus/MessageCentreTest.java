/*
 * Drives the message centre end to end under Robolectric. Each test signs in a fresh user and has
 * the test server add a message with a unique title. It then checks the list, the detail screen,
 * deletion or push handling. The helpers newMessage and push tie a server message to a push
 * payload through its id, and the app uses that id to pick the message to open. A push without
 * that id is only counted.
 */
package ie.velvinor.delphinus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.onesignal.OSNotificationPayload;
import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.net.ServiceClient;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.jalmeria.activities.MessageCentreListActivity;
import ie.velvinor.jalmeria.model.JalmeRiaBroadcast;
import jalmeria.R;

/** The message centre: the list from the server kept in SQLite, a message, deleting it, and pushes. */
@RunWith(RobolectricTestRunner.class)
public class MessageCentreTest {

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * The list's adapter is set only once its messages have loaded, so this waits for it before
	 * any row is read.
	 */
	static ListView loadedList(Activity list) {
		ListView view = list.findViewById(R.id.messageCentreListView);
		AppTestSupport.waitFor(() -> view.getAdapter() != null);
		return view;
	}

	/** A message the server's operator adds now, and its id there. */
	static String newMessage(String title) throws Exception {
		// The message is added on the server and then found again through the app's own client,
		// because that id is what a push carries and what the MESSAGE_ read mark is keyed by. No
		// match fails the test with the title as its message.
		TestServers.start().addMessage(title, "Details of " + title, null, null, null);
		for (JalmeRiaBroadcast message : ServiceClient.getInstance().getMessages(null, null, null, null)) {
			if (title.equals(message.getTitle())) {
				return message.get_id();
			}
		}
		throw new AssertionError(title);
	}

	static OSNotificationPayload push(String id, String title) throws Exception {
		OSNotificationPayload payload = new OSNotificationPayload();
		payload.title = title;
		payload.body = "Details of " + title;
		// Without an id, additionalData is an empty object rather than absent, so the app sees a
		// push that has no messageId key.
		payload.additionalData = id == null ? new JSONObject() : new JSONObject().put("messageId", id);
		return payload;
	}

	@Test
	public void listShowsTheServersMessagesNewestFirstAndAMessageCanBeReadAndDeleted() throws Exception {
		HomeTest.grantAll();
		Activity home = AppTestSupport.startSignedIn(AppTestSupport.newUser());
		// The nanoTime suffix keeps the title unique across tests that share one server, so the
		// newest row, at position 0, is this message.
		String title = "Harbour closed " + System.nanoTime();
		String id = newMessage(title);
		Activity list = HomeTest.open(home, R.id.messageCentreNavOption);
		ListView rows = loadedList(list);
		// Besides the new message the list holds the server's earlier ones, with the welcome
		// message last as the oldest. The row count must match the broadcasts stored in SQLite.
		assertTrue(rows.getCount() >= 4);
		assertEquals(title, ((JalmeRiaBroadcast) rows.getItemAtPosition(0)).getTitle());
		assertEquals("Welcome to the message centre", ((JalmeRiaBroadcast) rows.getItemAtPosition(rows.getCount() - 1)).getTitle());
		assertEquals(rows.getCount(), TripDAO.getInstance().getBroadcasts().size());

		shadowOf(rows).performItemClick(0);
		Activity detail = AppTestSupport.next(list);
		assertEquals(title, text(detail, R.id.title));
		assertEquals("Details of " + title, text(detail, R.id.message));
		// MARKED is stored only once the server has taken the message as read.
		AppTestSupport.waitFor(() -> "MARKED".equals(AppPreferences.getInstance().getString("MESSAGE_" + id)));
		// Deleting finishes the detail screen. The list is then reopened from home, so its drop by
		// one row is read from a new load and not from the old adapter.
		detail.findViewById(R.id.deleteMessageBtn).performClick();
		AppTestSupport.waitFor(detail::isFinishing);

		Activity again = HomeTest.open(home, R.id.messageCentreNavOption);
		ListView after = loadedList(again);
		assertEquals(rows.getCount() - 1, after.getCount());
		assertFalse(title.equals(((JalmeRiaBroadcast) after.getItemAtPosition(0)).getTitle()));
	}

	@Test
	public void aPushRaisesTheBadgeAndItsDialogOpensThatMessage() throws Exception {
		HomeTest.grantAll();
		Activity home = AppTestSupport.startSignedIn(AppTestSupport.newUser());
		String title = "Gale warning " + System.nanoTime();
		String id = newMessage(title);
		// The push is handled on the main looper, so the looper is idled before the badge and the
		// dialog are checked.
		OneSignal.deliverReceived(push(id, title));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, home.findViewById(R.id.navigationCountTextPanel).getVisibility());
		assertEquals("1", text(home, R.id.navigationCountTextPanel));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(title, shadowOf(dialog).getTitle().toString());
		assertEquals("Details of " + title, shadowOf(dialog).getMessage().toString());
		HomeTest.drain(home);
		// The dialog's positive button opens the message centre list, which then opens the pushed
		// message. The list's badge is hidden by then.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Activity list = AppTestSupport.next(home);
		assertEquals(MessageCentreListActivity.class, list.getClass());
		Activity detail = AppTestSupport.next(list);
		assertEquals(title, text(detail, R.id.title));
		assertEquals(View.GONE, list.findViewById(R.id.navigationCountTextPanel).getVisibility());
	}

	@Test
	public void openingAPushStartsTheAppAtThatMessage() throws Exception {
		HomeTest.grantAll();
		AppTestSupport.startSignedIn(AppTestSupport.newUser());
		String title = "Regatta postponed " + System.nanoTime();
		// Opening a push starts an activity from the application rather than from home. So the
		// started intent is taken from the application and launched by hand, and that screen goes
		// on to the list and then the message.
		OneSignal.deliverOpened(push(newMessage(title), title));
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		Activity list = AppTestSupport.next(AppTestSupport.start(started));
		assertEquals(MessageCentreListActivity.class, list.getClass());
		assertEquals(title, text(AppTestSupport.next(list), R.id.title));
	}

	@Test
	public void aPushWithoutAMessageIdIsOnlyCountedAndOpensNothing() throws Exception {
		HomeTest.grantAll();
		Activity home = AppTestSupport.startSignedIn(AppTestSupport.newUser());
		// Dialogs already shown are counted first, so that only dialogs raised by the pushes are
		// compared.
		int dialogs = ShadowDialog.getShownDialogs().size();
		OneSignal.deliverReceived(push(null, "Test broadcast"));
		OneSignal.deliverReceived(push(null, "Test broadcast"));
		shadowOf(Looper.getMainLooper()).idle();
		// Both id-less pushes raise the count to 2 without showing a dialog.
		assertEquals("2", text(home, R.id.navigationCountTextPanel));
		assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
		HomeTest.drain(home);
		OneSignal.deliverOpened(push(null, "Test broadcast"));
		assertNull(shadowOf(home).getNextStartedActivity());
	}
}
