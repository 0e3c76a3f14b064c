/*
 * Turns one request flag into a change of location tracking on SailPlanServiceOrchestrator, then
 * announces it through a local "locationStatusChanged" broadcast. The three flags are checked in a
 * fixed order: disable all, then disable GPS, then enable all, and only the first one that is true
 * is acted on. The static lastLocationStatus is shared by every intent for the life of the
 * process. A repeat request for the status already in force therefore calls nothing and sends no
 * broadcast. IntentService handles the intents one at a time on a worker thread.
 */
package ie.velvinor.delphinus.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

public class ToggleLocationProvidersService extends IntentService {

    private static final String TAG = ToggleLocationProvidersService.class.getSimpleName();

    /**
     * Stays null until the first broadcast, so the first request of any kind always goes through.
     * It is only updated when a broadcast is sent, and it starts again from null when the process
     * restarts.
     */
    private static String lastLocationStatus;

    public ToggleLocationProvidersService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d(TAG, "Toggling location providers.");

        // If no known flag is true, this stays null and broadcastIntent stays false, so the intent
        // has no effect.
        String locationStatus = null;
        boolean broadcastIntent = false;

        // A new orchestrator is built for every intent, even one that ends up ignored as a repeat.
        SailPlanServiceOrchestrator sailPlanServiceOrchestrator =
                new SailPlanServiceOrchestrator(getApplicationContext());

        if (intent.getBooleanExtra("disable_all_loc_providers", false)) {
            locationStatus = "disable_all_loc_providers";
            // Example: two disable-all intents in a row. The first suspends tracking and
            // broadcasts. The second finds the status equal to lastLocationStatus and does
            // nothing.
            if (!locationStatus.equals(lastLocationStatus)) {
                Log.d(TAG, "Toggling location providers. Suspending all providers.");

                sailPlanServiceOrchestrator.suspend();

                broadcastIntent = true;
            }

        } else if (intent.getBooleanExtra("disable_gps_provider", false)) {
            locationStatus = "disable_gps_provider";
            if (!locationStatus.equals(lastLocationStatus)) {
                Log.d(TAG, "Toggling location providers. Increasing MIN_DISTANCE.");
                // Turning off GPS maps to battery-saving tracking, not to a suspend.
                sailPlanServiceOrchestrator.startBatterySavingTracking();

                broadcastIntent = true;
            }

        } else if (intent.getBooleanExtra("enable_all_loc_providers", false)) {
            locationStatus = "enable_all_loc_providers";
            if (!locationStatus.equals(lastLocationStatus)) {
                Log.d(TAG, "Toggling location providers. Enabling all providers.");
                sailPlanServiceOrchestrator.restart();

                broadcastIntent = true;
            }
        }

        // Perform the actual broadcast intent
        if (broadcastIntent) {
            Intent statusIntent = new Intent("locationStatusChanged");
            statusIntent.putExtra("locationStatus", locationStatus);
            // Recorded before sending, and only on this path, so a request that was dropped never
            // changes the remembered status.
            lastLocationStatus = locationStatus;
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(statusIntent);
        }

    }
}
