// Stand-in for the Flurry Analytics SDK (com.flurry.android.FlurryAgent): nothing is sent anywhere.
// Events go to logcat when the builder enabled logging.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    private static boolean logEnabled;

    private FlurryAgent() {
    }

    public static void logEvent(String eventId, Map<String, String> parameters, boolean timed) {
        if (logEnabled) {
            Log.d(TAG, "logEvent " + eventId + " " + parameters + (timed ? " (timed)" : ""));
        }
    }

    public static void logEvent(String eventId, boolean timed) {
        if (logEnabled) {
            Log.d(TAG, "logEvent " + eventId + (timed ? " (timed)" : ""));
        }
    }

    public static void endTimedEvent(String eventId) {
        if (logEnabled) {
            Log.d(TAG, "endTimedEvent " + eventId);
        }
    }

    public static class Builder {
        private boolean logEnabled;

        public Builder withLogEnabled(boolean logEnabled) {
            this.logEnabled = logEnabled;
            return this;
        }

        /**
         * context and apiKey are ignored; the library starts its session with that key, here only
         * the log flag is stored.
         */
        public void build(Context context, String apiKey) {
            FlurryAgent.logEnabled = logEnabled;
        }
    }
}
