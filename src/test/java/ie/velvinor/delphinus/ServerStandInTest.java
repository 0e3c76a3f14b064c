package ie.velvinor.delphinus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import android.location.Location;

import java.util.Collections;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpStatusCodeException;
import org.springframework.web.client.RestClientException;

import ie.velvinor.delphinus.domain.CreateTripResponse;
import ie.velvinor.delphinus.domain.LoginRequest;
import ie.velvinor.delphinus.domain.Ping;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.net.ServiceClient;
import ie.velvinor.delphinus.repository.AppPreferences;

/** The app's own ServiceClient against stubs/server: register, login, create a trip, ping it and end it. */
@RunWith(RobolectricTestRunner.class)
public class ServerStandInTest {

	@Test
	public void serviceClientRunsATripAgainstTheServer() throws Exception {
		String email = AppTestSupport.newUser();
		ServiceClient client = ServiceClient.getInstance();
		try {
			client.login(new LoginRequest(email, "wrong"));
			fail("a wrong password must be refused");
		} catch (RestClientException e) {
			assertEquals(HttpStatus.UNAUTHORIZED, ((HttpStatusCodeException) e.getCause()).getStatusCode());
		}
		User user = client.login(new LoginRequest(email, AppTestSupport.PASSWORD));
		AppPreferences.getInstance().setUsername(email);
		AppPreferences.getInstance().setPassword(AppTestSupport.PASSWORD);

		Trip trip = new Trip();
		trip.setUserId(user.getUserId());
		trip.setAdultSouls("2");
		trip.setChildSouls("0");
		trip.setType("Cruising");
		trip.setEta(new Date(System.currentTimeMillis() + 3600000L));
		CreateTripResponse created = client.createTrip(trip);
		assertNotNull(created.getTripId());

		Location fix = new Location("gps");
		fix.setLatitude(53.29);
		fix.setLongitude(-6.13);
		fix.setTime(System.currentTimeMillis());
		Ping ping = new Ping(created.getTripId(), "t1");
		ping.addPings(Collections.singletonList(new SinglePing(fix, created.getTripId(), 80f, "t1", "net", 20)));
		assertNotNull(client.ping(ping));

		client.endTrip(created.getTripId(), user.getUserId());
		try {
			client.endTrip(created.getTripId(), user.getUserId());
			fail("a closed trip can't be ended again");
		} catch (RestClientException e) {
			assertEquals(HttpStatus.CONFLICT, ((HttpStatusCodeException) e.getCause()).getStatusCode());
		}
	}
}
