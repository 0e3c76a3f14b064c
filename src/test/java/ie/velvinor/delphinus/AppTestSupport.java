package ie.velvinor.delphinus;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import ie.velvinor.delphinus.activity.SplashscreenActivity;
import ie.velvinor.delphinus.domain.RegisterUserRequest;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.net.ServiceClient;
import ie.velvinor.delphinus.repository.AppPreferences;
import jalmeria.BuildConfig;

/** What the job tests share: a user on the server stand-in, the start from the launcher, waiting for tasks. */
public final class AppTestSupport {

	public static final String PASSWORD = "Secret123";

	private static final AtomicInteger USERS = new AtomicInteger();

	private AppTestSupport() {
	}

	/**
	 * Robolectric gives each test a new Application but keeps the app's static singletons; this drops them
	 * (stored preferences, the user, the database, local broadcast receivers), so the test starts as a fresh install.
	 */
	public static void freshInstall() throws ReflectiveOperationException {
		String[][] statics = {{"ie.velvinor.delphinus.repository.AppPreferences", "instance", "prefs"},
				{"ie.velvinor.delphinus.DelphinusApplication", "user"}, {"ie.velvinor.delphinus.datastore.TripDAO", "instance", "dbHelper"},
				{"android.support.v4.content.LocalBroadcastManager", "mInstance"}};
		for (String[] owner : statics) {
			for (int i = 1; i < owner.length; i++) {
				Field field = Class.forName(owner[0]).getDeclaredField(owner[i]);
				field.setAccessible(true);
				field.set(null, null);
			}
		}
	}

	/** Registers a new user on the server stand-in through the app's own ServiceClient; returns the email. */
	public static String newUser() throws Exception {
		TestServers.start();
		String email = "skipper" + System.nanoTime() + "." + USERS.incrementAndGet() + "@example.com";
		User user = new User();
		user.setUsername(email);
		user.setEmail(email);
		user.setPassword(PASSWORD);
		user.setFirstName("Sam");
		user.setLastName("Skipper");
		user.setPrefix("+353");
		user.setPhone("871234567");
		ServiceClient.getInstance().createUser(RegisterUserRequest.from(user));
		return email;
	}

	/**
	 * Stores the credentials and the accepted EULA as an earlier run leaves them, starts the app from its
	 * launcher and returns the screen the splash opens once it has logged in.
	 */
	public static Activity startSignedIn(String email) {
		AppPreferences prefs = AppPreferences.getInstance();
		prefs.setAcceptedEULA(BuildConfig.VERSION_CODE);
		prefs.setUsername(email);
		prefs.setPassword(PASSWORD);
		SplashscreenActivity splash = Robolectric.buildActivity(SplashscreenActivity.class).setup().get();
		return next(splash);
	}

	/** One fix from the GPS, once the screen's location client has connected. */
	public static void gps(double latitude, double longitude) {
		shadowOf(Looper.getMainLooper()).idle();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		fix.setTime(System.currentTimeMillis());
		shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
	}

	/** Waits for the activity to start another one, and starts that one as the system would. */
	public static Activity next(Activity from) {
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
		return start(started[0]);
	}

	public static Activity start(Intent intent) {
		assertNotNull(intent.getComponent());
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper (tasks post their results to it) until the condition holds; fails after 60 s. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
