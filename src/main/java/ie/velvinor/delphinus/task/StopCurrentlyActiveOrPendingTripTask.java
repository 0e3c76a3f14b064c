/*
 * Ends the user's currently active or pending trip. doCall reads that trip from the local store
 * and submits any queued pings for it. It then tells the server the trip is over and marks it
 * closed locally. The outcome goes into StopSailPlanResults: SUCCESS with the trip, or FAILURE
 * with no trip.
 */
package ie.velvinor.delphinus.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.util.Log;

import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.PendingPingsSubmitterTask;
import ie.velvinor.delphinus.domain.TripState;

import java.util.UUID;

public class StopCurrentlyActiveOrPendingTripTask extends PendingPingsSubmitterTask<StopCurrentlyActiveOrPendingTripTask.StopSailPlanResults> {

    private final static String TAG = StopCurrentlyActiveOrPendingTripTask.class.getSimpleName();

    public enum UploadResultCode{
        SUCCESS, FAILURE;
    }

    /**
     * Result holder. The code-only constructor leaves trip null, and the trip constructor always
     * sets SUCCESS. A SUCCESS result can therefore still hold a null trip when no active or
     * pending trip was found.
     */
    public static class StopSailPlanResults {
        private TripState trip;
        private UploadResultCode code;

        public StopSailPlanResults(UploadResultCode code){
            this.code = code;
        }

        public StopSailPlanResults(TripState trip){
            this.trip = trip;
            this.code = UploadResultCode.SUCCESS;
        }

        public TripState getTrip() {
            return trip;
        }

        public void setTrip(TripState trip) {
            this.trip = trip;
        }

        public UploadResultCode getCode() {
            return code;
        }

        public void setCode(UploadResultCode code) {
            this.code = code;
        }
    }

    private String userId;

    public StopCurrentlyActiveOrPendingTripTask(Activity theActivity, String theUserId,
                                                PostActionCommand theCommand, String theDialogMessage){
        super(theActivity);
        userId = theUserId;
        tripDAO = new TripDAO();
        command = theCommand;

        progressDialog = new ProgressDialog(theActivity);
        progressDialog.setMessage(theDialogMessage);
    }

    /**
     * The steps run in a fixed order: pending pings, then the server end call, then the local
     * close. Any exception inside the try skips the remaining steps and returns FAILURE, so a
     * failed server call leaves the local trip open.
     */
    @Override
    public StopSailPlanResults doCall() {

        Log.d(TAG, "Ending currently active or pending trip for userId " + userId);

        TripState activeSailPlan = tripDAO.getActiveOrPendingTrip();
        try {
            // A new random UUID string is generated on every run and passed along with the pings.
            submitPendingPingsToServer(activeSailPlan, UUID.randomUUID().toString());
            // When no active or pending trip is found, nothing is ended on the server or locally.
            // The method still builds a SUCCESS result holding a null trip.
            if(activeSailPlan != null) {
                serviceClient.endTrip(activeSailPlan.getTripId(), userId);
                tripDAO.markTripAsClosed();
            }
        } catch (Exception e) {
            Log.w(TAG, "Unable to end sail plan with id "+activeSailPlan.getTripId() + ". Cause: ", e);
            return new StopSailPlanResults(UploadResultCode.FAILURE);
        }
        StopSailPlanResults results = new StopSailPlanResults(activeSailPlan);

        return results;
    }
}
