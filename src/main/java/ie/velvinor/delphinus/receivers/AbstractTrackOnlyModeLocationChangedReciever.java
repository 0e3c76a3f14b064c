/*
 * Stores each sufficiently accurate location fix as a performance ping and decides whether to hand
 * it on to the ping service for transmission. On the first location broadcast it lazily creates
 * the trip DAO and telephony manager under a static lock. Fixes whose accuracy falls outside 0 to
 * 50 are dropped, and the rest are stored on a background task. After storing, the ping is
 * forwarded when the track-only frequency preference marks every ping, when the distance since the
 * last transmitted ping reaches a resource threshold, or when the metrics flag it as the first
 * ping. Every broadcast, with or without a location, is then passed to the subclass through
 * doOnReceive.
 */
package ie.velvinor.delphinus.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import ie.velvinor.delphinus.DelphinusApplication;
import ie.velvinor.delphinus.datastore.TripDAO;
import ie.velvinor.delphinus.domain.GeneralException;
import ie.velvinor.delphinus.domain.PerfPingMetrics;
import ie.velvinor.delphinus.domain.SinglePing;
import ie.velvinor.delphinus.domain.decorators.PingStateDecorator;
import ie.velvinor.delphinus.listeners.DelphinusPhoneStateListener;
import ie.velvinor.delphinus.repository.AppPreferences;
import ie.velvinor.delphinus.services.DelphinusPingService;
import ie.velvinor.delphinus.task.DelphinusRoboAsyncTask;
import ie.velvinor.delphinus.util.BatteryLevelUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jalmeria.R;

public abstract class AbstractTrackOnlyModeLocationChangedReciever extends BroadcastReceiver {
    private static Object lock = new Object();
    /**
     * Upper bound on Location.getAccuracy(), in metres. For example, 50.0 is accepted and 50.1 is
     * dropped.
     */
    public static final float MAX_ACCEPTABLE_ACCURACY = 50f;
    private ExecutorService executorService;
    private TelephonyManager telephonyManager;
    private TripDAO tripDAO;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Broadcasts without a location extra skip storing and go straight to doOnReceive.
        if (intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED)) {
            synchronized (lock) {
                // Runs once per receiver instance. getNetworkName depends on telephonyManager
                // being set here, so it only works after a location broadcast has arrived.
                if (executorService == null) {
                    executorService = Executors.newFixedThreadPool(1);
                    tripDAO = new TripDAO();
                    telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
                }
            }

            Location location = (Location) intent.getExtras().get(LocationManager.KEY_LOCATION_CHANGED);
            // A negative accuracy is also rejected, so only fixes in the closed range 0 to 50 are
            // stored.
            if (location != null && location.getAccuracy() <= MAX_ACCEPTABLE_ACCURACY
                    && location.getAccuracy() >= 0f) {
                // The task carries the location, battery level, network name and signal strength
                // into a SinglePing, stores it, and then decides whether to forward it.
                new DelphinusRoboAsyncTask<Void>(){

                    @Override
                    public Void doCall() throws GeneralException {
                        // 1. Store the ping to db.
                        // 2. Determine if ping marked for transmission.
                        // 3. If ping marked for transmission start the ping service.

                        final float batteryLevel = BatteryLevelUtil.getRealTimeBatteryLevel(DelphinusApplication.getContext());

                        SinglePing singlePing = PingStateDecorator.getInstance(new SinglePing(location, null,
                                batteryLevel, null, getNetworkName(), getSignalStrength())).build();

                        // A null result means nothing is broadcast and no service is started for
                        // this fix.
                        PerfPingMetrics perfPingMetrics = tripDAO.logPerfPing(singlePing, "");

                        boolean isTimedInterval = AbstractTrackOnlyModeLocationChangedReciever.this.isTimedInterval();
                        // this.context is the task's own context field, not the onReceive
                        // parameter, and a null value there skips forwarding. Example: metrics
                        // with distance -9999.0 are forwarded as a first ping even when the
                        // frequency is not 0 or 50 and the distance threshold is not met.
                        if (perfPingMetrics != null && this.context != null
                                && (isTimedInterval || minDistanceAchieved(perfPingMetrics, this.context)
                                    || isFirstPing(perfPingMetrics))) {

                            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager
                                    .getInstance(this.context);
                            // Sent with no extras, only to tell local listeners that ping metrics
                            // changed.
                            Intent pingMetricsUpdatedIntent = new Intent("trip_in_progress_report");
                            localBroadcastManager.sendBroadcast(pingMetricsUpdatedIntent);

                            Intent svcIntent = new Intent(this.context, DelphinusPingService.class);
                            svcIntent.putExtra(LocationManager.KEY_LOCATION_CHANGED, location);
                            svcIntent.putExtra("radius", 150);
                            svcIntent.putExtra("force_refresh", true);
                            // Marks the service request as performance mode, in addition to the
                            // radius and refresh extras that LocationChangedReceiver also sends.
                            svcIntent.putExtra("jalmeria.PERFORMANCE_MODE", true);

                            this.context.startService(svcIntent);
                        }

                        return null;
                    }
                }.execute();
            }
        }

        // Runs synchronously on every broadcast, usually before the background task has stored the
        // ping.
        doOnReceive(context, intent);
    }

    /**
     * Compares the distance since the last transmitted ping with an integer resource. For example,
     * with a resource value of 500, a distance of 499.9 returns false and 500.0 returns true.
     */
    private boolean minDistanceAchieved(PerfPingMetrics perfPingMetrics, Context context) {
        int sendInterval = context.getResources().getInteger(R.integer.sendPerfPingToServerInterval);
        if (perfPingMetrics != null && perfPingMetrics.distanceFromLastPingMarkedForTransmission >= sendInterval) {
            return true;
        }
        return false;
    }

    /**
     * -9999.0 is the distance value that logPerfPing reports when there is no earlier transmitted
     * ping to measure from.
     */
    private boolean isFirstPing(PerfPingMetrics perfPingMetrics) {
        return (perfPingMetrics != null
                && perfPingMetrics.distanceFromLastPingMarkedForTransmission == -9999.0F);
    }

    /**
     * Reads the preference on every call, so a change in frequency takes effect on the next stored
     * ping.
     */
    private boolean isTimedInterval() {
        boolean isTimedInterval = false;

        final int refreshIntervalInMins =
                AppPreferences.getInstance().getInt("jalmeria.PREFS_TRACK_ONLY_FREQUENCY");
        // frequencies 0 and 50 mark every accepted ping for transmission.
        if (refreshIntervalInMins == 0 || refreshIntervalInMins == 50) {
            isTimedInterval = true;
        }

        return isTimedInterval;
    }

    /**
     * Joins the operator name and the numeric network type, for example "Operator, 13".
     * telephonyManager must already be set by onReceive.
     */
    protected String getNetworkName() {
        return telephonyManager.getNetworkOperatorName() + ", " + telephonyManager.getNetworkType();
    }

    protected int getSignalStrength() {
        return DelphinusPhoneStateListener.getSignalStrength();
    }

    /**
     * Called for every broadcast this receiver gets, after any ping task has been queued.
     */
    public abstract void doOnReceive(final Context context, final Intent intent);
}
