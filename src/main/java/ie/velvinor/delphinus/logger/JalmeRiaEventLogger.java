package ie.velvinor.delphinus.logger;

import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.net.ServiceClient;
import ie.velvinor.delphinus.util.DateTimeFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Diagnostic event log. When the user has the logging feature, each built event is stored as JSON
 * in the local event_log table; sendEvents posts the stored events to the server's log endpoint
 * and deletes those that were sent.
 */
public class JalmeRiaEventLogger {

	private static final String TAG = JalmeRiaEventLogger.class.getSimpleName();

	public enum LoggableEventEnum {
		ON_USER_START_APPLICATION,
		ON_ERROR,
		ON_CHARGING,
		ON_DISCHARGING,
		ON_DATA_CONNECTED,
		ON_DATA_DISCONNECTED,
		ON_LOCAL_NOTIFICATION,
		ON_LOCATION_ACCEPTED,
		ON_LOCATION_REJECTED,
		ON_LOCATION_UPDATE,
		ON_LOCATION_SERVICES_START,
		ON_LOCATION_SERVICES_STOP,
		ON_SYSTEM_BOOT,
		ON_SYSTEM_SHUTDOWN
	}

	/**
	 * Collects the details of one event; build() stores it.
	 */
	public static class LoggableEventMessageBuilder {

		private final JsonObject event = new JsonObject();

		LoggableEventMessageBuilder(LoggableEventEnum eventType) {
			event.addProperty("event", eventType.name());
			event.addProperty("dateTime", DateTimeFormatter.formatNow());
		}

		public LoggableEventMessageBuilder setLatitude(double latitude) {
			event.addProperty("latitude", latitude);
			return this;
		}

		public LoggableEventMessageBuilder setLongitude(double longitude) {
			event.addProperty("longitude", longitude);
			return this;
		}

		public LoggableEventMessageBuilder setReason(String reason) {
			event.addProperty("reason", reason);
			return this;
		}

		public LoggableEventMessageBuilder setNotificationType(String notificationType) {
			event.addProperty("notificationType", notificationType);
			return this;
		}

		public LoggableEventMessageBuilder setError(String error) {
			event.addProperty("error", error);
			return this;
		}

		/**
		 * Saves the event when logging is enabled for the user; otherwise it is dropped.
		 */
		public void build() {
			if (DelphinusApplication.loggingEnabled()) {
				User user = DelphinusApplication.getSignedInUser();
				if (user != null) {
					event.addProperty("userId", user.getUserId());
				}
				TripDAO.getInstance().saveLoggableEvent(event.toString());
			}
		}
	}

	public static LoggableEventMessageBuilder createNewLogEvent(LoggableEventEnum eventType) {
		return new LoggableEventMessageBuilder(eventType);
	}

	public static void logEvent(LoggableEventEnum eventType) {
		createNewLogEvent(eventType).build();
	}

	/**
	 * Posts all stored events as one JSON array and deletes them once the server took them. A
	 * failure keeps them for the next call. Runs on the caller's (background) thread.
	 */
	public static synchronized void sendEvents() {
		TripDAO tripDAO = TripDAO.getInstance();
		HashMap<Integer, String> events = tripDAO.getAllEvents();
		if (events == null || events.isEmpty()) {
			return;
		}

		JsonArray eventArray = new JsonArray();
		List<Integer> eventIds = new ArrayList<Integer>(events.size());
		for (Map.Entry<Integer, String> entry : events.entrySet()) {
			eventArray.add(new JsonParser().parse(entry.getValue()));
			eventIds.add(entry.getKey());
		}

		try {
			ServiceClient.getInstance().log(eventArray.toString());
			tripDAO.deleteEvents(eventIds);
		} catch (Exception e) {
			Log.w(TAG, "Failed to send events. Cause: " + e.getMessage());
		}
	}
}
