/*
 * Robolectric tests that drive the account screens end to end: splash and EULA, login,
 * registration, editing details, changing email and password, deleting the account and logging
 * out, checking results both in the app and through ServiceClient calls to the server. Each test
 * starts from AppTestSupport.freshInstall, usually creates a user with AppTestSupport.newUser, and
 * follows each screen to the one it opens with next. The dialog helpers wait for a task's result
 * dialog, read its message and dismiss it before the next step. fileSailPlan puts an active trip
 * on the server, and optionally in the local database, to reach the trip branches of login and
 * logout.
 */
package ie.velvinor.delphinus;

import static ie.velvinor.delphinus.AppTestSupport.PASSWORD;
import static ie.velvinor.delphinus.AppTestSupport.next;
import static ie.velvinor.delphinus.AppTestSupport.start;
import static ie.velvinor.delphinus.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import ie.velvinor.delphinus.activity.EULAActivity;
import ie.velvinor.delphinus.activity.LoginActivity;
import ie.velvinor.delphinus.activity.RegisterAccountActivity;
import ie.velvinor.delphinus.activity.SplashscreenActivity;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.LoginRequest;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.TripPoint;
import ie.velvinor.delphinus.net.ServiceClient;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.jalmeria.activities.JalmeRiaActivity;
import ie.velvinor.jalmeria.activities.ManageAccountActivity;
import ie.velvinor.jalmeria.activities.ProfileActivity;
import jalmeria.BuildConfig;
import jalmeria.R;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

	/**
	 * Runs before every test so each starts from the state freshInstall sets up.
	 */
	@Before
	public void freshInstall() throws Exception {
		AppTestSupport.freshInstall();
		// granted on an earlier run, so the screens ask for nothing
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
				Manifest.permission.CALL_PHONE, Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/** The dialog a task shows when it is done (not its progress dialog). */
	private static AlertDialog shownDialog() {
		// ProgressDialog extends AlertDialog, so the instanceof check stops the wait from ending
		// on a task's progress dialog while the task is still running.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Reads the message of the dialog shown and closes it, as the user does with OK. */
	private static String dialogMessage() {
		AlertDialog dialog = shownDialog();
		// Dismissing makes isShowing false, so the next shownDialog call waits for a new dialog
		// instead of returning this one again.
		dialog.dismiss();
		return shadowOf(dialog).getMessage().toString();
	}

	/**
	 * Sets the text directly rather than typing key by key.
	 */
	private static void type(Activity screen, int field, String text) {
		((EditText) screen.findViewById(field)).setText(text);
	}

	private static boolean serverAccepts(String email, String password) {
		try {
			// A refused login may come back as null or as a RuntimeException; both count as not
			// accepted.
			return ServiceClient.getInstance().login(new LoginRequest(email, password)) != null;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** An update installed over an older version: the splash asks for the EULA again, and accepting it logs in with the kept credentials. */
	@Test
	public void newVersionAsksForTheEulaThenLogsInWithStoredCredentials() throws Exception {
		// newUser returns an email whose account accepts PASSWORD.
		String email = AppTestSupport.newUser();
		AppPreferences prefs = AppPreferences.getInstance();
		// One below the current version code, so the stored EULA acceptance is for an older
		// release and the splash must ask again.
		prefs.setAcceptedEULA(BuildConfig.VERSION_CODE - 1);
		prefs.setUsername(email);
		prefs.setPassword(PASSWORD);
		Activity eula = next(Robolectric.buildActivity(SplashscreenActivity.class).setup().get());
		assertTrue(eula instanceof EULAActivity);
		assertFalse(prefs.hasAcceptedEULA());

		// Accepting stores the current version, as the getVersion check below shows.
		eula.findViewById(R.id.eulaAcceptBtn).performClick();
		Activity home = next(eula);

		assertTrue(home instanceof JalmeRiaActivity);
		assertEquals(BuildConfig.VERSION_CODE, prefs.getVersion());
		// The user is signed in from the stored credentials without the login screen ever showing.
		assertEquals(email, DelphinusApplication.getSignedInUser().getEmail());
		// phone verification is not turned on by the code: its overlay is removed
		assertEquals(View.GONE, home.findViewById(R.id.verifyPhoneNumberContainer).getVisibility());
	}

	@Test
	public void loginNeedsBothFieldsAndTheRightPassword() throws Exception {
		String email = AppTestSupport.newUser();
		Activity login = start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		// Only the username is typed, so the empty password triggers the missing-credentials
		// message.
		type(login, R.id.usernameET, email);
		login.findViewById(R.id.loginBT).performClick();
		assertEquals(login.getString(R.string.missingCredentials), dialogMessage());

		type(login, R.id.passwordET, "Wrong1234");
		login.findViewById(R.id.loginBT).performClick();
		assertEquals(login.getString(R.string.loginErrorMessage), dialogMessage());
		// A refused login stores no password.
		assertNull(AppPreferences.getInstance().getPassword());

		type(login, R.id.passwordET, PASSWORD);
		login.findViewById(R.id.loginBT).performClick();
		assertTrue(next(login) instanceof JalmeRiaActivity);
		// A successful login stores the password it used.
		assertEquals(PASSWORD, AppPreferences.getInstance().getPassword());
	}

	/** A sail plan filed as CreateTripTask files it: on the server and, unless from another phone, in this phone's database. */
	private static void fileSailPlan(String email, boolean onThisPhone) {
		// Stores this user's credentials before the server calls below; the else branch clears
		// them again.
		AppPreferences.getInstance().setUsername(email);
		AppPreferences.getInstance().setPassword(PASSWORD);
		Trip trip = new Trip();
		trip.setUserId(ServiceClient.getInstance().login(new LoginRequest(email, PASSWORD)).getUserId());
		trip.setStartDateTime(DateTimeFormatter.formatNow());
		// ETA one hour ahead: 60 × 60 × 1000 = 3600000 milliseconds.
		trip.setEta(new Date(System.currentTimeMillis() + 3600000));
		trip.setStartPoint(point(53.29, -6.13));
		trip.setEndpoint(point(53.35, -6.05));
		trip.setAdultSouls("2");
		trip.setChildSouls("0");
		trip.setVesselName("Saoirse");
		trip.setType("Cruising");
		// The server's trip id is copied back so the local record, when kept, refers to the same
		// trip.
		trip.setTripId(ServiceClient.getInstance().createTrip(trip).getTripId());
		if (onThisPhone) {
			// Recording the trip locally makes it the active trip this phone knows about, which
			// the logout test relies on.
			TripDAO.getInstance().startTrip(trip);
		} else {
			// Clearing the local login leaves the trip only on the server, as if it had been filed
			// from another phone.
			AppPreferences.getInstance().clearOnLogout();
		}
	}

	private static TripPoint point(double latitude, double longitude) {
		TripPoint point = new TripPoint();
		// The array order is latitude then longitude.
		point.setLatLon(new double[] {latitude, longitude});
		return point;
	}

	@Test
	public void loginWithATripActiveOnAnotherPhoneOffersCancelOrEndTrip() throws Exception {
		String email = AppTestSupport.newUser();
		// false keeps the trip off this phone, which is what makes login show the active-trip
		// dialog.
		fileSailPlan(email, false);
		Activity login = start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		type(login, R.id.usernameET, email);
		type(login, R.id.passwordET, PASSWORD);
		login.findViewById(R.id.loginBT).performClick();
		// The negative button cancels: the login form is emptied and the stored username removed.
		activeTripDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Runs the work posted to the main thread so the form has been cleared before the
		// assertions read it.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", ((EditText) login.findViewById(R.id.usernameET)).getText().toString());
		assertNull(AppPreferences.getInstance().getUsername());

		type(login, R.id.usernameET, email);
		type(login, R.id.passwordET, PASSWORD);
		login.findViewById(R.id.loginBT).performClick();
		// The positive button ends the trip and continues to the home screen; afterwards the
		// server reports no active trip.
		activeTripDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(next(login) instanceof JalmeRiaActivity);
		assertNull(ServiceClient.getInstance().hasActiveTrip(DelphinusApplication.getSignedInUser().getUserId()));
	}

	private static AlertDialog activeTripDialog() {
		AlertDialog dialog = shownDialog();
		// Checks the message so a different error dialog cannot pass as the active-trip one.
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.activeTripErrorMessage), shadowOf(dialog).getMessage().toString());
		return dialog;
	}

	/** The registration form, opened from the login screen and filled in as a new user would. */
	private static Activity registrationForm(String email) {
		TestServers.start();
		Activity login = start(new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
		login.findViewById(R.id.registerBtn).performClick();
		Activity form = next(login);
		assertTrue(form instanceof RegisterAccountActivity);
		type(form, R.id.email, email);
		type(form, R.id.password, PASSWORD);
		type(form, R.id.repeatPassword, PASSWORD);
		type(form, R.id.firstName, "Ann");
		type(form, R.id.lastName, "Boat");
		type(form, R.id.phoneNumber, "0871234567");
		((ToggleButton) form.findViewById(R.id.privacyAcceptenceToggle)).setChecked(true);
		return form;
	}

	@Test
	public void registerLogsTheNewUserInAndOpensTheLaunchScreen() throws Exception {
		// nanoTime keeps the email unique between runs, so registration never meets an existing
		// account.
		String email = "new" + System.nanoTime() + "@example.com";
		Activity form = registrationForm(email);
		form.findViewById(R.id.saveBtn).performClick();
		Activity launch = next(form);
		assertTrue(launch instanceof JalmeRiaActivity);
		// The launch screen is told through this extra that the user has just registered.
		assertTrue(launch.getIntent().getBooleanExtra("NEW_USER_REGISTRATION", false));
		assertEquals("Ann", DelphinusApplication.getSignedInUser().getFirstName());
		// The server accepts the new account's credentials.
		assertTrue(serverAccepts(email, PASSWORD));
	}

	@Test
	public void registrationRefusesBadInputAndATakenEmail() throws Exception {
		// The email belongs to an existing user, so once every local check passes the server still
		// refuses it as taken.
		Activity form = registrationForm(AppTestSupport.newUser());
		((ToggleButton) form.findViewById(R.id.privacyAcceptenceToggle)).setChecked(false);
		// With the privacy toggle off, the privacy-policy message comes first.
		form.findViewById(R.id.saveBtn).performClick();
		assertEquals(form.getString(R.string.privacyPolicyAcceptanceRequiredMessage), dialogMessage());
		((ToggleButton) form.findViewById(R.id.privacyAcceptenceToggle)).setChecked(true);
		// Each row is password, repeat password, and the name of the expected message: too short,
		// a non-alphanumeric character, a mismatch, then valid passwords on a taken email.
		String[][] refused = {{"Short1", "Short1", "passwordLength"}, {"Secret12!", "Secret12!", "passwordAlphanumeric"},
				{PASSWORD, "Secret124", "passwordsDontMatch"}, {PASSWORD, PASSWORD, "userNameExists"}};
		for (String[] attempt : refused) {
			type(form, R.id.password, attempt[0]);
			type(form, R.id.repeatPassword, attempt[1]);
			form.findViewById(R.id.saveBtn).performClick();
			// getIdentifier turns the message name into its resource id at run time, e.g.
			// "passwordsDontMatch" becomes R.string.passwordsDontMatch.
			assertEquals(form.getString(form.getResources().getIdentifier(attempt[2], "string", form.getPackageName())), dialogMessage());
		}
		// None of the refused attempts opened another screen.
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	private static Activity accountDetails(String email) {
		Activity home = AppTestSupport.startSignedIn(email);
		home.findViewById(R.id.profileNavOption).performClick();
		Activity profile = next(home);
		assertTrue(profile instanceof ProfileActivity);
		profile.findViewById(R.id.accountDetailsOption).performClick();
		// Returns whatever the account-details option opens; callers check its type.
		return next(profile);
	}

	@Test
	public void editAccountSavesTheDetailsOnTheServer() throws Exception {
		String email = AppTestSupport.newUser();
		Activity account = accountDetails(email);
		assertTrue(account instanceof ManageAccountActivity);
		// "Sam" is the first name the new user starts with.
		assertEquals("Sam", ((EditText) account.findViewById(R.id.firstName)).getText().toString());
		type(account, R.id.firstName, "Samantha");
		account.findViewById(R.id.editSaveBtn).performClick();
		// Saving finishes the screen when done, so the test waits for that before checking.
		waitFor(account::isFinishing);
		assertEquals("Samantha", DelphinusApplication.getSignedInUser().getFirstName());
		// A fresh server login confirms the change reached the server and not only the local user.
		assertEquals("Samantha", ServiceClient.getInstance().login(new LoginRequest(email, PASSWORD)).getFirstName());
	}

	@Test
	public void changeEmailAndChangePassword() throws Exception {
		String email = AppTestSupport.newUser();
		ManageAccountActivity account = (ManageAccountActivity) accountDetails(email);
		String newEmail = "moved" + System.nanoTime() + "@example.com";
		// The screen's handlers are called directly, with null as their argument.
		account.showChangeEmailView(null);
		account.onBackPressed(); // back closes the change-email view, not the screen
		assertEquals(View.GONE, account.findViewById(R.id.changeEmailLayout).getVisibility());
		assertEquals(View.VISIBLE, account.findViewById(R.id.scrollView).getVisibility());
		assertFalse(account.isFinishing());
		account.showChangeEmailView(null);
		type(account, R.id.newEmail, newEmail);
		type(account, R.id.confirmNewEmail, newEmail);
		account.saveChangeEmail(null);
		assertEquals(account.getString(R.string.emailUpdatedSuccessMessage), dialogMessage());
		// The main form shows the new email after the change.
		assertEquals(newEmail, ((EditText) account.findViewById(R.id.email)).getText().toString());
		assertTrue(serverAccepts(newEmail, PASSWORD));

		account.showChangePasswordView(null);
		// A wrong current password is refused with the incorrect-password message.
		type(account, R.id.oldPassword, "NotMine123");
		type(account, R.id.newPassword, "Harbour2024");
		type(account, R.id.repeatNewPassword, "Harbour2024");
		account.saveChangePassword(null);
		assertEquals(account.getString(R.string.incorrectPassword), dialogMessage());

		// Only the current password is retyped; the new-password fields still hold the earlier
		// text.
		type(account, R.id.oldPassword, PASSWORD);
		account.saveChangePassword(null);
		assertEquals(account.getString(R.string.passwordUpdatedSuccessMessage), dialogMessage());
		// The stored password follows the change.
		assertEquals("Harbour2024", AppPreferences.getInstance().getPassword());
		assertTrue(serverAccepts(newEmail, "Harbour2024"));
	}

	@Test
	public void deleteAccountFromProfile() throws Exception {
		String email = AppTestSupport.newUser();
		Activity home = AppTestSupport.startSignedIn(email);
		home.findViewById(R.id.profileNavOption).performClick();
		Activity profile = next(home);
		// The delete option shows its password field on the same profile screen.
		profile.findViewById(R.id.deleteAccountOption).performClick();
		type(profile, R.id.enterDeletePassword, "NotMine123");
		profile.findViewById(R.id.confirmDeleteAccountBtn).performClick();
		// A wrong password is refused and the account stays.
		assertEquals(profile.getString(R.string.incorrectPassword), dialogMessage());

		type(profile, R.id.enterDeletePassword, PASSWORD);
		profile.findViewById(R.id.confirmDeleteAccountBtn).performClick();
		assertTrue(next(profile) instanceof LoginActivity);
		// The server no longer accepts the deleted account, and the local login and signed-in user
		// are cleared.
		assertFalse(serverAccepts(email, PASSWORD));
		assertNull(AppPreferences.getInstance().getUsername());
		assertNull(DelphinusApplication.getSignedInUser());
	}

	@Test
	public void logoutFromTheDrawer() throws Exception {
		Activity home = AppTestSupport.startSignedIn(AppTestSupport.newUser());
		home.findViewById(R.id.logoutNavOption).performClick();
		// The logout confirmation is read without waiting, since no task runs before it.
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.logoutConfirmationMessage), shadowOf(confirm).getMessage().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(next(home) instanceof LoginActivity);
		assertTrue(home.isFinishing());
		assertNull(AppPreferences.getInstance().getUsername());
		assertNull(DelphinusApplication.getSignedInUser());
	}

	@Test
	public void logoutDuringATripAsksAgainAndEndsTheTrip() throws Exception {
		String email = AppTestSupport.newUser();
		Activity home = AppTestSupport.startSignedIn(email);
		// Filed after the home screen started, so only logout meets the trip.
		fileSailPlan(email, true);
		String userId = DelphinusApplication.getSignedInUser().getUserId();
		home.findViewById(R.id.logoutNavOption).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the posted work so the second dialog, about the active trip, is showing.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog second = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.closingActiveTripOnLogoutMessage), shadowOf(second).getMessage().toString());
		// The neutral button ends the trip and logs out.
		second.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		assertTrue(next(home) instanceof LoginActivity);
		assertNull(DelphinusApplication.getSignedInUser());
		assertNull(TripDAO.getInstance().getActiveOrPendingTrip());
		// Logout cleared the stored credentials; they are put back before asking the server about
		// the user's trips.
		AppPreferences.getInstance().setUsername(email);
		AppPreferences.getInstance().setPassword(PASSWORD);
		// The trip was ended on the server as well as locally.
		assertNull(ServiceClient.getInstance().hasActiveTrip(userId));
	}

	/** Android restores the home screen after the process was killed: the stored credentials are there, the user is not. */
	@Test
	public void lostUserIsFetchedAgainAndTheScreenComesBack() throws Exception {
		String email = AppTestSupport.newUser();
		AppPreferences.getInstance().setUsername(email);
		AppPreferences.getInstance().setPassword(PASSWORD);
		// Passing a Bundle sets the activity up as if Android were restoring it with saved state,
		// while the signed-in user is absent after the fresh install.
		ActivityController<JalmeRiaActivity> restored = Robolectric.buildActivity(JalmeRiaActivity.class).setup(new Bundle());
		Activity home = next(restored.get());
		assertTrue(home instanceof JalmeRiaActivity);
		assertEquals(email, DelphinusApplication.getSignedInUser().getEmail());
		// Waits for the dialog shown while the user is fetched to close.
		waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// The restored activity started one screen only, so the restart did not repeat.
		assertNull("restarted once only", shadowOf(restored.get()).getNextStartedActivity());
		// The restored instance is torn down so only the restarted home screen remains.
		restored.pause().stop().destroy();
		home.findViewById(R.id.profileNavOption).performClick();
		// The profile opens from the restarted screen, so it works with the user fetched again.
		assertTrue(next(home) instanceof ProfileActivity);
	}
}
