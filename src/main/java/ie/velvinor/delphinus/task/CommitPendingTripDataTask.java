package ie.velvinor.delphinus.task;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.CreateTripResponse;
import ie.velvinor.delphinus.domain.PendingPingsSubmitterTask;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.domain.Trip;
import ie.velvinor.delphinus.domain.User;

import java.util.List;
import java.util.UUID;

import jalmeria.R;

/**
 * Pushes locally queued trip work to the server in a fixed order. It activates the pending trip,
 * sends pings of the active trip, sends pending performance pings, then closes any pending close
 * trip.
 */
public class CommitPendingTripDataTask extends PendingPingsSubmitterTask<Void> {

    private final User user;

    public CommitPendingTripDataTask(Context ctx,
                                     PostActionCommand<Void> theCommand,
                                     User user) {
        super(ctx);
        this.command = theCommand;
        this.user = user;
    }

    @Override
    public Void doCall() {
        Log.d(TAG, "Committing pending delphinus transactions. Locking data access.");

        // Activation runs first, so a trip activated here is treated as the active trip below and
        // its pings can go out in the same run.
        Trip pendingTrip = tripDAO.getPendingTrip();
        if (pendingTrip != null) {
            String activatedTripId = null;
            if (pendingTrip != null) {
                // The local key is read before set_id(null) clears it. get_id must hold a decimal
                // number, or parseLong throws.
                long dbKey = Long.parseLong(pendingTrip.get_id());
                Log.d(TAG, "Pending trip found. Starting to server.");
                pendingTrip.setClientVersion(DelphinusApplication.getVersionName());
                pendingTrip.setSmsOffered(null);
                pendingTrip.set_id(null);

                // translate the type to english
                translateTripTypeToEnglish(pendingTrip);

                // An exception from createTrip leaves the trip pending and skips every later step
                // of this run.
                CreateTripResponse createTripResponse = serviceClient.createTrip(pendingTrip);

                activatedTripId = createTripResponse.getTripId();
                user.setCredit(createTripResponse.getBalance());
                Log.d(TAG, "Trip successfully started on server. Trip id " + activatedTripId);

                // note: After this call, the trip is to be treated as a sailplan trip. We
                // no longer treat it as a pending trip.
                tripDAO.markTripAsActive(activatedTripId, dbKey);
                Log.d(TAG, "Pending Trip successfully marked as active. Trip id " + activatedTripId);
            }
            // Sent only when a pending trip was found. It carries the server trip id.
            Intent intent = new Intent("tripActivated");
            intent.putExtra("tripId", activatedTripId);
            LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
        }

        /**
         * If there is an active trip, then post any pending pings to server.
         */
        Trip activeSailPlanTrip =  tripDAO.getActiveTrip();

        if (activeSailPlanTrip != null) {
            Log.d(TAG, "Active trip found. Committing pending ping information. Trip Id: " + activeSailPlanTrip.getTripId());
            try {
                // A new random UUID string is passed for every submission. A failure here does not
                // stop the later steps.
                submitPendingPingsToServer(activeSailPlanTrip, UUID.randomUUID().toString());
            } catch (Exception e) {
                // The failure is only logged; the pending pings stay in the database.
                Log.w(TAG, "Failed to submit pending pings to server. Cause: " + e.getMessage());
            }
        } else {
            Log.d(TAG, "No active trip found when trying to commit pending data.");
        }

        // TODO: Extract performance trip logic to helper class.
        PerformanceTrip trackModeTrip = tripDAO.getActivePerformanceTrip();
        if (trackModeTrip != null) {
            List<SinglePing> pingList =
                    tripDAO.getAllPendingTransmissionPerfPings(trackModeTrip.get_id());

            /*
              Submit the pending performance pings of the active performance trip.
             */
            if (pingList != null) {
                try {
                    this.submitPendingPerformanceSafetyPingsToServer(trackModeTrip.getTripId(), pingList);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Strategy: Check for a pending close trip, if one exists then send in all the pings
         * for it, finally call endTrip.
         */
        Trip pendingCloseTrip =  tripDAO.getPendingCloseTrip();
        if (pendingCloseTrip != null) {
            Log.d(TAG, "Pending close trip found. Trip id: " + pendingCloseTrip.getTripId());
            try {
            	/**
            	 * If a close trip has not gone through the activation step (see above) as yet
            	 * then it's trip id will be null meaning we do NOT submit pending pings.
				 */
            	if (pendingCloseTrip.getTripId() != null) {
                    submitPendingPingsToServer(pendingCloseTrip, UUID.randomUUID().toString());

                    Log.d(TAG, "Closing pending trip with trip id: " + pendingCloseTrip.getTripId());
                    serviceClient.endTrip(pendingCloseTrip.getTripId(), pendingCloseTrip.getUserId());
                    Log.d(TAG, "Pending close trip successfully closed on server.");
				} else {
            		tripDAO.markNullTripIdPingsAsOrphaned();
				}

				/*
            	 * End the trip locally using its database id.
            	 */
                long tripSystemKey = Long.parseLong(pendingCloseTrip.get_id());
				tripDAO.endTripBySystemId(tripSystemKey);
				Log.d(TAG, "Pending close trip successfully closed on local database.");
            } catch (Exception e) {
                e.printStackTrace();
                Log.w(TAG, "Failed to submit pending pings to server. Cause: " + e.getMessage());
            }
        } else {
            Log.d(TAG, "No pending close trip found during commit pending data task.");
        }

        return null;
    }

    private void translateTripTypeToEnglish(Trip pendingTrip) {
        String[] localisedTripTypes = context.getResources().getStringArray(R.array.tripTypes);
        String[] baseTripTypes = context.getResources().getStringArray(R.array.defaultTripTypes);

        // Matches by index, so tripTypes and defaultTripTypes must list the same types in the same
        // order. A type with no match is sent unchanged.
        for (int i = 0; i < localisedTripTypes.length; i++) {
            String localisedTripType = localisedTripTypes[i];
            if (localisedTripType.equals(pendingTrip.getType())){
                pendingTrip.setType(baseTripTypes[i]);
                break;
            }
        }
    }

}
