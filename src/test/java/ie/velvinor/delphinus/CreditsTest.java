package ie.velvinor.delphinus;

import static ie.velvinor.delphinus.AppTestSupport.next;
import static ie.velvinor.delphinus.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.util.ReflectionHelpers;

import ie.velvinor.delphinus.activity.DonateActivity;
import ie.velvinor.delphinus.activity.ManageCreditsActivity;
import ie.velvinor.delphinus.domain.LoginRequest;
import ie.velvinor.delphinus.net.ServiceClient;
import ie.velvinor.delphinus.util.billing.IabHelper;
import ie.velvinor.delphinus.util.billing.Purchase;
import jalmeria.R;

@RunWith(RobolectricTestRunner.class)
public class CreditsTest {

	@Before
	public void freshInstall() throws Exception {
		// Clears the app's static singletons before each test, so no user or preference carries
		// over from the previous one.
		AppTestSupport.freshInstall();
	}

	/**
	 * The Play store as it answers once the user pays: the purchase flow returns the bought SKU with its payload.
	 * It takes the place of the screen's unpaid billing helper. A forged payload replaces the one the server issued.
	 */
	static void payingStore(ManageCreditsActivity credits, String forgedPayload) {
		IabHelper unpaid = ReflectionHelpers.getField(credits, "mHelper");
		// The unpaid helper is disposed before the field is overwritten, so the screen keeps only
		// one live helper.
		unpaid.dispose();
		// Writes the private field directly; later purchase clicks on the screen go through this
		// anonymous subclass.
		ReflectionHelpers.setField(credits, "mHelper", new IabHelper(credits, "") {
			@Override
			protected Purchase purchaseFor(String sku, String developerPayload) {
				// The order id takes System.nanoTime() so each purchase is distinct; with a null
				// forgedPayload the payload the server issued is echoed back unchanged.
				return new Purchase(sku, "GPA.0001-" + System.nanoTime(), System.currentTimeMillis(), "token-" + sku,
						forgedPayload != null ? forgedPayload : developerPayload);
			}
		});
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	static AlertDialog latestDialog() {
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		// Idling runs the click handler's posted work before the caller checks the next dialog or
		// screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** With no trips left, Set sail's refusal (the server's 402), Buy trips → the credits screen, once its products are listed. */
	static ManageCreditsActivity creditsFromSetSail(String email) {
		// Zero credits on the server is what makes Set sail answer with the refusal that this path
		// depends on.
		TestServers.start().setCredits(email, 0, 0);
		// Grants fine location so the wizard is not held up by a permission prompt.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Activity home = AppTestSupport.startSignedIn(email);
		home.findViewById(R.id.sailPlanLongLaunchPadItem).performClick();
		Activity wizard = next(home);
		wizard.findViewById(R.id.setSailButton).performClick();
		// The positive button of the dialog that Set sail opens is what sends the trip to the
		// server.
		click(latestDialog(), DialogInterface.BUTTON_POSITIVE);
		// Waits on the title, not just on a dialog showing, because the confirm dialog from the
		// step before is also an AlertDialog.
		waitFor(() -> latestDialog().isShowing() && "No trips left".equals(String.valueOf(shadowOf(latestDialog()).getTitle())));
		// The neutral button of the "No trips left" dialog is Buy trips and starts the credits
		// screen.
		click(latestDialog(), DialogInterface.BUTTON_NEUTRAL);
		ManageCreditsActivity credits = (ManageCreditsActivity) next(wizard);
		// Products are loaded asynchronously; rows appear once the server's list and the store's
		// prices are in.
		waitFor(() -> ((ViewGroup) credits.findViewById(R.id.productItemTableLayout)).getChildCount() > 0);
		return credits;
	}

	@Test
	public void creditsScreenShowsTheBalanceAndTheServersProductsWithStorePrices() throws Exception {
		ManageCreditsActivity credits = creditsFromSetSail(AppTestSupport.newUser());

		// The balance label is the credit count after "x ", here 0 because of setCredits.
		assertEquals("x 0", text(credits, R.id.remainCreditsValue));
		ViewGroup products = credits.findViewById(R.id.productItemTableLayout);
		// Three products in the server's list; row 1 is the 10-trip pack with 2 bonus trips.
		assertEquals(3, products.getChildCount());
		View tenPlusTwo = products.getChildAt(1);
		assertTrue(((TextView) tenPlusTwo.findViewById(R.id.purchaseQuantity)).getText().toString().contains("10"));
		assertTrue(((TextView) tenPlusTwo.findViewById(R.id.bonusTrips)).getText().toString().contains("2"));
		// The price comes from the store, not from the server, so it shows in the store's currency
		// format.
		assertEquals("€9.90", ((TextView) tenPlusTwo.findViewById(R.id.productPrice)).getText().toString());
		// Row 0 has no bonus, so its bonus view is hidden rather than showing 0.
		assertEquals(View.GONE, products.getChildAt(0).findViewById(R.id.bonusTrips).getVisibility());

		// Unpaid: once the server has issued the payload, the store's purchase flow ends cancelled, so nothing
		// changes and no error shows.
		Dialog before = ShadowDialog.getLatestDialog();
		tenPlusTwo.performClick();
		// A new dialog that is no longer showing means the progress dialog for the payload request
		// has been dismissed.
		waitFor(() -> ShadowDialog.getLatestDialog() != before && !ShadowDialog.getLatestDialog().isShowing());
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("x 0", text(credits, R.id.remainCreditsValue));
	}

	@Test
	public void aPaidPurchaseIsVerifiedConsumedAndCreditedOnTheServer() throws Exception {
		ManageCreditsActivity credits = creditsFromSetSail(AppTestSupport.newUser());
		// From here the store returns the purchase, with the payload the server issued.
		payingStore(credits, null);

		((ViewGroup) credits.findViewById(R.id.productItemTableLayout)).getChildAt(1).performClick();
		// 10 bought plus 2 bonus gives 12, and the label shows it only after verification and
		// consumption on the server.
		waitFor(() -> text(credits, R.id.remainCreditsValue).equals("x 12"));

		// The signed-in user held in memory is updated too, not just the label.
		assertEquals(12, DelphinusApplication.getSignedInUser().getCredit().getPurchased().getBalance());
	}

	@Test
	public void aPurchaseWithAPayloadTheServerDidNotIssueIsNeitherConsumedNorCredited() throws Exception {
		String email = AppTestSupport.newUser();
		ManageCreditsActivity credits = creditsFromSetSail(email);
		payingStore(credits, "forged");

		((ViewGroup) credits.findViewById(R.id.productItemTableLayout)).getChildAt(1).performClick();
		// Only the server's refusal of the payload shows this message, so waiting for it also
		// proves the request reached the server.
		waitFor(() -> latestDialog().isShowing() && credits.getString(R.string.processingPurchaseRequestServiceFailedMessage)
				.equals(String.valueOf(shadowOf(latestDialog()).getMessage())));

		assertEquals("x 0", text(credits, R.id.remainCreditsValue));
		// A fresh login reads the balance straight from the server, showing that nothing was
		// credited there.
		assertEquals(0, ServiceClient.getInstance().login(new LoginRequest(email, AppTestSupport.PASSWORD)).getCredit().getPurchased().getBalance());
	}

	/** Home → drawer → Donate, on a phone whose SIM has this operator (MCC + MNC). */
	static DonateActivity donateWithSim(String simOperator) throws Exception {
		TelephonyManager telephony = RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class);
		// Sets the MCC + MNC that the Donate screen reads before its first layout.
		shadowOf(telephony).setSimOperator(simOperator);
		Activity home = AppTestSupport.startSignedIn(AppTestSupport.newUser());
		home.findViewById(R.id.donateNavOption).performClick();
		return (DonateActivity) next(home);
	}

	@Test
	public void donateSendsTheTextToTheDonateNumberAndThanksOnceItIsSent() throws Exception {
		// This operator leads to the SMS path.
		DonateActivity donate = donateWithSim("27201");

		donate.findViewById(R.id.donatebtn).performClick();
		// Robolectric's SmsManager records the send instead of sending it, keeping the
		// destination, the text and the sent PendingIntent.
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals(donate.getString(R.string.donateNumber), sms.getDestinationAddress());
		assertEquals(donate.getString(R.string.donateSmsMessage), sms.getText());
		// Fires the sent PendingIntent with RESULT_OK, as the radio would once the text has gone
		// out.
		sms.getSentIntent().send(donate, Activity.RESULT_OK, null);
		waitFor(() -> text(donate, R.id.donateText).equals(donate.getString(R.string.donateThankYouMessage)));
		waitFor(() -> text(donate, R.id.donatebtn).equals(donate.getString(R.string.closeBtnLabel)));
		// A one-element array so the anonymous watcher can count changes to a local.
		int[] changes = new int[1];
		((TextView) donate.findViewById(R.id.donateText)).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				changes[0]++;
			}
		});
		// Two seconds covers the thank-you animation; afterwards no further text change may
		// happen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// The fade back in ends the animation: the text is not swapped again and again.
		assertEquals(0, changes[0]);
		assertEquals(1f, donate.findViewById(R.id.donateText).getAlpha(), 0f);

		// After sending, the button reads Close and finishes the screen.
		donate.findViewById(R.id.donatebtn).performClick();
		assertTrue(donate.isFinishing());
	}

	@Test
	public void withAnotherCountrysSimDonateOffersTheAlternativeUrlInstead() throws Exception {
		// This operator leads to the link instead of the SMS.
		DonateActivity donate = donateWithSim("23415");

		TextView message = donate.findViewById(R.id.donateText);
		String url = donate.getString(R.string.altDonationUrl);
		assertTrue(message.getText().toString().contains(url));
		// The message carries the URL as a clickable span, not only as text.
		assertEquals(url, message.getUrls()[0].getURL());
		// Keeps the last recorded SMS, which may be null, so assertSame can show the button sent
		// none.
		ShadowSmsManager.TextSmsParams lastSms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		donate.findViewById(R.id.donatebtn).performClick();
		assertSame(lastSms, shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
		assertTrue(donate.isFinishing());
	}
}
