/*
 * Sends a single location ping immediately, outside any schedule. The trip mode bit mask selects
 * one of two paths. The alert path uses the active or pending alert trip and sets the alert and
 * flag-alpha state bits. The performance path uses the active performance trip and sets the
 * performance bit. An optional call type adds one more state bit. The ping state is built through
 * PingStateDecorator, wrapped with trip and transaction ids, and sent. If the send succeeds or
 * throws ServiceException, the ping is logged locally under the same transaction id, and only a
 * successful send marks it as submitted.
 */
package ie.velvinor.delphinus.task;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.command.PostActionCommand;
import ie.velvinor.delphinus.domain.PerformanceTrip;
import ie.velvinor.delphinus.domain.Ping;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.domain.TripPoint;
import ie.velvinor.delphinus.domain.TripState;
import ie.velvinor.delphinus.domain.decorators.PingStateDecorator;
import ie.velvinor.delphinus.net.ServiceException;
import ie.velvinor.delphinus.util.BatteryLevelUtil;
import ie.velvinor.jalmeria.utils.SMSClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

public class RegisterOneTimePingTask extends DelphinusRoboAsyncTask<Void> {

    private static final String TAG = RegisterOneTimePingTask.class.getSimpleName();
    /**
     * Sentinel meaning that no call type was given, in which case doCall adds no call-type state.
     */
    private static int INVALID_CALL_TYPE = -9999;

    private final Location location;
    private final int tripMode;
    private final int callType;
    /**
     * Assigned only by the constructor that takes an explicit call type.
     */
    protected SMSClient smsClient;

    /**
     * The form that passes a post-action command; the call type is the sentinel, so no call-type
     * state is added.
     */
    public RegisterOneTimePingTask(Context context, Location location, int tripMode, PostActionCommand command) {
        super(context, command);
        this.location = location;
        this.tripMode = tripMode;
        this.callType = INVALID_CALL_TYPE;
    }

    public RegisterOneTimePingTask(Context context, Location location, int tripMode, int callType) {
        super(context);
        this.location = location;
        this.tripMode = tripMode;
        this.callType = callType;
        this.smsClient = SMSClient.getInstance();
    }

    /**
     * Delegates with the sentinel call type, so no extra state bit is added and no command is
     * passed.
     */
    public RegisterOneTimePingTask(Context context, Location location, int tripMode) {
        this(context, location, tripMode, INVALID_CALL_TYPE);
    }

    @Override
    public Void doCall() {
        // Stays null when no matching trip exists; the ping is still built, sent and logged with a
        // null trip id.
        String tripId = null;

        // A bit test, so a mode of ALERT_MODE combined with RAISE_FLAG_ALPHA matches here, and any
        // mode without the alert bit takes the performance path.
        if ((tripMode & PingStateDecorator.ALERT_MODE ) == PingStateDecorator.ALERT_MODE) {
            TripState trip = tripDAO.getActiveOrPendingTrip();
            if (trip != null) {
                tripId = trip.getTripId();
            }
        } else { // we're in performance mode
            PerformanceTrip performanceTrip = tripDAO.getActivePerformanceTrip();
            if (performanceTrip != null) {
                tripId = performanceTrip.getTripId();
            }
        }

        // The same id goes into the ping, its envelope and the local log entry, which links the
        // server record to the local one.
        String transactionId = UUID.randomUUID().toString();
        float batteryLevel = BatteryLevelUtil.getRealTimeBatteryLevel(getContext());

        SinglePing singlePing = new SinglePing(location, tripId, batteryLevel, transactionId, getNetworkName(), getSignalStrength());
        PingStateDecorator pingStateDecorator = PingStateDecorator.getInstance(singlePing);

        if (INVALID_CALL_TYPE != callType){
            pingStateDecorator.decorate(callType);
        }

        if ((tripMode & PingStateDecorator.ALERT_MODE ) == PingStateDecorator.ALERT_MODE) {
            pingStateDecorator.decorate(PingStateDecorator.ALERT_MODE);

            // Either LOWER or RAISE is set; RAISE also marks flag alpha as active
            if ((tripMode & PingStateDecorator.LOWER_FLAG_ALPHA) == PingStateDecorator.LOWER_FLAG_ALPHA) {
                // LOWER is tested first, so when both bits are set only LOWER is applied and
                // FLAG_ALPHA_ACTIVE is not added.
                pingStateDecorator.decorate(PingStateDecorator.LOWER_FLAG_ALPHA);
            } else if((tripMode & PingStateDecorator.RAISE_FLAG_ALPHA) == PingStateDecorator.RAISE_FLAG_ALPHA) {
                pingStateDecorator.decorate(PingStateDecorator.RAISE_FLAG_ALPHA);
                pingStateDecorator.decorate(PingStateDecorator.FLAG_ALPHA_ACTIVE);
            }
        } else {
            pingStateDecorator.decorate(PingStateDecorator.PERF_MODE);
        }

        Ping ping = new Ping(tripId, transactionId);
        ping.setClientVersion(DelphinusApplication.getVersionName());
        // The envelope carries exactly one trip point, built from all the state bits applied
        // above.
        ping.setTripPoints(Arrays.asList(new TripPoint(pingStateDecorator.build())));
        Log.d(TAG, "Registering one time ping: " + ping.toString());

        try {
            serviceClient.ping(ping);

            List<SinglePing> pendingPings = new ArrayList<>(1);
            if ((tripMode & PingStateDecorator.ALERT_MODE ) == PingStateDecorator.ALERT_MODE) {
                // The trip is read again here rather than reused; the ping is logged and then
                // moved from pending to submitted under tripId.
                TripState trip = tripDAO.getActiveOrPendingTrip();
                tripDAO.logPing(trip, singlePing, transactionId);
                pendingPings.add(singlePing);
                tripDAO.updatePendingPingsToSubmitted(pendingPings, tripId);
            } else { // we're in performance mode
                // Performance pings are marked submitted by transaction id rather than by trip id.
                tripDAO.logPerfPing(singlePing, transactionId);
                pendingPings.add(singlePing);
                tripDAO.markPerfPingAs(transactionId, "submitted");
            }

            Log.d(TAG, "Successfully registered one time ping: " + ping.toString());
        } catch (ServiceException e) {

            // Only ServiceException is handled; the ping is logged but not marked submitted, so it
            // stays pending locally.
            Log.d(TAG, "Failed to register one time ping: " + ping.toString());
            if ((tripMode & PingStateDecorator.ALERT_MODE ) == PingStateDecorator.ALERT_MODE) {
                TripState trip = tripDAO.getActiveOrPendingTrip();
                tripDAO.logPing(trip, singlePing, transactionId);
            } else { // we're in performance mode
                tripDAO.logPerfPing(singlePing, transactionId);
            }
        }


        return null;
    }

}
