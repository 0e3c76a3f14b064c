/*
 * Brings the local trip store in line with the server. doCall sends the ids held locally, deletes
 * every trip the server lists for deletion, then creates up to three of the trips the server lists
 * to add, together with their pings. Sailing and performance trips take separate DAO paths.
 * Repeated runs fill the store a few trips at a time. With no connection it posts a dialog to the
 * main thread and returns null.
 */
package ie.velvinor.delphinus.task;

import android.app.Activity;
import android.app.ProgressDialog;

import ie.velvinor.delphinus.activity.DelphinusActivity;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.domain.SinglePhotoPing;
import ie.velvinor.delphinus.domain.TripSyncRequest;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.net.model.Ping;
import ie.velvinor.delphinus.net.model.SyncTripsResponse;
import ie.velvinor.delphinus.net.model.Trip;
import ie.velvinor.delphinus.net.model.TripDetailsResponse;
import ie.velvinor.delphinus.net.model.TripMode;
import ie.velvinor.delphinus.net.model.TripPoint;

import java.util.List;
import java.util.UUID;

import jalmeria.R;

public class SyncTripsTask extends DelphinusRoboAsyncTask<SyncTripsResponse> {

    private final User user;
    private final Activity activity;
    private List<String> localTripIds;

    public SyncTripsTask(Activity theActivity, PostActionCommand<SyncTripsResponse> theCommand, User user, List<String> localTripIds, String theDialogMessage){
        super(theActivity);

        this.user = user;
        this.activity = theActivity;
        command = theCommand;
        this.localTripIds = localTripIds;

        progressDialog = new ProgressDialog(theActivity);
        progressDialog.setMessage(theDialogMessage);
    }

    @Override
    public SyncTripsResponse doCall() {

        // Stays null when there is no connection, and that null is the value returned.
        SyncTripsResponse syncTripsResponse = null;
        if(isConnected()) {

            syncTripsResponse = serviceClient.syncTrips(user, new TripSyncRequest(localTripIds));
            List<String> tripIdsToDelete = syncTripsResponse.getTripsToDelete();
            for (String tripId : tripIdsToDelete) {
                tripDAO.deleteTripFromDb(tripId, user.getUserId());
            }

            // Sync max 3 trips for each call.
            List<TripDetailsResponse> allTripsToAdd = syncTripsResponse.getTripsToAdd();
            List<TripDetailsResponse> tripsToAdd;
            // Example: with 5 trips to add, subList(0, 3) keeps the first three and the other two
            // are not stored in this run. With 3 or fewer, the whole list is used.
            if(allTripsToAdd.size() > 3){
                tripsToAdd = allTripsToAdd.subList(0, 3);
            }else{
                tripsToAdd = allTripsToAdd;
            }

            for (TripDetailsResponse tripToAdd : tripsToAdd) {

                Trip trip = tripToAdd.getTrip();
                TripMode mode = trip.getMode();

                switch(mode){
                    case SAILING:
                        ie.velvinor.delphinus.domain.Trip domainTrip = (ie.velvinor.delphinus.domain.Trip) trip.toDomainTrip();
                        try {
                            long tripDbId = tripDAO.createTrip(domainTrip);
                            // The row id returned by createTrip is stored as the domain trip's _id
                            // before the trip is passed to addSailPings.
                            domainTrip.set_id(String.valueOf(tripDbId));
                            addSailPings(domainTrip, tripToAdd.getPings());
                        } catch (Exception ignore) {
                            ignore.printStackTrace();
                        }

                        break;
                    case PERFORMANCE:
                        PerformanceTrip domainPerfTrip = (PerformanceTrip) trip.toDomainTrip();
                        long perfTripDbId = tripDAO.createPerformanceTrip(domainPerfTrip);
                        domainPerfTrip.set_id(String.valueOf(perfTripDbId));
                        // Each synced performance trip gets a fresh random transId. addPerfPings
                        // copies it into every photo ping it builds.
                        domainPerfTrip.setTransId(UUID.randomUUID().toString());
                        addPerfPings(domainPerfTrip, tripToAdd.getPings());
                        break;
                    default:
                        // Any mode other than SAILING or PERFORMANCE aborts the sync with an
                        // IllegalStateException. Trips earlier in the list have already been
                        // stored by then.
                        throw new IllegalStateException("Trip must be either sail plan or track-only");
                }
            }
        }else{
            // doCall runs on a worker thread: the dialog is built on the screen's main thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    DelphinusActivity.showNetworkConnectionRequiredDialog(activity, R.string.dataConnectionRequiredToSyncTripsMessage);
                }
            });
        }

        return syncTripsResponse;
    }

    /**
     * Stores every point of every ping as its own local ping, tagged with the transId of the ping
     * it came from. For example, a ping with three points gives three logPing calls.
     */
    private void addSailPings(ie.velvinor.delphinus.domain.Trip trip, List<Ping> pings){
        for (Ping ping: pings) {
            for (TripPoint tripPoint: ping.getTripPoints()) {
                tripDAO.logPing(trip, tripPoint.toDomainSinglePing(ping), ping.getTransId());
            }
        }
    }

    private void addPerfPings(PerformanceTrip performanceTrip, List<Ping> pings){
        for (Ping ping: pings) {
            for (TripPoint tripPoint: ping.getTripPoints()) {

                // A point with a non-empty media id becomes a photo ping tied to the trip's id,
                // transId and client version. A null or empty media id makes it an ordinary
                // performance ping.
                if(tripPoint.getMediaId() != null && !tripPoint.getMediaId().isEmpty()){

                    SinglePhotoPing singlePhotoPing = tripPoint.toSinglePhotoPing(performanceTrip.getTripId(), performanceTrip.getTransId(), performanceTrip.getClientVersion());
                    tripDAO.saveIncidentPhotoPing(singlePhotoPing);
                }else {
                    tripDAO.logPerfPing(performanceTrip, tripPoint.toDomainSinglePing(ping), ping.getTransId());
                }
            }
        }
    }
}
