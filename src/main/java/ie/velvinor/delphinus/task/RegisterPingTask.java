/*
 * Runs one round of regular pinging in either mode. In performance mode no new ping is created.
 * Pending pings of the active performance trip are sent, then pings queued for retry are resent
 * one transaction at a time, with each failure logged and skipped. In alert mode a new ping is
 * always stored locally first. If the device is online and a trip exists, pending pings are
 * submitted, and a trip still marked pending is first created on the server. If offline, a
 * broadcast announces that a ping is waiting.
 */
package ie.velvinor.delphinus.task;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.CreateTripResponse;
import ie.velvinor.delphinus.domain.PendingPingsSubmitterTask;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.domain.TripState;
import ie.velvinor.delphinus.domain.User;
import ie.velvinor.delphinus.domain.decorators.PingStateDecorator;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.jalmeria.utils.Transaction;

import java.util.List;
import java.util.UUID;

public class RegisterPingTask extends PendingPingsSubmitterTask<Void> {

    private static final String TAG = RegisterPingTask.class.getSimpleName();

    private AppPreferences prefs;
    private Location location;
    /**
     * Supplied by the caller rather than read at run time, and used only on the alert path.
     */
    private float batteryLevel;
    private final User user;
    /**
     * Chooses the branch in doCall; on the performance path the location is only logged.
     */
    private final boolean isPerformanceMode;

    public RegisterPingTask(Context context, Location theLocation, float theBatteryLevel, PostActionCommand theCommand, User user, boolean isPerformanceMode) {
        super(context);
        this.prefs = AppPreferences.getInstance();
        this.location = theLocation;
        this.batteryLevel = theBatteryLevel;
        this.command = theCommand;
        this.user = user;
        this.isPerformanceMode = isPerformanceMode;
    }

    @Override
    public Void doCall() {

        // Called on both paths, so location must be non-null.
        Log.d(TAG, "Attempting to register ping for location " + location.toString());

        if ( isPerformanceMode ) {
            PerformanceTrip performanceTrip = tripDAO.getActivePerformanceTrip();
            if(performanceTrip != null) {

                // Pending pings are looked up by the trip's get_id value but submitted under its
                // getTripId value.
                List<SinglePing> pendingPings = tripDAO.getAllPendingTransmissionPerfPings(performanceTrip.get_id());
                if (pendingPings != null) {
                    // Caught broadly so that a failed send still lets the retry pass below run.
                    try {
                        submitPendingPerformanceSafetyPingsToServer(performanceTrip.getTripId(), pendingPings);
                    } catch (Exception e) {
                        Log.e(TAG, "Exception sending performance pings", e);
                    }
                }
                List<SinglePing> forResend = tripDAO.getAllPendingTransmissionForRetry(performanceTrip.get_id());
                // Retry pings are grouped by transaction so each group is sent on its own and one
                // failure does not stop the rest.
                List<Transaction<SinglePing>> listOfTransactionsForResend = Transaction.groupIntoTransactions(forResend);

                for (Transaction<SinglePing> t : listOfTransactionsForResend) {
                    try {
                        submitTransaction(t, performanceTrip.getTripId());
                    } catch (Exception e) {
                        Log.e(TAG, "Exception resending transaction", e);
                    }

                }
            }


        } else {
            TripState trip = tripDAO.getActiveOrPendingTrip();
            String transactionId = UUID.randomUUID().toString();
            // With no trip the ping is built and stored with a null trip id.
            SinglePing singlePing = new SinglePing(location, trip != null ? trip.getTripId() : null, batteryLevel, transactionId, getNetworkName(), getSignalStrength());
            PingStateDecorator pingStateDecorator = PingStateDecorator.getInstance(singlePing);

            pingStateDecorator.decorate(PingStateDecorator.ALERT_MODE);

            // Flag-alpha state comes from preferences, not from a mode mask as in the one-time
            // ping.
            if (prefs.hasActiveFlagAlpha()) {
                pingStateDecorator.decorate(PingStateDecorator.FLAG_ALPHA_ACTIVE);
            }

            Log.d(TAG, "Log ping as pending to on board database with transaction id " + transactionId);
            // Logged before any network step, so the ping is kept even when the device is offline
            // or submission fails.
            tripDAO.logPing(trip, pingStateDecorator.build(), transactionId);


            if (isConnected()) {
                if (trip != null) {
                    Log.d(TAG, "Pending or Active trip found with trip id " + trip.getTripId() + ". Submitting ping to server.");
                    // The status string decides the flow: "pending" creates the trip and then
                    // submits, "active" submits directly, and any other status sends nothing.
                    if ("pending".equals(trip.getStatus())) {
                        try {
                            Log.d(TAG, "Trip has a status of pending. Submitting to server for activation.");
                            trip.setClientVersion(DelphinusApplication.getVersionName());

                            CreateTripResponse createTripResponse = serviceClient.createTrip(trip);
                            // The balance returned with the created trip becomes the user's
                            // credit.
                            user.setCredit(createTripResponse.getBalance());

                            String activatedTripId = createTripResponse.getTripId();
                            Log.d(TAG, "Pending trip successfully submitted to server. Activated trip id: " + activatedTripId);
                            // Replace the local trip id with the one issued by the server.
                            trip.setTripId(activatedTripId);
                            // get_id must parse as a long; if it does not, the exception is caught
                            // below and submission is skipped.
                            tripDAO.markTripAsActive(activatedTripId, Long.parseLong(trip.get_id()));
                            trip.setStatus("active");
                            // The trip handed over now carries the server id and the active
                            // status.
                            submitPendingPingsToServer(trip, transactionId);
                        } catch (Exception e) {
                            // Any failure in creation, local update or submission is only logged;
                            // the ping remains stored locally.
                            Log.w(TAG, "Failed to submit pending pings to server. Cause: " + e.getMessage());
                        }
                    } else if ("active".equals(trip.getStatus())) {
                        try {
                            submitPendingPingsToServer(trip, transactionId);
                        } catch (Exception e) {
                            Log.w(TAG, e.getMessage());
                        }
                    }
                } else {

                    Log.d(TAG, "No active trip found. Ping logged for future submission to server.");
                }
            } else {
                Log.d(TAG, "Device offline. Ping logged for future submission to server.");
                // The ping is already in the local database; this only announces that it is
                // waiting.
                broadcastPendingPing();
            }
        }

        return null;
    }
}
