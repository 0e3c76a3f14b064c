/*
 * Checks the first-run path on a freshly installed app. After three seconds of main-looper time,
 * the splash screen starts the EULA screen; accepting it records the acceptance in AppPreferences
 * and starts login.
 */
package ie.velvinor.delphinus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ie.velvinor.delphinus.activity.EULAActivity;
import ie.velvinor.delphinus.activity.LoginActivity;
import ie.velvinor.delphinus.activity.SplashscreenActivity;
import ie.velvinor.delphinus.repository.AppPreferences;
import jalmeria.R;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void freshInstall() throws Exception {
		AppTestSupport.freshInstall();
	}

	@Test
	public void firstRunGoesFromSplashToEulaAndAcceptingItToLogin() {
		// Confirms that Robolectric loaded the app's DelphinusApplication from the manifest.
		assertTrue(RuntimeEnvironment.getApplication() instanceof DelphinusApplication);
		SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
		// Idling three seconds lets the splash screen's delayed start run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		Intent next = shadowOf(splash).getNextStartedActivity();
		assertEquals(EULAActivity.class.getName(), next.getComponent().getClassName());

		// The EULA screen is built from the intent the splash started, as the platform would
		// launch it.
		EULAActivity eula = Robolectric.buildActivity(EULAActivity.class, next).setup().get();
		eula.findViewById(R.id.eulaAcceptBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(AppPreferences.getInstance().hasAcceptedEULA());
		assertEquals(LoginActivity.class.getName(), shadowOf(eula).getNextStartedActivity().getComponent().getClassName());
	}
}
