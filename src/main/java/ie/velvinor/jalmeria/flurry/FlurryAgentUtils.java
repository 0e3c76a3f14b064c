/*
 * Wraps FlurryAgent calls so they run only when the flurryApiKey string resource is non-empty. The
 * key is read once, on the first logEvent call, and cached. Every logEvent overload ends in the
 * three-argument one, which chooses the FlurryAgent overload by whether parameters were given.
 */
package ie.velvinor.jalmeria.flurry;

import android.content.Context;
import android.text.TextUtils;

import com.flurry.android.FlurryAgent;

import ie.velvinor.delphinus.DelphinusApplication;

import java.util.Map;

import org.roboguice.shaded.goole.common.collect.ImmutableMap;

import jalmeria.R;

/**
 * utility for flurry event so that when API key is empty calls to
 * flurry fail silently
 * 
 */
public class FlurryAgentUtils {

	private static String flurryApiKey;

	public static void logEvent(String flurryEvent, Map<String, String> flurryParameters, boolean timed) {

		if (flurryApiKey == null) {
			final Context context = DelphinusApplication.getContext();
			flurryApiKey = context.getString(R.string.flurryApiKey);
		}

		if (!TextUtils.isEmpty(flurryApiKey)) {
			if (flurryParameters != null) {
				FlurryAgent.logEvent(flurryEvent, flurryParameters, timed);
			} else {
				FlurryAgent.logEvent(flurryEvent, timed);
			}
		}
	}

	public static void logEvent(String flurryEvent, Map flurryParameters) {
		logEvent(flurryEvent, flurryParameters, false);
	}

	public static void endTimedEvent(String flurryEvent) {

		// Does not load the key itself, so before any logEvent call it is still null and nothing
		// is sent.
		if (!TextUtils.isEmpty(flurryApiKey)) {
			FlurryAgent.endTimedEvent(flurryEvent);
		}
	}

	public static void logEvent(String flurryEvent) {
		logEvent(flurryEvent, null);
	}

	public static void logViewedActionEvent(String flurryCurrentScreen) {
		// Logs the screen name as the event, with Action set to Viewed.
		logEvent(flurryCurrentScreen, ImmutableMap.<String, String>builder().put(FlurryEvents.ParameterNames.Action, FlurryEvents.ParameterValues.Viewed).build());

	}
}
