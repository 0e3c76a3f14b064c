/*
 * Starts a performance trip. The chosen vessel's reference id is looked up among the signed-in
 * user's vessels, and a trip request is built with device diagnostics and crew details and sent to
 * the server for creation. When the response carries a trip id, a PerformanceTrip is built with
 * that id, the token and the emergency numbers, saved locally with its returned row id, and a
 * repeating broadcast to TripExistanceChecker is scheduled. The result reports either SUCCESS with
 * the trip, or FAILURE with no trip and, when an exception occurred, that exception.
 */
package ie.velvinor.delphinus.task;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.CreateTripResponse;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.TripMode;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.domain.Vessel;
import ie.velvinor.delphinus.receivers.TripExistanceChecker;
import ie.velvinor.delphinus.util.DateTimeFormatter;
import ie.velvinor.delphinus.util.DeviceDiagnostics;

import java.util.List;

public class StartPerformanceTripTask extends DelphinusRoboAsyncTask<StartPerformanceTripTask.PerformanceTripCreationResult> {

    /**
     * Carries the outcome back to the caller; a trip is present only alongside SUCCESS.
     */
    public static class PerformanceTripCreationResult {
        private final PerformanceTrip performanceTrip;
        private final ResultCode resultCode;
        private final Exception exception;

        /**
         * Derives the code from the trip: null gives FAILURE, anything else gives SUCCESS.
         */
        public PerformanceTripCreationResult(final PerformanceTrip performanceTrip) {
            this.performanceTrip = performanceTrip;

            if(performanceTrip == null) {
                this.resultCode = ResultCode.FAILURE;
            } else {
                this.resultCode = ResultCode.SUCCESS;
            }

            this.exception = null;
        }

        /**
         * For outcomes with neither a trip nor a cause, such as a response missing its trip id.
         */
        public PerformanceTripCreationResult(final ResultCode resultCode) {
            this.performanceTrip = null;
            this.resultCode = resultCode;

            this.exception = null;
        }

        /**
         * Keeps the exception so the caller can tell why creation failed.
         */
        public PerformanceTripCreationResult(final ResultCode resultCode, Exception exception) {
            this.performanceTrip = null;
            this.resultCode = resultCode;

            this.exception = exception;
        }

        public PerformanceTrip getPerformanceTrip() {
            return performanceTrip;
        }

        public ResultCode getResultCode() {
            return resultCode;
        }

        public Exception getException() {
            return exception;
        }

    }

    private static final String TAG = StartPerformanceTripTask.class.getSimpleName();

    /**
     * Passed unchanged into the new PerformanceTrip.
     */
    private final long chronoBase;
    private final String vesselName;
    /**
     * The crew counts stay strings and go into the trip request exactly as given.
     */
    private final String adultsOnBoard;
    private final String childrenOnBoard;
    private final String eventCode;

    /**
     * Taken from the activity at construction and used only after a successful creation.
     */
    private AlarmManager alarmManager;

    public StartPerformanceTripTask(
        final Activity theActivity,
        final PostActionCommand theCommand,
        final String theDialogMessage,
          long chronoBase,
          String vesselName,
          String adultsOnBoard,
          String childrenOnBoard,
          String eventCode) {

        super(theActivity);

        this.command = theCommand;
        this.progressDialog = new ProgressDialog(theActivity);
        progressDialog.setMessage(theDialogMessage);

        this.chronoBase = chronoBase;
        this.vesselName = vesselName;
        this.adultsOnBoard = adultsOnBoard;
        this.childrenOnBoard = childrenOnBoard;
        this.eventCode = eventCode;

        alarmManager = (AlarmManager) theActivity.getSystemService(Activity.ALARM_SERVICE);
    }

    @Override
    public PerformanceTripCreationResult doCall() {

        // Stays null when no vessel name matches, and the trip is then sent with a null reference
        // id.
        String selectedVesselReferenceId = null;

        // Search the registered vessels for the one with the selected name.
        List<Vessel> vessels = DelphinusApplication.getSignedInUser().getVessels();
        for (int i = 0; i < vessels.size(); i++) {
            Vessel vessel = vessels.get(i);
            // An exact, case-sensitive match; the first vessel with that name wins.
            if (vessel.getName().equals(vesselName)) {
                selectedVesselReferenceId = vessel.getReferenceId();
                break;
            }
        }

        User user = DelphinusApplication.getSignedInUser();
        Trip trip = new Trip();
        String versionName = DelphinusApplication.getVersionName();
        trip.setClientVersion(versionName);
        trip.setDiagnostics(DeviceDiagnostics.getInstance());
        trip.setMode(TripMode.PERFORMANCE);
        // The start time is the device's current time at the moment of sending, not the
        // chronometer base.
        trip.setStartDateTime(DateTimeFormatter.formatNow());
        trip.setUserId(user.getUserId());
        trip.setVesselName(vesselName);
        trip.setVesselReferenceId(selectedVesselReferenceId);
        trip.setAdultSouls(adultsOnBoard);
        trip.setChildSouls(childrenOnBoard);
        trip.setEventCode(eventCode);

        // Submit the trip creation service call to the server
        PerformanceTrip performanceTrip;

        try {
            CreateTripResponse createTripResponse = serviceClient.createTrip(trip);
            // A null response or an empty trip id counts as failure; nothing is saved and no alarm
            // is set.
            if (createTripResponse == null || TextUtils.isEmpty(createTripResponse.getTripId())) {
                Log.d(TAG, "Error response when creating trip: " + createTripResponse);
                return new PerformanceTripCreationResult(ResultCode.FAILURE);
            } else {

                // Update the trip instance with the server-generated trip id,
                // save it locally in the trips table
                // and return it to the caller
                performanceTrip = PerformanceTrip.newInstance(createTripResponse.getTripId(),
                        vesselName,
                        selectedVesselReferenceId,
                        versionName,
                        chronoBase,
                        createTripResponse.getToken());
                performanceTrip.setEmergencyNumbers(createTripResponse.getEmergencyNumbers());


                // The value returned by the local save is stored on the trip as a string.
                performanceTrip.set_id(Long.toString(tripDAO.startPerformanceTrip(performanceTrip)));

                // Set up the alarm used to keep checking that the trip still exists server-side
                prepareTripExistanceAlarm(user.getUserId());
            }
        } catch (Exception e) {
            // Any exception, including one from the local save or alarm setup after the server
            // created the trip, yields FAILURE with the cause and no trip.
            return new PerformanceTripCreationResult(ResultCode.FAILURE, e);
        }

        // performanceTrip is non-null here, so the single-argument constructor yields SUCCESS.
        return new PerformanceTripCreationResult(performanceTrip);

    }

    private void prepareTripExistanceAlarm(String userId) {
        Intent receiverIntent = new Intent(context, TripExistanceChecker.class);
        receiverIntent.putExtra("user_id", userId);
        // Request code 0 with FLAG_UPDATE_CURRENT means every call reuses one PendingIntent and
        // refreshes its user_id extra.
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context, 0, receiverIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancelling first removes any earlier schedule for this intent before the new one is set.
        alarmManager.cancel(alarmPendingIntent);
        // The first run is immediate, then it repeats every 300000 ms (five minutes) with wakeup,
        // so it fires even while the device sleeps.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 300000, alarmPendingIntent);
    }

    /**
     * Indicates whether the trip started successfully or not.
     */
    public static enum ResultCode {
        SUCCESS, FAILURE
    }
}
