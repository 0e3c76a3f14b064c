/*
 * Decides, when run as queued background work, which tracking service to restart from the trip
 * records that TripDAO holds. Callers queue work through the static enqueueWork, and
 * JobIntentService then runs onHandleWork on its own worker thread. An active or pending trip wins
 * and starts TrackTripService. Failing that, an active performance trip starts
 * TrackPerformanceTripService with a tracking-mode extra. With neither trip, nothing is started
 * and only a log line is written.
 */
package ie.velvinor.delphinus.services;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.JobIntentService;
import android.util.Log;

import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.TripState;

public class StartTrackingIfNeededService extends JobIntentService {

    public static final String TAG =
            StartTrackingIfNeededService.class.getSimpleName();

    /**
     * Every call to enqueueWork uses this one job id, and JobIntentService needs a given id to
     * stay tied to the same service class.
     */
    public static final int JOB_ID = 1;

    public StartTrackingIfNeededService() {}

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, StartTrackingIfNeededService.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        TripDAO tripDAO = new TripDAO();
        // This lookup comes first, so when both kinds of trip exist only TrackTripService is
        // started.
        TripState trip = tripDAO.getActiveOrPendingTrip();
        if (trip != null) {
            Log.d(TAG,
                    "Delphinus user has a pending or active trip. Restarting point tracking process");

            Intent startTrackingService = new Intent(getApplicationContext(), TrackTripService.class);
            startService(startTrackingService);
        } else if (tripDAO.getActivePerformanceTrip() != null) {
            Log.d(TAG,
                    "Delphinus user has an active performance trip. Restarting point tracking process");
            Intent trackServiceIntent = new Intent(getApplicationContext(), TrackPerformanceTripService.class);
            // The extra is passed as a plain key and value pair of strings.
            trackServiceIntent.putExtra("jalmeria.TRACKING_MODE_EXTRA", "jalmeria.PERFORMANCE_MODE");
            startService(trackServiceIntent);
        } else {
            Log.d(TAG,
                    "Delphinus user does NOT have a pending or active trip. Ignoring restart of trip tracking process.");
        }
    }

}
